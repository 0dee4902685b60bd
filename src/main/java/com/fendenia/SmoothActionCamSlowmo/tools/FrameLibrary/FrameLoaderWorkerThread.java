/*
 * Serves FrameOrders for one video file on a background thread. addOrder runs on the caller's
 * thread: it sets views whose frames are cached and queues the order only if frames remain. run
 * works on the head of the queue: it rechecks the cache, then decodes each missing frame as a
 * 213×120 thumbnail, stores it in FrameLibrary and posts it to the UI thread, removing the order
 * only afterwards, so orders are served in arrival order. Free memory under 50 MiB or an
 * OutOfMemoryError ends the current order and shows a toast once. Interrupting the thread ends the
 * loop and releases the retriever.
 */
package com.fendenia.SmoothActionCamSlowmo.tools.FrameLibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.fendenia.SmoothActionCamSlowmo.tools.SetBitmapOnImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class FrameLoaderWorkerThread extends Thread {

    /**
     * Static, so the low-memory toast is shown once for all loaders; nothing in this code resets
     * it.
     */
    private static boolean timelinePreviewWarning = false;
    private Activity context;
    private FrameLibrary frameLibrary;

    /**
     * Synchronized because callers append through addOrder while run reads and removes index 0.
     */
    private List<FrameOrder> orders;

    private String path;
    private FFmpegMediaMetadataRetriever retriever;

    public void addOrder(FrameOrder order) {
        CheckOrderForExistingFrames(order);
        // Orders fully served from the cache are never queued, so RequestFinished is not called
        // for them.
        if (order.getOrder().size() > 0) orders.add(order);
    }

    private void CheckOrderForExistingFrames(FrameOrder order) {
        Log.d("DK FrameLoader", "Checking incoming order  " + order.getId() + " of frames " + order.getOrder().size());
        for (Iterator<Map.Entry<Long, ImageView>> iterator = order.getOrder().entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, ImageView> entry = iterator.next();
            Long entryFrame =  entry.getKey();
            Bitmap bitmap = frameLibrary.getFrameFromArchive(entryFrame);
            if (bitmap != null) {
                // Set directly on the caller's thread, unlike run, which posts bitmaps through
                // runOnUiThread.
                entry.getValue().setImageBitmap(bitmap);
                // Removing through the iterator is what allows deleting entries during the loop
                // without a ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    public FrameLoaderWorkerThread(Activity context, String path, FrameLibrary frameLibrary) {
        this.context = context;
        this.path = path;
        this.frameLibrary = frameLibrary;
        orders = Collections.synchronizedList(new ArrayList<FrameOrder>());
        retriever = new FFmpegMediaMetadataRetriever();
        // Opening the file here means a bad path throws from the constructor before the thread
        // starts; the retriever is released then.
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            retriever.release();
            throw e;
        }
        // Started last, after every field is set, so run sees them initialised.
        start();
    }

    public void run() {
        Log.d("DK FrameLoader", "Started FrameLoaderWorkingThread - Waiting");
        while (!isInterrupted()) {
            if (orders.size() > 0) {
                FrameOrder currentOrder = orders.get(0);

                // A cancelled order is dropped before any cache check or decoding.
                if (currentOrder.isCanceled()) {
                    Log.d("DK FrameLoader", "This order was cancelled! Skipping all actions " + currentOrder.getId());
                    orders.remove(0);
                    continue;
                }
                // Frames may have been decoded for an earlier order after this one was queued, so
                // the cache is checked again before decoding.
                int sizeBefore = currentOrder.getOrder().size();
                Log.d("DK FrameLoader", "Processing Frame Order. Checking Ordered Frames: " + currentOrder.getOrder().size());
                for (Iterator<Map.Entry<Long, ImageView>> iterator = currentOrder.getOrder().entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, ImageView> entry = iterator.next();
                    Long frameTime = entry.getKey();
                    Bitmap bitmap = frameLibrary.getFrameFromArchive(frameTime);
                    if (bitmap != null) {
                        context.runOnUiThread(new SetBitmapOnImageView(entry.getValue(), bitmap));
                        iterator.remove();
                    }
                }
                if (sizeBefore != currentOrder.getOrder().size()) {
                    Log.d("DK FrameLoader", "Some frames got rendered in between");
                }

                Log.d("DK FrameLoader", "Processing Frame Order. Frames that need to generated: " + currentOrder.getOrder().size());
                boolean hasNoMoreRAM = false;
                // Entries are not removed in this loop, so decoded frames stay in the order map
                // and get(frameTime) below finds its view.
                for (Long frameTime : currentOrder.getOrder().keySet()) {
                    try {
                        if (currentOrder.isCanceled()) {
                            Log.d("DK FrameLoader", "This order was cancelled! Breaking Loading Loop Id: " + currentOrder.getId());
                            break;
                        }
                        // Free memory is checked before each decode; under 50 MiB the rest of this
                        // order is skipped and the toast path below runs.
                        long memory = frameLibrary.FreeMemoryinMb();
                        if (memory < 50) {
                            hasNoMoreRAM = true;
                            break;
                        }
                        if (isInterrupted()) break;
                        Log.d("DK FrameLoader", "ORDERED FRAME: " + frameTime);

                        // Times are milliseconds and the retriever takes microseconds, hence
                        // *1000. Time 0 looks forward to the next sync frame, later times back to
                        // the previous one. Width is (int)(1920 / 9.0) = 213, a 16:9 thumbnail 120
                        // pixels high.
                        Bitmap bitmap = retriever.getScaledFrameAtTime(frameTime * 1000, frameTime > 0 ? FFmpegMediaMetadataRetriever.OPTION_PREVIOUS_SYNC : FFmpegMediaMetadataRetriever.OPTION_NEXT_SYNC, (int) ((120 * 16) / 9d), 120);
                        if (bitmap == null) {
                            Log.d("DK FrameLoader", "RETRYING FRAME: " + frameTime);
                            // Fallbacks: first the sync frame before 250 ms earlier, then the one
                            // after 250 ms later. For 1000 ms that is 750000 µs, then 1250000 µs.
                            bitmap = retriever.getScaledFrameAtTime((frameTime - 250) * 1000, FFmpegMediaMetadataRetriever.OPTION_PREVIOUS_SYNC, (int) ((120 * 16) / 9d), 120);
                        }
                        if (bitmap == null) {
                            Log.d("DK FrameLoader", "RETRYING FRAME (Next): " + frameTime);
                            bitmap = retriever.getScaledFrameAtTime((frameTime + 250) * 1000, FFmpegMediaMetadataRetriever.OPTION_NEXT_SYNC, (int) ((120 * 16) / 9d), 120);
                        }

                        if (bitmap != null) {
                            // Cached under the requested time rather than the decoded frame's
                            // time, so later requests for the same time hit the cache.
                            frameLibrary.AddFrame(frameTime, bitmap);
                        } else {
                            Log.d("DK FrameLoader", "FAILED TO DELIVER ORDERED FRAME: " + frameTime);
                        }
                        if (bitmap != null) {
                            // The order map is not changed inside this loop, so get(frameTime)
                            // finds the target view.
                            context.runOnUiThread(new SetBitmapOnImageView(currentOrder.getOrder().get(frameTime), bitmap));
                        }

                    } catch (RuntimeException ex) {
                        Log.w("DK FrameLoader", "Got an Exception! Continue with next frame: " + ex.getMessage());
                        ex.printStackTrace();
                    } catch (OutOfMemoryError ex) {
                        Log.w("DK FrameLoader", "Got an Out of Memory Error! Canceling Task");
                        ex.printStackTrace();
                        hasNoMoreRAM = true;
                        break;
                    }
                }
                if (hasNoMoreRAM) {
                    Log.w("DK FrameLoader", "Skipping all not  already rendered frames because OutOfMemoryError!");
                    if (!timelinePreviewWarning) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Timeline preview pictures are now disabled. (Insufficient free RAM).", Toast.LENGTH_LONG).show();
                            }
                        });
                        timelinePreviewWarning = true;
                    }
                } else if (isInterrupted()) {
                    Log.w("DK FrameLoader", "Skipping all not  already rendered frames because thread was interrupted!");
                }
                // Called for each order taken off the queue here, including ones cut short by
                // memory, interruption or cancellation during decoding.
                frameLibrary.RequestFinished(currentOrder.getId());

                // The head stays in place while it is processed, so orders added meanwhile wait
                // behind it.
                orders.remove(0);
                Log.d("DK FrameLoader", "FrameLoaderWorkingThread is waiting");

            }
        }
        // Release errors are ignored so the final log line still runs.
        try {
            retriever.release();
        } catch (RuntimeException ignore) {
        }
        Log.d("DK FrameLoader", "FrameLoaderWorkingThread was interrupted");
    }
}
