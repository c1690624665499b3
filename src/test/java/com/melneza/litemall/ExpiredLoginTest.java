/*
 * Starts the app with a stored user id that the stub server does not accept, then checks that
 * start-up logs the account out. Three results are checked: the stored yid is replaced by
 * "yid_logout", AccountManager reports logged out, and a broadcast with ifsuccess "logout" was
 * sent.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melneza.baseutils.SharedPrefs;
import com.melneza.litemall.user.AccountManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app started with a stored yid the server no longer knows. */
@Config(application = AutoLoginTest.StoredUserApplication.class)
public class ExpiredLoginTest extends AppTest {

    /**
     * JUnit runs this before any test in the class, and so before Robolectric creates the
     * application for that test; the id is therefore in place when the app starts.
     */
    @BeforeClass
    public static void expiredSession() {
        AutoLoginTest.StoredUserApplication.storedYid = "yid-expired";
    }

    @Test
    public void rejectedStoredUserIsLoggedOutAtStart() throws Exception {
        waitFor(() -> "yid_logout".equals(
                SharedPrefs.getString("file_user_account_data", "key_user_account_yid", "")));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        boolean logoutSent = false;
        // Every broadcast sent so far is scanned and any logout one counts, because other
        // broadcasts may be sent during start-up too.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            logoutSent |= "logout".equals(intent.getStringExtra("ifsuccess"));
        }
        assertTrue(logoutSent);
    }
}
