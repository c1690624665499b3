/*
 * Replacement of the boxtracker event tracker SDK, written for this project (no registry serves
 * it): a new unique id on each call.
 */
package com.liquid.stat.boxtracker.util;

import java.util.UUID;

public class ReportUtils {

    public static String getReportId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
