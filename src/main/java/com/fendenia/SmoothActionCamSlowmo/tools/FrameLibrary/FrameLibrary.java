/*
 * Caches decoded video frames as bitmaps keyed by frame time and hands out frames to views through
 * a background loader. Building the library creates a FrameLoaderWorkerThread for the file.
 * getFrames wraps a map of frame time to ImageView in a numbered FrameOrder and queues it on that
 * thread, which fills views from the cache or decodes frames and stores them with AddFrame.
 * ActivateGuard and CleanNow work as a pair for eviction: the guard snapshots the current keys,
 * every cache hit strikes its key off, and CleanNow drops the frames still listed. Access to the
 * map locks on frameDict.
 */
package com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class FrameLibrary {

    /**
     * Synchronized TreeMap of frame time to bitmap; compound steps such as check-then-get and key
     * iteration lock on the map itself, as synchronizedSortedMap requires for iteration.
     */
    private final SortedMap<Long, Bitmap> frameDict;

    private FrameLoaderWorkerThread frameloader;
    private Activity context;

    /**
     * Keys snapshotted by ActivateGuard; null means no guard is active. Reads remove their key, so
     * what remains are frames not asked for since the guard.
     */
    private List<Long> watchedFrames;


    public FrameLibrary(Activity context, String path) {
        this.context = context;
        frameDict = Collections.synchronizedSortedMap(new TreeMap<Long, Bitmap>());
        setFile(path);
    }

    private void setFile(String path) {
        // The cache is emptied and the old loader interrupted before the new loader is made; the
        // new thread starts itself in its constructor, and if that constructor throws on a bad
        // path, frameloader stays null.
        if (frameDict.size() > 0) frameDict.clear();
        if (frameloader != null) {
            frameloader.interrupt();
            frameloader = null;
        }
        frameloader = new FrameLoaderWorkerThread(context, path, this);
    }

    /**
     * Ends the loader thread; its retriever is released when the thread stops.
     */
    public void StopLoader() {
        frameloader.interrupt();
    }

    /**
     * Order id counter, raised under this object's lock in getFrames, so ids from one library are
     * distinct and rising, starting at 1.
     */
    private long asyncId = 0;

    public synchronized FrameOrder getFrames(TreeMap<Long, ImageView> toBeRendered) {
        asyncId++;
        FrameOrder frameOrder = new FrameOrder(asyncId, toBeRendered);
        // addOrder runs on the calling thread and removes already cached frames from the caller's
        // own TreeMap, since FrameOrder keeps the reference it is given.
        frameloader.addOrder(frameOrder);
        return frameOrder;

    }

    public void InterruptAsyncTask(long id) {
    }

    public void RequestFinished(long id) {
    }



    public Bitmap getFrameFromArchive(long time) {
        synchronized (frameDict) {
            if (frameDict.containsKey(time)) {
                if (watchedFrames != null) {
                    // Long.valueOf selects remove(Object); passing the primitive would call
                    // remove(int) and treat the time as a list index.
                    if (watchedFrames.contains(time)) watchedFrames.remove(Long.valueOf(time));
                }
                return frameDict.get(time);
            } else {
                return null;
            }
        }
    }

    /**
     * Linear scan for the key nearest to time. With keys 1000 and 2000 and time 1400, the
     * differences are 400 and 600, so 1000 wins; on a tie the smaller key stays because of the
     * strict comparison. An empty map leaves closestFrame at 0 and returns null unless 0 is a key.
     */
    public Bitmap getClosestFrameFromArchive(long time) {
        double difference = Double.MAX_VALUE;
        long closestFrame = 0L;
        synchronized (frameDict) {
            for (Long frame : frameDict.keySet()) {
                long frameTime = frame;
                double differenceNew = Math.abs((double) time - frameTime);
                if (differenceNew < difference) {
                    difference = differenceNew;
                    closestFrame = frameTime;
                }
            }
            if (frameDict.containsKey(closestFrame)) {
                return frameDict.get(closestFrame);
            } else return null;
        }
    }

    public void ActivateGuard() {
        synchronized (frameDict) {
            watchedFrames = new ArrayList<>();
            watchedFrames.addAll(frameDict.keySet());
        }
    }

    /**
     * Removes frames not read since ActivateGuard, then turns the guard off; without an active
     * guard nothing is removed.
     */
    public void CleanNow() {
        if (frameDict == null) return;
        synchronized (frameDict) {
            if (watchedFrames != null) {
                for (Long frameTime : watchedFrames) {
                    if (frameDict.containsKey(frameTime)) {
                        frameDict.remove(frameTime);
                    }
                }
                watchedFrames = null;
            }
        }
    }

    public int getSize() {
        synchronized (frameDict) {
            if (frameDict != null) return frameDict.size();
            else return -1;
        }
    }

    public void AddFrame(long time, Bitmap bitmap) {
        synchronized (frameDict) {
            // put replaces any bitmap already stored for the same time.
            frameDict.put(time, bitmap);
        }
    }

    public long FreeMemoryinMb() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes; integer division gives MiB, e.g. 52428800 bytes gives 50.
        return mi.availMem / 1048576L;
    }
}
