/*
 * Holds one request from FrameLibrary.getFrames: an id and a map from frame time to the ImageView
 * to fill. The loader removes map entries as it serves them, and Cancel only sets a flag that the
 * loader checks before the order starts and before each decode.
 */
package com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary;

import android.widget.ImageView;

import java.util.TreeMap;

public class FrameOrder {

    private boolean canceled = false;
    private long id;
    private TreeMap<Long, ImageView> order;

    public FrameOrder(long id, TreeMap<Long, ImageView> order) {
        this.id = id;
        this.order = order;
    }

    public long getId() {
        return id;
    }

    public TreeMap<Long, ImageView> getOrder() {
        return order;
    }

    public void Cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
