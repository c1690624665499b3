/*
 * OkHttp interceptor that times each request and logs its start and end while debugging is on. It
 * sends one record per request, with the URL, the HTTP code and the elapsed milliseconds, to its
 * own HttpMonitorUploader. Failed calls are recorded with code -1 and the exception is rethrown,
 * so callers still see it.
 */
package com.melneza.http.monitor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Connection;
import okhttp3.Interceptor;

import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;

import java.io.IOException;

/**
 * Http请求监控
 */
public class HttpMonitorInterceptor implements Interceptor {

    /**
     * Each interceptor instance has its own uploader, but they all use the same preference files.
     */
    private HttpMonitorUploader uploader = new HttpMonitorUploader();

    private static void logDebug(String message) {
        if (GlobalConfig.debugEnabled) {
            Logger.log("HttpMonitor", message);
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // OkHttp returns null here for application interceptors, so the protocol is added to the
        // log only when a connection exists.
        Connection connection = chain.connection();
        String requestStartMessage = "--> " + request.method() + ' ' + request.url()
                + (connection != null ? " " + connection.protocol() : "");
        logDebug(requestStartMessage);
        logDebug("thread id=" + Thread.currentThread().getId());

        long startMs = System.currentTimeMillis();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            logDebug("<-- HTTP FAILED: " + e);
            //添加失败的http请求 code为-1
            long tookMs = System.currentTimeMillis() - startMs;
            // The failure is stored with code -1 and the original exception is rethrown unchanged.
            uploader.addRecord(new HttpMonitorUploader.RequestRecord(request.url().toString(), -1, tookMs));
            throw e;
        }

        if (response != null) {
            long tookMs = System.currentTimeMillis() - startMs;
            // For example, a 200 response that took 3200 ms is recorded as code 200 and duration
            // 3200.
            uploader.addRecord(new HttpMonitorUploader.RequestRecord(request.url().toString(), response.code(), tookMs));
            String responseEndMessage = "<-- " +
                    response.code() + (response.message().isEmpty() ? "" : ' ' + response.message()) + ' ' +
                    response.request().url() + " (" + tookMs + "ms";
            logDebug(responseEndMessage);
        }

        return response;
    }
}
