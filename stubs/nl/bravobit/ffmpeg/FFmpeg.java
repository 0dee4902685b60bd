/* Stand-in for nl.bravobit's FFmpeg: runs the ffmpeg of this machine (Debian's package ffmpeg). */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.File;

public class FFmpeg {

    private static final String BINARY = "ffmpeg";
    private static FFmpeg instance;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    /** True when an ffmpeg executable is on the PATH. */
    public boolean isSupported() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, BINARY).canExecute()) return true;
        }
        return false;
    }

    public FFtask execute(String[] command, ExecuteBinaryResponseHandler handler) {
        FFtask task = new FFtask(BINARY, command, handler);
        task.start();
        return task;
    }

    public boolean isCommandRunning(FFtask task) {
        return task != null && !task.isProcessCompleted();
    }

    public boolean killRunningProcesses(FFtask task) {
        return task != null && task.killRunningProcess();
    }
}
