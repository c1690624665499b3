package com.melneza.litemall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melneza.api.ApiClient;
import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.user.AccountManager;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * Base of the job tests: the app runs from its manifest under Robolectric, and reaches the server
 * replacement of stubs/ through the JVM's proxy setting alone, as the README's start command does.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }

    private static int tests;

    /**
     * The app's click guard (ClickUtils) keeps the last click across the tests of a class while
     * Robolectric restarts the clock for each: each test starts an hour after the one before.
     */
    @Before
    public void startLaterThanLastTest() {
        ShadowSystemClock.advanceBy(Duration.ofHours(++tests));
    }

    /**
     * The app's start logs the user that an earlier test of the class left logged in in again;
     * its answer (that user's yid and info) must not cross this test's own login.
     */
    @Before
    public void autoLoginSettled() throws Exception {
        waitFor(() -> !AccountManager.getInstance().isLoggedIn() || AccountManager.getInstance().autoLoginDone);
    }

    /** Logs a user in through the app's own SMS login, with the code the server issued. */
    protected static void login(String phone) throws Exception {
        JSONObject request = new JSONObject().put("phone_number", phone);
        ApiClient.getInstance().apiService.sendSmsValidateCode(RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"), request.toString())).execute();
        final boolean[] answered = {false};
        AccountManager.getInstance().loginBySms(phone, server.smsCode(phone), new AccountManager.LoginListener() {
            @Override
            public void onTaskAwards(ArrayList<CoinAward> list) {
            }

            @Override
            public void onLoginSuccess(String message, String desc, String url) {
                answered[0] = true;
            }

            @Override
            public void onError(int errCode, String errMessage) {
                fail(errMessage);
            }
        });
        waitFor(() -> answered[0]);
    }

    /** The server's refusal in its reply form, here the one a logged-out user gets. */
    protected static final String REFUSAL = "{\"code\":1001,\"msg\":\"请先登录\",\"data\":{}}";

    /**
     * Points the app at a second server that gives every request this answer (a refusal, a cut
     * connection), until {@link #backToServer} points it back; the app's connections are dropped each time.
     */
    protected static MockWebServer answerAll(final MockResponse answer) throws Exception {
        MockWebServer other = new MockWebServer();
        other.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer;
            }
        });
        other.start();
        proxyTo(other.getPort());
        return other;
    }

    protected static void backToServer(MockWebServer other) throws Exception {
        proxyTo(server.port());
        other.shutdown();
    }

    private static void proxyTo(int port) throws Exception {
        System.setProperty("http.proxyPort", String.valueOf(port));
        Field client = ApiClient.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) client.get(ApiClient.getInstance())).connectionPool();
        waitFor(() -> {
            pool.evictAll();
            return pool.connectionCount() == 0;
        });
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of a view by id, or of the first TextView below root when id is 0. */
    protected static String text(View root, int id) {
        if (id != 0) {
            return ((TextView) root.findViewById(id)).getText().toString();
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                return ((TextView) group.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Runs the main looper, where the app's HTTP callbacks arrive, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }
}
