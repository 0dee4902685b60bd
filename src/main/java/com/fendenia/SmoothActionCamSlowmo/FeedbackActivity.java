/*
 * Collects user feedback from a form and sends it either through an installed mail app or as a
 * form-encoded POST. onCreate wires a spinner of feedback types, and its selection, through
 * onItemSelected, rewrites the subject label, message label and send button text. A send click
 * reads the title and description fields and the mail-client checkbox. generateFeedback then
 * builds a subject and a body, appends the report from getInfosAboutDevice, and picks the delivery
 * path. getInfosAboutDevice is static and reads package, build, display, memory, configuration and
 * system property data from whatever activity is passed in.
 */
package com.fendenia.SmoothActionCamSlowmo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.SmoothActionCamSlowmo.tools.AsyncHTTPPost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The click and spinner callbacks read the view fields assigned in onCreate, so those fields are
 * null until onCreate has run.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Spinner dd_type;
    private TextView subjectLabel;
    private TextView messageLabel;
    private Button btn_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        //reference of objects
        subjectLabel = findViewById(R.id.lbl_subject);
        messageLabel = findViewById(R.id.lbl_message);
        btn_send = findViewById(R.id.btn_send);
        dd_type = findViewById(R.id.dd_type);

        //dropdown create
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.feedback_type_array, android.R.layout.simple_spinner_item);
        // The spinner entries come from the same feedback_type_array that generateFeedback
        // indexes, so a spinner position maps to the matching type name only while both read that
        // one array.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dd_type.setAdapter(adapter);
        dd_type.setOnItemSelectedListener(this);

        //assign default values of labels and buttons
        subjectLabel.setText("What would you change?");
        messageLabel.setText("How would you improve it?");
        btn_send.setText("Why didn't you make it like this right away?\n" +
                         "Change it please!");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            //get text from mail dialog
            String frommail = "";
            // Both fields are looked up by id at click time rather than kept as fields. The sender
            // address passed on is always empty here, so the POST path sends an empty email
            // parameter.
            String subject = ((EditText)findViewById(R.id.txt_title)).getText().toString();
            String message = ((EditText)findViewById(R.id.txt_description)).getText().toString();
            //get checkbox
            CheckBox cb_useemailclient = findViewById(R.id.cb_useemailclient);

            // This path always attaches the device report (attach_reflog is true), and the spinner
            // position is passed straight through as the index into the type array.
            generateFeedback(frommail, subject, dd_type.getSelectedItemPosition(), message, true, cb_useemailclient.isChecked());
        }
    }

    /**
     * Only positions 0 and 1 get tailored wording. Any other position falls back to generic
     * labels; for example, position 2 shows "Subject", "Message" and "Send".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        //change label texts based on selected item
        if (pos == 0)
        {
            subjectLabel.setText("What would you change?");
            messageLabel.setText("How would you improve it?");
            btn_send.setText("Change it please!");
        }
        else if (pos == 1)
        {
            subjectLabel.setText("What did you break?");
            messageLabel.setText("How did you break it?");
            btn_send.setText("Fix it please!");
        }
        else
        {
            //default text
            subjectLabel.setText("Subject");
            messageLabel.setText("Message");
            btn_send.setText("Send");
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Builds the subject and body, then hands off to the mail client or the HTTP post. Both paths
     * close this screen, unless no mail client is installed.
     */
    private void generateFeedback(String sendermail, String subjectText, int typeIndex, String messageText, boolean attach_reflog, boolean use_emailclient) {
        // typeIndex must be a valid index into this array; a position of -1 or one past its end
        // throws ArrayIndexOutOfBoundsException on the next line.
        String[] types = getResources().getStringArray(R.array.feedback_type_array);
        String type = types[typeIndex];

        //Generate mail subject from input
        String mailSubject = "[Smooth Action-Cam Slowmo] " + type.toUpperCase() + ": " + subjectText;

        // The body lists type, subject and message, each separated by "\n\r". When attach_reflog
        // is set, a ruled line and the device report follow; with type "Idea" and subject "Zoom",
        // the mail subject reads "[Smooth Action-Cam Slowmo] IDEA: Zoom".
        String finalbody = "Type: " + type + "\n\r" +
                "Subject: " + subjectText + "\n\r" +
                "Message:\n\r" + messageText +
        (attach_reflog ? "\n\r______________________________________________________________________________\n\r" +
                getInfosAboutDevice(this) : "");

        //Email mode
        if (use_emailclient) {
            //use email client via intent to send mail
            sendEmailViaIntent(mailSubject, finalbody);
        } else {
            //use direct php mail
            sendEmailViaPost(sendermail, mailSubject, finalbody);
        }
    }

    /**
     * Sends an e-mail via an Android intent
     *
     * @param subject The subject line
     * @param body    The content
     */
    private void sendEmailViaIntent(String subject, String body) {
        //send Mail via intent
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        // Only a failure to start the chooser skips the thanks message and the close that follow
        // it.
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(FeedbackActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            // The screen stays open, so the typed feedback is not lost.
            return;
        }
        // super.onBackPressed() runs Activity's default back handling, which finishes this screen
        // after the toast is queued.
        Toast.makeText(FeedbackActivity.this, "Thanks for your support! :).", Toast.LENGTH_SHORT).show();
        //close the feedback window
        super.onBackPressed();
    }

    private void sendEmailViaPost(String sender, String subject, String message) {
        try {
            // Each field is URL-encoded with the platform default charset name and joined as
            // key=value pairs with '&', giving a form-urlencoded body. Spaces become '+', so "Hi
            // there" is sent as "Hi+there".
            String data = "email=" + URLEncoder.encode(sender, Charset.defaultCharset().name())
                       + "&subject=" + URLEncoder.encode(subject, Charset.defaultCharset().name())
                       + "&message=" + URLEncoder.encode(message, Charset.defaultCharset().name());
            // The encoded string and the endpoint go to AsyncHTTPPost. The toast and close below
            // run as soon as start() returns, with no check of the server's reply.
            AsyncHTTPPost worker = new AsyncHTTPPost("https://feedback.example/onepage/mail/contact_me_app.php", data);
            worker.start();

        } catch (UnsupportedEncodingException e) {
            // If encoding fails, no request is created, yet the thanks toast and close below still
            // run.
            e.printStackTrace();
        }
        Toast.makeText(FeedbackActivity.this, "Thanks for your support! :).", Toast.LENGTH_SHORT).show();
        //close the feedback window
        super.onBackPressed();
    }

    /**
     * Generates an app and device info string
     *
     * @return app and device info string
     */
    public static String getInfosAboutDevice(Activity activity)
    {
        String feedback_infos = "";
        PackageInfo pinfo;
        try
        {
            // If the package lookup throws NameNotFoundException, the app lines are skipped and
            // the report starts at the OS section.
            pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            feedback_infos += "\n APP Package Name: " + activity.getPackageName();
            feedback_infos += "\n APP Version Name: " + pinfo.versionName;
            feedback_infos += "\n APP Version Code: " + pinfo.versionCode;
            feedback_infos += "\n";
        }
        catch (PackageManager.NameNotFoundException ex)
        {

        }
        feedback_infos += "\n OS Version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")";
        feedback_infos += "\n OS API Level: " + Build.VERSION.SDK_INT;
        feedback_infos += "\n Device: " + Build.DEVICE;
        feedback_infos += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

        DisplayMetrics dm = new DisplayMetrics();
        // Screen size is measured from the passed activity's window display. The width and height
        // are held until after the memory and build lines, so they print later in the report.
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        try
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Byte counts are divided by 1048576 (1024×1024) using integer division, so 3221225472
            // available bytes prints as 3072 MB and anything under 1 MB prints as 0. Any exception
            // in this block drops all three memory lines.
            long availableMegs = mi.availMem / 1048576L;
            long totalMegs = mi.totalMem / 1048576L;
            boolean isInLowMemory = mi.lowMemory;
            long threshold = mi.threshold / 1048576L;
            feedback_infos += "\n Total Memory: " + totalMegs + " MB";
            feedback_infos += "\n Available Memory: " + availableMegs + "MB";
            feedback_infos += "\n Currently in Low Memory: " + isInLowMemory + " Threshold: " + threshold + " MB";
        }
        catch (Exception e)
        {

        }

        feedback_infos += "\n Brand: " + Build.BRAND;
        feedback_infos += "\n Manufacturer: " + Build.MANUFACTURER;
        feedback_infos += "\n Other TAGS: " + Build.TAGS;

        feedback_infos += "\n screenWidth: " + width;
        feedback_infos += "\n screenHeigth: " + height;
        // A keyboard counts as available for any keyboard type other than KEYBOARD_NOKEYS, while
        // the trackball line is true only for NAVIGATION_TRACKBALL.
        feedback_infos += "\n Keyboard available: " + (activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
        feedback_infos += "\n Trackball available: " + (activity.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL);
        feedback_infos += "\n SD Card state: " + Environment.getExternalStorageState();
        Properties p = System.getProperties();
        Enumeration keys = p.keys();

        //get all the other properties
        while (keys.hasMoreElements())
        {
            // Keys and values are cast to String, so every system property entry must be a String.
            // Lines appear in the Properties enumeration order, which is not sorted.
            String key = (String)keys.nextElement();
            String value = (String)p.get(key);
            feedback_infos += "\n > " + key + " = " + value;
        }
        return feedback_infos;
    }
}
