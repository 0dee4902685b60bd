/*
 * Stand-in for the com.nullwire.trace crash-report sender. It sends nothing: every report, caught or
 * uncaught, is kept as a file in the app's files folder (crash-<time>-<n>.stacktrace).
 */
package com.nullwire.trace;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {

    private static int count = 0;
    private static File reportDir;

    /** Installs a default handler that keeps a report of any uncaught exception, then hands it on. */
    public static boolean register(Context context, Activity activity) {
        boolean first = reportDir == null;
        reportDir = context.getFilesDir();
        if (first) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                save(reportDir, stackTrace(e));
                if (previous != null) previous.uncaughtException(thread, e);
            });
        }
        return first;
    }

    public static void AddCatchedCrash(String message, Context context) {
        save(context.getFilesDir(), message);
    }

    public static void AddCatchedCrash(Exception e, Context context) {
        save(context.getFilesDir(), stackTrace(e));
    }

    private static String stackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private static synchronized void save(File dir, String report) {
        File file = new File(dir, "crash-" + System.currentTimeMillis() + "-" + (count++) + ".stacktrace");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(report);
        } catch (IOException ignored) {
        }
    }
}
