/*
 * Checked exception, caught with camera access failures when a preview surface appears, carrying
 * an optional message.
 */
package com.fendenia.SmoothActionCamSlowmo.camera;

public class Camera2ApiNotsupportedException extends Exception {

    public Camera2ApiNotsupportedException(){ }

    public Camera2ApiNotsupportedException(String message){
        super(message);
    }

}
