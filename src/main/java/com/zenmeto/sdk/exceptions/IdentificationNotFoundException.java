package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with a fixed message: no auth token or user id is held for the session.
 */
public class IdentificationNotFoundException extends Exception {
    public IdentificationNotFoundException() {
        super("No tokenAuth or userId found in the session");
    }
}
