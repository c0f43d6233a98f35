package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with a fixed message: the workflow has no steps.
 */
public class StepsNotFoundException extends Exception {
    public StepsNotFoundException() {
        super("Steps not found in workflow");
    }
}
