/*
 * Only inflates the layout_guide_fresh layout. It wires no listeners, loads no data and returns a
 * null page id.
 */
package com.melneza.litemall.ui.activity;

import android.os.Bundle;

import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;

public class GuideFreshActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_guide_fresh);
    }

    @Override
    protected String getPageId() {
        return null;
    }
}
