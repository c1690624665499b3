/*
 * Stand-in for the Tongdun device-fingerprint SDK, written for this project (no registry serves
 * it): the exception FMAgent.init declares.
 */
package cn.tongdun.android.shell.exception;

public class FMException extends Exception {

    public FMException(String message) {
        super(message);
    }
}
