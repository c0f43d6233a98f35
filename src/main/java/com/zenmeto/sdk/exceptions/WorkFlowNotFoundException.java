package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with a fixed message: the session holds no workflow.
 */
public class WorkFlowNotFoundException extends Exception {
    public WorkFlowNotFoundException() {
        super("Workflow not found");
    }
}
