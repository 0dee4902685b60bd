/*
 * Unchecked exception carrying a message, so callers need not declare it.
 */
package com.fendenia.SmoothActionCamSlowmo.camera;

public class UnexpectedCameraResponseException extends RuntimeException {

    public UnexpectedCameraResponseException(String message) {
        super(message);
    }
}
