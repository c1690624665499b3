package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildResourcesTest {

    @Test
    public void appAndAppcompatResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("LiteMall", context.getString(R.string.app_name));
        context.setTheme(R.style.AppTheme);
        TypedValue value = new TypedValue();
        assertTrue(context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true));
    }
}
