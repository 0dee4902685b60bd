/*
 * Forwards camera device state callbacks to the activity: an opened device goes to onCameraOpened,
 * while disconnects and errors both go to onCameraStateIssue with a code.
 */
package com.fendenia.SmoothActionCamSlowmo.camera;

import android.hardware.camera2.CameraDevice;

import androidx.annotation.NonNull;

import com.fendenia.SmoothActionCamSlowmo.HighFPSCameraActivity;

public class CameraDeviceStateCallbackHandler extends CameraDevice.StateCallback {

    private HighFPSCameraActivity highFPSCameraActivity;

    public CameraDeviceStateCallbackHandler(HighFPSCameraActivity highFPSCameraActivity){
        this.highFPSCameraActivity = highFPSCameraActivity;
    }

    /**
     * @see CameraDevice.StateCallback#onOpened(CameraDevice)
     */
    @Override
    public void onOpened(@NonNull CameraDevice currentCameraDevice) {
        highFPSCameraActivity.onCameraOpened(currentCameraDevice);
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice cameraDevice) {
        // -1 marks a disconnect, since the framework's own device error codes passed by onError
        // are positive.
        highFPSCameraActivity.onCameraStateIssue(cameraDevice, -1);
    }

    @Override
    public void onError(@NonNull CameraDevice cameraDevice, int error) {
        highFPSCameraActivity.onCameraStateIssue(cameraDevice, error);
    }
}
