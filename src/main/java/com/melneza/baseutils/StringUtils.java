/*
 * Does null-tolerant String checks: empty means null or zero length, and equality treats two nulls
 * as equal.
 */
package com.melneza.baseutils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEqual(String a, String b) {
        // Example: isEqual(null, null) is true, and isEqual(null, "") is false.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b) {
        return isEqual(a, b);
    }
}
