package com.melneza.litemall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;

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
