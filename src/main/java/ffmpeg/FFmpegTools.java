package ffmpeg;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import com.fendenia.SmoothActionCamSlowmo.VideoExportActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import nl.bravobit.ffmpeg.FFtask;

/**
 * One export run: its paths, its status (1 idle, 2 preparing, 3 working, 4 finished), the screen
 * it reports to, the lines ffmpeg printed (watchdog), the worker that starts ffmpeg and the wake lock.
 */
public class FFmpegTools {
    /** The ffmpeg run in progress, if any, which a new export cancels. */
    public static FFtask task;
    public String targetPath;
    public String inputPath;
    public int status;
    public boolean initialized;
    public VideoExportActivity listener;
    public Context context;
    public List<String> watchdog;
    public ExecutorService executor;
    public PowerManager.WakeLock wakeLock;

    /** The app's own Movies folder; the result screen's Save to Gallery puts a copy where the gallery looks. */
    public static String getExportDirectory(Context context) throws IOException {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (directory == null) throw new IOException("External storage is not available.");
        return directory.getCanonicalPath();
    }
}
