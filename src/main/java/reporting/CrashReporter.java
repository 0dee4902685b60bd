package reporting;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The app's crash log: lines and keys that go with each caught exception it records (to the system log). */
public class CrashReporter {

    private static final CrashReporter instance = new CrashReporter();
    private final List<String> lines = new ArrayList<>();
    private final Map<String, String> keys = new TreeMap<>();

    public static CrashReporter getInstance() {
        return instance;
    }

    public synchronized void log(String line) {
        lines.add(line);
    }

    public synchronized void setKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void record(Throwable e) {
        Log.e("CrashReporter", "Caught exception; keys " + keys + ", log:\n" + String.join("\n", lines), e);
    }
}
