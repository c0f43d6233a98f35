/*
 * Checked exception with a fixed message stating that VideoRecService is not bound yet.
 */
package com.zenmeto.sdk.exceptions;

public class VideoRecServiceNotBoundException extends Exception {
    public VideoRecServiceNotBoundException() {
        super("VideoRecService is not bound yet");
    }
}
