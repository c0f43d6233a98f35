package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with the code of a step the workflow does not handle.
 */
public class StepNotHandledException extends Exception {
    public StepNotHandledException(int stepCode) {
        super("Step not handled: " + stepCode);
    }
}
