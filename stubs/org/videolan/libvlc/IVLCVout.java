/* Stand-in for libVLC's video output: it keeps the attached view and listeners; it draws no picture. */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);
        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);
    void detachViews();
    boolean areViewsAttached();
    void addCallback(Callback callback);
    void removeCallback(Callback callback);
    void setWindowSize(int width, int height);
}
