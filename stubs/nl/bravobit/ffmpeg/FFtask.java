/*
 * Stand-in for nl.bravobit's ffmpeg task: one run of Debian's ffmpeg on a worker thread. Each line that
 * ffmpeg writes is a progress message; exit code 0 is a success, any other a failure (with all output),
 * a killed run reports only its end. Callbacks come on the main thread, as on Android.
 */
package nl.bravobit.ffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFtask extends Thread {

    private final List<String> command = new ArrayList<>();
    private final ExecuteBinaryResponseHandler handler;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile Process process;
    private volatile boolean killed = false;
    private volatile boolean completed = false;

    FFtask(String binary, String[] arguments, ExecuteBinaryResponseHandler handler) {
        command.add(binary);
        command.addAll(Arrays.asList(arguments));
        this.handler = handler;
    }

    @Override
    public void run() {
        mainThread.post(handler::onStart);
        StringBuilder output = new StringBuilder();
        int exitCode;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                final String progress = line;
                mainThread.post(() -> handler.onProgress(progress));
            }
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e.getMessage());
            exitCode = -1;
        }
        final String result = output.toString();
        final boolean success = exitCode == 0;
        mainThread.post(() -> {
            if (!killed) {
                if (success) handler.onSuccess(result);
                else handler.onFailure(result);
            }
            completed = true;
            handler.onFinish();
        });
    }

    public boolean isProcessCompleted() {
        return completed;
    }

    public boolean killRunningProcess() {
        killed = true;
        Process running = process;
        if (running != null) running.destroy();
        return !completed;
    }
}
