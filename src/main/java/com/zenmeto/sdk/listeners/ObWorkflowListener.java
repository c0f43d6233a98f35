/*
 * Callbacks for workflow completion or failure; a failure carries an ObWorkflowError and a
 * message.
 */
package com.zenmeto.sdk.listeners;

import com.zenmeto.sdk.model.ObWorkflowError;

public interface ObWorkflowListener {

    void onWorkFlowFinish();
    void onWorkFlowError(ObWorkflowError error, String msgExc);

}
