/*
 * Replacement of the boxtracker event tracker SDK, written for this project (no registry serves
 * it): receives each report, one JSON object holding the queued events.
 */
package com.liquid.stat.boxtracker.core;

public interface ReportCallback {

    void onReport(String report);
}
