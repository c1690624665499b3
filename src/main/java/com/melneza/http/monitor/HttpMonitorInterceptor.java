package com.melneza.http.monitor;

import b.aa;
import b.ac;
import b.i;
import b.u;

import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;

import java.io.IOException;

/**
 * Http请求监控
 */
public class HttpMonitorInterceptor implements u {

    /**
     * Each interceptor owns its own uploader, and the uploader reads the stored last upload time
     * when it is built.
     */
    private HttpMonitorUploader cache = new HttpMonitorUploader();

    private static void logDebug(String message) {
        if (GlobalConfig.debugEnabled) {
            Logger.log("HttpMonitor", message);
        }
    }

    @Override
    public ac a(u.a_2 chain) throws IOException {
        aa request = chain.a();

        i connection = chain.b();
        String requestStartMessage = "--> " + request.b() + ' ' + request.a()
                + (connection != null ? " " + connection.b() : "");
        logDebug(requestStartMessage);
        logDebug("thread id=" + Thread.currentThread().getId());

        // Despite the name, this holds wall-clock milliseconds, and both durations below subtract
        // from it.
        long startNs = System.currentTimeMillis();
        ac response;
        try {
            response = chain.a(request);
        } catch (Exception e) {
            logDebug("<-- HTTP FAILED: " + e);
            //添加失败的http请求 code为-1
            long tookMs = System.currentTimeMillis() - startNs;
            cache.addRecord(new HttpMonitorUploader.RequestRecord(request.a().toString(), -1, tookMs));
            // The exception is rethrown so the caller still sees the failure after it is recorded
            // with code -1.
            throw e;
        }

        // Only non-null responses are recorded and logged.
        if (response != null) {
            long tookMs = System.currentTimeMillis() - startNs;
            cache.addRecord(new HttpMonitorUploader.RequestRecord(request.a().toString(), response.b(), tookMs));
            String responseEndMessage = "<-- " +
                    response.b() + (response.d().isEmpty() ? "" : ' ' + response.d()) + ' ' +
                    response.a().a() + " (" + tookMs + "ms";
            logDebug(responseEndMessage);
        }

        return response;
    }
}
