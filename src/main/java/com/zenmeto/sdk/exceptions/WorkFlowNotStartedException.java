package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with a fixed message: the workflow has not started.
 */
public class WorkFlowNotStartedException extends Exception {
    public WorkFlowNotStartedException() {
        super("Workflow not started");
    }
}
