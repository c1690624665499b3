/*
 * Replacement of the boxtracker event tracker SDK, written for this project (no registry serves
 * it): one session id per process.
 */
package com.liquid.stat.boxtracker.session;

import java.util.UUID;

public class SessionHelper {

    private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");

    public static String getSessionId() {
        return SESSION_ID;
    }
}
