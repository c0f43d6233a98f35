/*
 * Fixed set of workflow failure kinds. Each constant is bound to a constant English text through
 * the constructor, and description() reads it back; ObWorkflowListener.onWorkFlowError receives
 * one alongside a separate message.
 */
package com.zenmeto.sdk.model;

public enum ObWorkflowError {

    NFC_EMPTY_BAC("One or more BAC data are empty"),
    NFC_NOT_AVAILABLE("Device not have NFC"),
    NFC_PERMISSION_INVALID("NFC permission rejected"),
    USER_CANCEL_FLOW("User press back button"),
    UNKNOWN_ERROR_ON_FINISH_SDK("Was an unknown error on finish SDK"),
    MAX_RETRIES_EXCEDEED("User exceed max retries on step"),
    STEP_OUT_OF_BOUNDS_IN_WORKFLOW("Step out of bounds in workflow"),
    STEP_NOT_FOUND_EXCEPTION("Unrecognized step"),
    STEP_NOT_HANDLED_EXCEPTION("Step not handled"),
    WORKFLOW_NOT_FOUND("Undefined workflow"),
    WORKFLOW_NOT_STARTED("Workflow not started"),
    NEW_DEVICE_ERROR("Device registration failed");

    /**
     * Assigned only in the constructor, so each constant's text never changes.
     */
    private String description;

    ObWorkflowError(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }

}
