/*
 * Unchecked exception with only the implicit constructor, so it carries no message.
 */
package com.zenmeto.sdk.cardio;

public class CameraUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
