/*
 * Copies one file to another on a background thread and reports the result to a LaunchActivity.
 * The constructor stores both paths and starts the thread. run then calls copy and passes
 * CopyFinished a success flag and the destination path. The flag is false when an IOException
 * occurs.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import com.fendenia.SmoothActionCamSlowmo.LaunchActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AsyncFileCopy extends Thread {

    private String f_src, f_goal;
    private LaunchActivity launchActivity;

    public AsyncFileCopy(String src, String goal, LaunchActivity activity) {
        f_src = src;
        f_goal = goal;
        launchActivity = activity;
        // Because the thread starts here, callers must not call start again, or Thread throws
        // IllegalThreadStateException.
        start();
    }

    @Override
    public void run() {
        // Start copying
        boolean success = false;
        try {
            copy(new File(f_src), new File(f_goal));
            success = true;
        } catch (IOException e) {
        }
        // Inform listener
        launchActivity.CopyFinished(success, f_goal);
    }

    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop, and each chunk holds at most
            // 1024 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
}
