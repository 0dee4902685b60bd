/*
 * Checked exception whose message names the permission that was not granted.
 */
package com.fendenia.SmoothActionCamSlowmo.camera;

public class MissingPermissionException extends Exception {
    public MissingPermissionException(final String permission) {
        super("Permission not Granted: " + permission.toString() );
    }
}
