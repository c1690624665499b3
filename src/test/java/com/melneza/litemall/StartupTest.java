/*
 * Tests of app start-up and of the HTTP layer, whose every request is recorded by the static
 * server. The dispatcher reads each request body, inflating it when the Content-Encoding header
 * says gzip, appends {url, body, request} to seen, and answers from the answers map keyed by
 * encoded path, falling back to a code-1 JSON. Tests then call await to poll seen for a path while
 * idling the main looper, and event to pick one entry out of a report's events array. The answers
 * and seen collections are static and never cleared, so what one test puts or triggers is still
 * there for later tests in the class.
 */
package com.melneza.litemall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.tongdun.android.shell.FMAgent;

import com.melneza.api.ApiClient;
import com.melneza.api.ApiService;
import com.melneza.api.CookieStore;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.ui.activity.AppBoxAboutActivity;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.GzipSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;

/**
 * The app's start and its request plumbing, against a MockWebServer that the JVM's proxy setting
 * points the app at: what the app sends is read from the requests the server recorded.
 */
@RunWith(AppTestRunner.class)
public class StartupTest {

    private static MockWebServer web;
    private static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /** Each request the server got, as {url, body, request}. */
    private static final List<Object[]> seen = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // HttpUrl.parse accepts only absolute urls; a request sent through a proxy carries
                // the absolute url as its path, which is what makes this parse work.
                HttpUrl url = HttpUrl.parse(request.getPath());
                String body;
                try {
                    // read as a server reads it: inflated when the header says gzip
                    body = "gzip".equals(request.getHeader("Content-Encoding"))
                            ? Okio.buffer(new GzipSource(request.getBody())).readUtf8() : request.getBody().readUtf8();
                } catch (IOException e) {
                    // An unreadable body is recorded as text instead of failing the dispatch, so
                    // the request still lands in seen.
                    body = "unreadable: " + e;
                }
                seen.add(new Object[]{url, body, request});
                MockResponse answer = answers.get(url.encodedPath());
                return answer != null ? answer : new MockResponse().setBody("{\"code\":1,\"msg\":\"ok\",\"data\":{}}");
            }
        });
        // Put before the server starts, so the app's device-info request gets guide_first true and
        // guide_finish false, which appStartsSetUpAndSignsItsRequests checks.
        answers.put("//base/device/info", new MockResponse().setBody(
                "{\"code\":1,\"data\":{\"guide_first\":true,\"guide_finish\":false,\"has_user_login\":false}}"));
        web.start();
        // The proxy properties can only be set after start, since the host and port are known only
        // then.
        System.setProperty("http.proxyHost", web.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        web.shutdown();
    }

    @Test
    public void appStartsSetUpAndSignsItsRequests() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BoxMallApplication);
        String deviceId = GlobalConfig.getInstance().getDeviceId();
        assertFalse(deviceId.equals("device_id_not_init"));
        assertTrue(CookieStore.getCookie().contains("device_id=" + deviceId));

        // onCreate asks for the device's guide flags through ApiClient, signed
        Object[] info = await("//base/device/info", null);
        HttpUrl url = (HttpUrl) info[0];
        assertEquals(deviceId, url.queryParameter("device_id"));
        // et is the request time in seconds plus 300, checked to within 30 seconds: at a clock of
        // 1000 seconds, et must lie between 1271 and 1329.
        long et = Long.parseLong(url.queryParameter("et"));
        assertTrue(Math.abs(et - (System.currentTimeMillis() / 1000 + 300)) < 30);
        String sign = url.queryParameter("sign");
        assertFalse(sign.isEmpty());
        // The sign recomputed from path, et and nonce_str must match, while another nonce gives
        // another sign, so the nonce takes part in it.
        assertEquals(GlobalConfig.getInstance().getSign(url.encodedPath(), url.queryParameter("et"),
                url.queryParameter("nonce_str")), sign);
        assertFalse(sign.equals(GlobalConfig.getInstance().getSign(url.encodedPath(), url.queryParameter("et"), "x")));
        assertEquals(deviceId, new JSONObject((String) info[1]).getString("device_id"));
        // The guide flags are set when the device-info answer arrives, hence the wait.
        AppTest.waitFor(() -> !BoxMallApplication.mGuide_finish);
        assertTrue(BoxMallApplication.mGuide_first);
        // and the server's config, which a guest's like on a goods page needs to send the guest to login
        await("/base/conf", null);

        // the launch event reaches the log server with the tracker's interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Picks the first report body that mentions b_launch_app, then its event entry of that id.
        JSONObject launch = event((String) await("/store/report.gif", "b_launch_app")[1], "b_launch_app", "event");
        assertEquals("p_splash", launch.getString("to_page"));
        assertEquals(deviceId, launch.getString("device_id"));
    }

    @Test
    public void pageVisitsReachTheLogServer() throws Exception {
        // setup and then pause give the about page both a start and an end, so its report holds
        // page_start and page_end events.
        Robolectric.buildActivity(AppBoxAboutActivity.class).setup().pause();
        StatTracker.trackEvent("u_click_get_smscode", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String report = (String) await("/store/report.gif", "p_user_setting_about")[1];
        event(report, "p_user_setting_about", "page_start");
        JSONObject leave = event(report, "p_user_setting_about", "page_end");
        assertTrue(Long.parseLong(leave.getString("duration")) >= 0);
        assertTrue(leave.has("user_id"));
        // an event without params gets the user id too
        assertTrue(event(report, "u_click_get_smscode", "event").has("user_id"));
    }

    @Test
    public void everyRequestCarriesHeadersAndBindAlsoTheBlackBox() throws Exception {
        // execute sends at once; the client gzips the body and the dispatcher inflates it, so
        // bind[1] compares equal to the plain JSON.
        ApiClient.getInstance().apiService.bindUser(json("{\"bind_type\":\"phone\"}")).execute();
        Object[] bind = await("/user/bind", null);
        RecordedRequest request = (RecordedRequest) bind[2];
        assertEquals(FMAgent.onEvent(RuntimeEnvironment.getApplication()), ((HttpUrl) bind[0]).queryParameter("black_box"));
        assertEquals("haohaoping", ((HttpUrl) bind[0]).queryParameter("product_name"));
        assertEquals(CookieStore.getCookie(), request.getHeader("Cookie"));
        assertEquals(GlobalConfig.getInstance().userAgent, request.getHeader("User-Agent"));
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        assertEquals("{\"bind_type\":\"phone\"}", bind[1]);

        ApiClient.getInstance().apiService.getTaskList(json("{}")).execute();
        // The task-list request carries no black_box parameter, unlike bind.
        assertNull(((HttpUrl) await("/task/list", null)[0]).queryParameter("black_box"));
    }

    @Test
    public void httpCallbackHandsOnBodiesAndReportsFailuresOnce() throws Exception {
        ApiService api = ApiClient.getInstance().apiService;
        answers.put("/goods/carousel/list", new MockResponse().setBody("{\"code\":1}"));
        // call lists one entry per callback, so a list of one entry shows the answer was delivered
        // once; a plain JSON body is handed on unchanged.
        assertEquals("[ok {\"code\":1}]", call(api.getCarouselList(json("{}"))).toString());

        // A body built by lsec comes back decoded to the same JSON.
        answers.put("/goods/info", new MockResponse().setBody(lsec("{\"code\":1,\"data\":{}}")));
        assertEquals("[ok {\"code\":1,\"data\":{}}]", call(api.getGoodsInfo(json("{}"))).toString());

        answers.put("/user/info", new MockResponse().setBody(""));
        // An empty body still counts as success, with an empty string.
        assertEquals("[ok ]", call(api.getUserInfo(json("{}"))).toString());

        // A 500 status reaches onError with code -1, and a connection dropped after the request
        // with code -2.
        answers.put("/order/list", new MockResponse().setResponseCode(500).setBody(""));
        assertEquals("[error -1]", call(api.getOrderList(json("{}"))).toString());

        answers.put("/charge/balance_detail", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        assertEquals("[error -2]", call(api.getBalanceDetail(json("{}"))).toString());
    }

    private static List<String> call(Call<ResponseBody> call) throws Exception {
        final List<String> got = new CopyOnWriteArrayList<>();
        call.enqueue(new HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                got.add("error " + code);
            }

            @Override
            public void onSuccess(String body) {
                got.add("ok " + body);
            }
        });
        AppTest.waitFor(() -> !got.isEmpty());
        // The looper is idled once more after the first callback, so a second callback posted to
        // the main thread would also land in got before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    /** A body in the response encoding HttpCallback reads: keys at 8 and 9, 32 trailing characters. */
    private static String lsec(String text) {
        // The prefix's characters at indexes 8 and 9 are k and z; each text character is XORed
        // with k at an even index and z at an odd one, so '{' at index 0 becomes '{' ^ 'k', and 32
        // fixed characters close the body.
        StringBuilder sb = new StringBuilder("LSEC0001kz");
        for (int i = 0; i < text.length(); i++) {
            sb.append((char) (text.charAt(i) ^ (i % 2 == 0 ? 'k' : 'z')));
        }
        return sb.append("0123456789abcdef0123456789abcdef").toString();
    }

    private static RequestBody json(String text) {
        return RequestBody.create(MediaType.parse("application/json;charset=utf-8"), text);
    }

    /** The first request to the path (whose body holds the text, if given), waiting for it. */
    private static Object[] await(String path, String text) throws Exception {
        // Polls for up to 10 seconds of wall time, idling the main looper between passes so
        // requests it posts get sent; the first match in arrival order wins.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Object[] each : seen) {
                if (((HttpUrl) each[0]).encodedPath().equals(path) && (text == null || ((String) each[1]).contains(text))) {
                    return each;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no request to " + path);
        return null;
    }

    private static JSONObject event(String report, String id, String type) throws Exception {
        // Matches on both event_id and event_type, since one page id appears as both a page_start
        // and a page_end event.
        JSONArray events = new JSONObject(report).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (id.equals(event.optString("event_id")) && type.equals(event.optString("event_type"))) {
                return event;
            }
        }
        fail("no " + type + " " + id + " in " + events);
        return null;
    }
}
