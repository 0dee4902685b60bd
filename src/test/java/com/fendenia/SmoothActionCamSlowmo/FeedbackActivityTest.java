/*
 * Tests the feedback screen under Robolectric. A spinner picks the feedback type, which relabels
 * the subject, message and send controls. The send button then either hands an email to the system
 * chooser or posts the form over HTTPS. A fresh `feedback` activity is built before each test.
 * `send` fills in the form and checks that sending shows the thank-you toast and finishes the
 * screen, and each test then inspects what left the activity. The HTTPS test stands up a local
 * proxy that accepts one CONNECT tunnel, ends TLS with a newly generated certificate, and captures
 * the tunnel line, request line and form body.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackActivity feedback;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so its views exist and
        // their listeners are attached before any test touches them.
        feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    /** Selects a type, then reads the subject and message labels and the send button. */
    private String labels(int type) {
        ((Spinner) feedback.findViewById(R.id.dd_type)).setSelection(type);
        Host.idle(20);
        // The three texts are joined with "|" so a test can compare them in one string; for
        // example, type 2 yields "Subject|Message|Send".
        return ((TextView) feedback.findViewById(R.id.lbl_subject)).getText() + "|" + ((TextView) feedback.findViewById(R.id.lbl_message)).getText()
                + "|" + ((TextView) feedback.findViewById(R.id.btn_send)).getText();
    }

    /**
     * Fills and submits the form for a type index. When mailClient is true it takes the email-app
     * path, and when false the direct post. Both paths must show the same toast and finish the
     * activity, or the helper fails the test.
     */
    private void send(int type, String subject, String message, boolean mailClient) {
        // The type is selected before the fields are filled, so the relabelled form is the one the
        // text goes into.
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
        // Index 1 is the bug form, 2 the plain form and 0 the idea form, matching the "BUG" and
        // "IDEA" subject tags asserted below.
        assertEquals("What did you break?|How did you break it?|Fix it please!", labels(1));
        assertEquals("Subject|Message|Send", labels(2));
        assertEquals("What would you change?|How would you improve it?|Change it please!", labels(0));
    }

    @Test
    public void sendWithMailClientHandsTheMailToTheChooser() {
        send(1, "Crash", "It stops on start", true);
        // The chooser carries the real mail intent in EXTRA_INTENT, so the test unwraps it before
        // checking action, type, recipient and subject.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[Smooth Action-Cam Slowmo] BUG: Crash", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Body lines are separated by "\n\r" (LF then CR, in that order), and a run of underscores
        // follows the message before the app and device details.
        assertTrue(body, body.startsWith("Type: Bug\n\rSubject: Crash\n\rMessage:\n\rIt stops on start\n\r____"));
        assertTrue(body, body.contains("APP Package Name: com.fendenia.SmoothActionCamSlowmo"));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS on both ends
    public void sendWithoutMailClientPostsTheFormToTheServer() throws Exception {
        // This machine's https proxy setting tunnels the app's request to a server on this machine,
        // which answers with a certificate for the form's host that this test trusts.
        char[] password = "feedback".toCharArray();
        // Deleting any earlier keystore first keeps keytool from failing on an alias that already
        // exists.
        File keys = new File("target/feedback.p12");
        keys.delete();
        // The exit code must be 0. The certificate's CN and SAN name the form's host, so
        // HttpsURLConnection's hostname check accepts it.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storepass", "feedback", "-alias", "feedback", "-keyalg", "RSA", "-dname", "CN=feedback.example",
                "-ext", "SAN=dns:feedback.example", "-validity", "2").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        // The same store serves as the server's key and the client's trust, so the self-signed
        // certificate is its own trust anchor.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Port 0 picks a free port; the backlog of 1 and the loopback address fit the single
        // connection this test expects.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The proxy runs on another thread, so the blocking accept and reads proceed while the
        // test thread performs the send.
        CompletableFuture<String[]> received = CompletableFuture.supplyAsync(() -> {
            try (Socket tunnel = proxy.accept()) {
                // The first line is the CONNECT request naming the target host and port; the
                // remaining proxy headers are drained up to the blank line.
                String connect = line(tunnel.getInputStream());
                while (!line(tunnel.getInputStream()).isEmpty()) ;
                tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Layers server-mode TLS over the already open tunnel. Null means no bytes were
                // consumed ahead of the handshake, and false leaves the tunnel for the
                // try-with-resources to close.
                Socket server = tls.getSocketFactory().createSocket(tunnel, null, false);
                String request = line(server.getInputStream());
                int length = 0;
                for (String header; !(header = line(server.getInputStream())).isEmpty(); ) {
                    // Header names are compared case-insensitively, and substring(15) skips the 15
                    // characters of "content-length:"; "Content-Length: 87" gives 87.
                    if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                }
                // Reads exactly the declared body length; without a Content-Length header, length
                // stays 0 and the body is empty.
                String body = new String(server.getInputStream().readNBytes(length), StandardCharsets.UTF_8);
                // An explicit zero length lets the client finish reading the response without
                // waiting for the connection to close.
                server.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                server.close();
                return new String[]{connect, request, body};
            } catch (IOException e) {
                // A Supplier cannot throw checked exceptions, so the failure is wrapped; get then
                // reports it as an ExecutionException.
                throw new UncheckedIOException(e);
            }
        });
        // The default socket factory and the proxy properties are process-wide, so the originals
        // are kept and restored in finally to keep them out of other tests.
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // HttpsURLConnection's default proxy selection reads these properties, routing the app's
        // post through the local proxy.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        String[] request;
        try {
            send(0, "Dark mode & more", "Please add it", false);
            // Waits at most 10 seconds; a send that never connects ends in a TimeoutException
            // instead of hanging.
            request = received.get(10, TimeUnit.SECONDS);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            proxy.close();
        }
        // The tunnel targets port 443, the https default, so the form's URL names no other port.
        assertEquals("CONNECT feedback.example:443 HTTP/1.1", request[0]);
        assertEquals("POST /onepage/mail/contact_me_app.php HTTP/1.1", request[1]);
        Map<String, String> form = new HashMap<>();
        // split("=", 2) keeps any "=" inside a value. URLDecoder turns "+" back into spaces and
        // "%26" into "&", so "Dark mode & more" arrives intact.
        for (String field : request[2].split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        assertEquals("", form.get("email"));
        assertEquals("[Smooth Action-Cam Slowmo] IDEA: Dark mode & more", form.get("subject"));
        String message = form.get("message");
        assertTrue(message, message.startsWith("Type: Idea\n\rSubject: Dark mode & more\n\rMessage:\n\rPlease add it\n\r____"));
        assertTrue(message, message.contains("OS API Level: 35"));
        // Exactly three fields are posted: email, subject and message.
        assertEquals(3, form.size());
    }

    /** One header line of a request, without its CRLF. */
    private static String line(InputStream in) throws IOException {
        // Reads one byte at a time with no buffering, so nothing past the line is consumed; the
        // TLS handshake and the body read that follow depend on this. CR is dropped wherever it
        // appears, bytes are cast to char so only ASCII is faithful, and end of stream returns the
        // partial line, which ends the header loops.
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n' && c != -1; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
