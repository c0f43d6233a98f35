/*
 * Checked exception with a fixed message stating that an OcrIdentification result code is not
 * handled.
 */
package com.zenmeto.sdk.exceptions;

public class InvalidOcrResultCodeException extends Exception {
    public InvalidOcrResultCodeException() {
        super("OcrIdentification result code not handled");
    }
}
