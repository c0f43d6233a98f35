package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with a fixed message: the workflow cannot step back from its first step.
 */
public class HeadOfStepsListReached extends Exception {
    public HeadOfStepsListReached() {
        super("Head of the steps list reached");
    }
}
