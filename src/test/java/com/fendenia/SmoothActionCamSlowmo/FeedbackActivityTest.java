package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackActivity feedback;

    @Before
    public void setUp() {
        feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    /** Selects a type, then reads the subject and message labels and the send button. */
    private String labels(int type) {
        ((Spinner) feedback.findViewById(R.id.dd_type)).setSelection(type);
        Host.idle(20);
        return ((TextView) feedback.findViewById(R.id.lbl_subject)).getText() + "|" + ((TextView) feedback.findViewById(R.id.lbl_message)).getText()
                + "|" + ((TextView) feedback.findViewById(R.id.btn_send)).getText();
    }

    private void send(int type, String subject, String message, boolean mailClient) {
        labels(type);
        ((TextView) feedback.findViewById(R.id.txt_title)).setText(subject);
        ((TextView) feedback.findViewById(R.id.txt_description)).setText(message);
        ((CheckBox) feedback.findViewById(R.id.cb_useemailclient)).setChecked(mailClient);
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals("Thanks for your support! :).", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void typeRelabelsTheForm() {
        assertEquals("What did you break?|How did you break it?|Fix it please!", labels(1));
        assertEquals("Subject|Message|Send", labels(2));
        assertEquals("What would you change?|How would you improve it?|Change it please!", labels(0));
    }

    @Test
    public void sendWithMailClientHandsTheMailToTheChooser() {
        send(1, "Crash", "It stops on start", true);
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[Smooth Action-Cam Slowmo] BUG: Crash", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Type: Bug\n\rSubject: Crash\n\rMessage:\n\rIt stops on start\n\r____"));
        assertTrue(body, body.contains("APP Package Name: com.fendenia.SmoothActionCamSlowmo"));
    }

    @Test
    public void sendWithoutMailClientPostsTheFormToTheServer() throws Exception {
        // This machine's proxy setting sends the app's request to a server on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        CompletableFuture<String[]> received = new CompletableFuture<>();
        server.createContext("/", exchange -> {
            received.complete(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        String[] request;
        try {
            send(0, "Dark mode & more", "Please add it", false);
            request = received.get(10, TimeUnit.SECONDS);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        assertEquals("POST http://feedback.example/onepage/mail/contact_me_app.php", request[0]);
        Map<String, String> form = new HashMap<>();
        for (String field : request[1].split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        assertEquals("", form.get("email"));
        assertEquals("[Smooth Action-Cam Slowmo] IDEA: Dark mode & more", form.get("subject"));
        String message = form.get("message");
        assertTrue(message, message.startsWith("Type: Idea\n\rSubject: Dark mode & more\n\rMessage:\n\rPlease add it\n\r____"));
        assertTrue(message, message.contains("OS API Level: 35"));
        assertEquals(3, form.size());
    }
}
