package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with a fixed message: the step index lies outside the workflow's steps.
 */
public class StepOutOfBoundsInWorkFlow extends Exception {
    public StepOutOfBoundsInWorkFlow() {
        super("Step out of bounds in workflow");
    }
}
