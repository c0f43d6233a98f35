/*
 * Checked exception that carries only the message passed to its constructor, with no cause or
 * extra fields.
 */
package com.zenmeto.sdk.exceptions;

public class ScreenRecordException extends Exception {
    public ScreenRecordException(String message) {
        super(message);
    }
}
