/*
 * Sends one form-encoded POST on its own thread and keeps nothing from the reply except a logged
 * status code.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs url-encoded form data to a URL on its own thread; call start(). The answer is only logged.
 */
public class AsyncHTTPPost extends Thread {

    private final String url;
    private final String data;

    public AsyncHTTPPost(String url, String data) {
        this.url = url;
        this.data = data;
    }

    @Override
    public void run() {
        // An IOException at any step, including a malformed URL, ends the thread with a log line;
        // nothing is retried or reported back.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is the UTF-8 bytes of the data string; the stream closes before the answer
            // is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            Log.d("AsyncHTTPPost", "Answer: " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Log.e("AsyncHTTPPost", "Sending failed: " + e.getMessage());
        }
    }
}
