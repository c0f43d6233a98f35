/*
 * Unchecked exception type for signalling that the camera cannot be used.
 */
package com.zenmeto.cardio;

public class CameraUnavailableException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
