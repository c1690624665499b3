/*
 * Replacement of the boxtracker event tracker SDK, written for this project (no registry serves
 * it): NetworkUtil under the second name the app calls.
 */
package com.liquid.stat.boxtracker.util;

public class NetworkUtils extends NetworkUtil {
}
