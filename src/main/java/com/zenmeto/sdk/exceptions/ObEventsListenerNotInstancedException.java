package com.zenmeto.sdk.exceptions;

/**
 * Checked exception with a fixed message: the integrator set no events listener.
 */
public class ObEventsListenerNotInstancedException extends Exception {
    public ObEventsListenerNotInstancedException() {
        super("ObEventsListener not instanced");
    }
}
