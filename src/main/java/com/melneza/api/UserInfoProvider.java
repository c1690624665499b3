/*
 * Supplies the user id and yid that SignInterceptor adds to every request.
 */
package com.melneza.api;

public interface UserInfoProvider {
    String getUserId();

    String getYid();
}
