package reporting;

import android.util.Log;

/** The app's crash log: exceptions that were caught are recorded with it. */
public class CrashReporter {

    private static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    public void record(Throwable e) {
        Log.e("CrashReporter", "Caught exception", e);
    }
}
