package com.zenmeto.sdk.exceptions;

/**
 * Checked exception whose message comes from the caller: a connection could not be opened.
 */
public class OpenConnException extends Exception {
    public OpenConnException(String message) {
        super(message);
    }
}
