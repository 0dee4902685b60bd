/* Stand-in for nl.bravobit's response handler: the callbacks of one ffmpeg run, all on the main thread. */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {}
    public void onProgress(String message) {}
    public void onSuccess(String message) {}
    public void onFailure(String message) {}
    public void onFinish() {}
}
