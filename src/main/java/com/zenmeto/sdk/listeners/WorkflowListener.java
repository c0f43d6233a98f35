package com.zenmeto.sdk.listeners;

/**
 * Told once when the workflow ends, with whether it succeeded.
 */
public interface WorkflowListener {

    void onWorkFlowFinish(boolean success);
}
