/*
 * Links the preview TextureView to the activity. When its surface becomes available, the camera is
 * opened at the surface size. Any of three access exceptions is passed to the activity's handler.
 * Size changes recompute the preview transform.
 */
package com.fendenia.SmoothActionCamSlowmo.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.view.TextureView;

import com.fendenia.SmoothActionCamSlowmo.HighFPSCameraActivity;

public class SurfaceTextureListener implements TextureView.SurfaceTextureListener {

    private HighFPSCameraActivity highFPSCameraActivity;

    public SurfaceTextureListener(final HighFPSCameraActivity highFPSCameraActivity){
        this.highFPSCameraActivity = highFPSCameraActivity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try{
            highFPSCameraActivity.openCamera(width, height);
        }catch (MissingPermissionException | CameraAccessException | Camera2ApiNotsupportedException  e){
            highFPSCameraActivity.handleExceptionDuringCameraAccess(e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        highFPSCameraActivity.configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
