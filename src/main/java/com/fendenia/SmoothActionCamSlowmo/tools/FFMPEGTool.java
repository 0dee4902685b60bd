/*
 * Renders an edited timeline of video sections into one output file in a folder under the public
 * DCIM directory by building an ffmpeg command line and running it through the FFmpeg library.
 * Export reads the source's frame rate, audio presence and displayed size, then walks the sections
 * to build one filter_complex graph. In that graph each filter writes to a freshly numbered label
 * such as v3 or a5, and each later step reads the highest label so far. doFFMPEGCommand runs the
 * command asynchronously while holding a partial wake lock, and it reports progress, success or
 * failure to the listener. The state moves from Idle to Preparing, Working and Finished, and the
 * caller must call HandledFinish to return it to Idle.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.fendenia.SmoothActionCamSlowmo.VideoEditorProfActivity;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class FFMPEGTool {

    /**
     * Export sets Preparing, doFFMPEGCommand sets Working, success sets Finished, and any failure
     * sets Idle. Finished leaves only through HandledFinish.
     */
    public enum State {
        Idle,
        Preparing,
        Working,
        Finished
    }

    private static final String TAG = "FFMPEG";

    // Minimum slowed section duration (ms) for mixing in the start / end sfx
    private static final float SFX_START_TIME_LIMIT_FOR_SPLIT = 1500f;
    /**
     * Both limits must hold for the end sound, because the start limit also gates the whole mixing
     * block. The end sound is placed after a silence of (duration - 1000) ms, so a section at the
     * 2500 ms limit gets at least 1500 ms of silence.
     */
    private static final float SFX_END_TIME_LIMIT_FOR_SPLIT = 2500f;

    /**
     * Receives the started, progress, success and failure callbacks. Failure messages carry a
     * numeric prefix: 100 when nothing is exported, 101 when execute throws, 102 when ffmpeg
     * fails.
     */
    private final FfmpegCommandListener listener;
	private FFmpeg ffmpeg;
	/**
	 * Replaced on every Export call. It is used for dialogs, toasts, the wake lock and the app
	 * data directory paths.
	 */
	private VideoEditorProfActivity context;

	/**
	 * Static, so it is shared by all instances. CancelCommands on any instance targets the task
	 * started most recently.
	 */
	private static FFtask currentFFtask;
    /**
     * Set in Export before the command runs and handed to OnCommandSuccess. If the album directory
     * lookup throws, it keeps its earlier value.
     */
    private String lastPath = "";

	private String workingCopyPath = "";
	/**
	 * When true, the file at workingCopyPath is deleted after an export that found no sections,
	 * and again when the ffmpeg task finishes.
	 */
	private boolean workingWithCopy = false;
    /**
     * A new lock is created for each command and released in the finish callback, or in the catch
     * block if execute throws.
     */
    private PowerManager.WakeLock wakeLock;

    private State currentState = State.Idle;

    /**
     * Uses the library's shared FFmpeg instance. On an unsupported device it records a caught
     * crash and shows a non-cancelable dialog, but construction still completes, so later Export
     * calls are not blocked here.
     */
    public FFMPEGTool(VideoEditorProfActivity context, FfmpegCommandListener listener) {
        Log.d(TAG, "New FFMPEGTools Instance");
        this.listener = listener;
		ffmpeg = FFmpeg.getInstance(context);
        this.context = context;

        if (!ffmpeg.isSupported()) {
            ExceptionHandler.AddCatchedCrash("Unsupported Device.", context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Your device is not supported by FFMPEG, yet.");
            builder.setTitle("Rendering Failed");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(false);
            builder.create().show();

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Toast.makeText(context, "Rendering Failed", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * The caller acknowledges a finished export here. Calling it in any other state has no effect.
     */
    public void HandledFinish() {
        if (currentState == State.Finished) {
            currentState = State.Idle;
        }
    }

	/**
	 * Kills only the task held in the static field, and only while the library reports it as
	 * running.
	 */
	public void CancelCommands(){
		if(ffmpeg != null){
			if(ffmpeg.isCommandRunning(currentFFtask)){
				ffmpeg.killRunningProcesses(currentFFtask);
			}
		}
	}

    // targetFPS of 0 keeps the source frame rate
    // smoothing: 0 = none, 1 = blend interpolation, otherwise motion compensated interpolation
	public void Export(VideoEditorProfActivity context, String inputPath, String targetPath, EditableVideo finalEditableVideo, int targetResolution, boolean lensCorrection, boolean mixSoundStart, boolean mixSoundEnd, boolean addWatermark, int targetFPS, int smoothing){

		// Builds the whole command in order: overwrite flag, optional seek, inputs, encoder
		// options, then the filter graph. The graph holds per-section trim and speed chains, an
		// optional concat, lens correction, scaling, watermark and fps. The method ends with the
		// output mappings and path. Input order matters, because the graph refers to inputs by
		// index.
		this.context = context;

        // Early out if nothing is in the timeline
        if(finalEditableVideo == null || finalEditableVideo.size() == 0){
            // Returns before any state change, so the listener gets no callbacks for an empty
            // timeline.
            Toast.makeText(context, "Nothing to Export. Use \"Clear\" to reset your clip.", Toast.LENGTH_SHORT).show();
            return;
        }

        // A progress value of -1 means no encoded time is known yet.
        currentState = State.Preparing;
        listener.OnCommandStarted();
        listener.OnCommandProgress(currentState, -1);

        // A targetFPS of 0 becomes the truncated source rate; for example, 29.97 gives 29. Because
        // of this the fps filter below is added whenever the source reports at least 1 fps.
        float sourceFPS = VLCVideoPlayer.getFPS(inputPath);
		if (targetFPS == 0) {
            targetFPS = (int) sourceFPS;
        }

		ArrayList<String> command = new ArrayList<>();

		//Always override
        command.add("-y");

        Log.d("FFMPEGTool", "Smoothing Value is: " + smoothing);
		String outputPath = "";
        try {
            // If the directory lookup throws, the exception is only printed. outputPath stays
            // empty and lastPath is not updated.
            outputPath = getAlbumStorageDir() + "/" + targetPath;
            lastPath = outputPath;
        } catch (IOException e) {
            e.printStackTrace();
        }

        long skippedTimeMS = 0;
        long videoStart = VideoEditor.GetPreviewStart(finalEditableVideo);
        // The -ss before -i seeks the input to whole seconds, and every trim below is shifted by
        // the skipped time. Example: a preview start of 75400 ms gives "00:01:15" and
        // skippedTimeMS 75000. A section from 75400 to 80000 then trims 0.4 to 4.6 s.
        if (finalEditableVideo.size() > 0 && videoStart != 0) {
            // Video does not start with 0 -> seek to the preview start (whole seconds), the trims are shifted by the skipped time
            long hours = TimeUnit.MILLISECONDS.toHours(videoStart);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(videoStart) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = (TimeUnit.MILLISECONDS.toSeconds(videoStart) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes));
            String startString = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
            // Rebuilt from the truncated parts so the sub-second remainder stays in the trim times
            // rather than being lost.
            skippedTimeMS =  TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
            command.add("-ss");
            command.add(startString);

            Log.d("FFMPEGTool", "Video Start was: " + VideoEditor.GetPreviewStart(finalEditableVideo) + " Skipped is: " + skippedTimeMS);
        }

		command.add("-i");
		command.add(inputPath);

        // Input indices are 0 for the source, 1 for the start sound, 2 for the end sound and 3 for
        // the watermark. The graph refers to them as [1:a], [2:a] and [3:v]. Both sound inputs are
        // added even when no mixing is requested, so the watermark always sits at index 3.
        String sfxStartWav = context.getApplicationInfo().dataDir + "/sfx/sfx_slowmo_start.wav";
        String sfxEndWav = context.getApplicationInfo().dataDir + "/sfx/sfx_slowmo_end.wav";

        command.add("-i");
        command.add(sfxStartWav);

        command.add("-i");
        command.add(sfxEndWav);

        if (addWatermark){
            String watermarkPath = context.getApplicationInfo().dataDir + "/vfx/vfx_overlay.png";
            command.add("-i");
            command.add(watermarkPath);
        }

		// compression and speed preset
        command.add("-strict");
        command.add("experimental");
        command.add("-preset");
        command.add("ultrafast");

        // Some pre-formatting for floating point numbers (avoid commas, etc.)
        DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        decimalSymbols.setDecimalSeparator('.');
        decimalSymbols.setGroupingSeparator(',');
        // An English locale with a '.' separator keeps decimal commas out of the filter strings.
        // The "#.###" pattern drops trailing zeros, so 1.5f gives "1.5", 2f gives "2" and 1/3
        // gives "0.333". fFormat keeps two decimals for frame rates.
        DecimalFormat dFormat = new DecimalFormat("#.###", decimalSymbols);
        dFormat.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormat timeStartFormat = new DecimalFormat("#.###", decimalSymbols);
        timeStartFormat.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormat timeEndFormat = new DecimalFormat("#.###", decimalSymbols);
        timeEndFormat.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormat fFormat = new DecimalFormat("#.##", decimalSymbols);
        fFormat.setRoundingMode(RoundingMode.HALF_UP);

        // Decides whether audio trims, speed and sound mixing are emitted, whether concat has an
        // audio stream, and whether an audio track is mapped.
        boolean hasAudioChannel = hasAudioChannel(inputPath);

		// Both counters rise once per section, so after the loop they equal the number of
		// sections.
		int nSections = 0;
		int index = 0;

        // Run through all video sections and add trim, slowdown etc. filters
		String complexFilterEffectString = "";
		// Output labels of all sections, used as the concat inputs
		String complexFilterToBeReferenced = "";

        // Helps with tracks-management and assigning labels for the filters
        int currentVTrackNr = 0;
        // Each section raises both counters before its first label, and every transforming filter
        // raises them again to write a fresh label. Because of this, labels from different
        // sections never collide, and the current value always names the newest stream.
        int currentATrackNr = 0;

		//setpts (videoTrack) / atempo(AudioTrack)
		while(index < finalEditableVideo.size()){
			// Sections are processed in timeline order, which is also their order in the final
			// concat.
			VideoSection vs = finalEditableVideo.get(index);

            currentVTrackNr++;
            currentATrackNr++;

            // Every chain ends with a label, so from the second section on a ';' separates it from
            // the previous chain.
            if (complexFilterEffectString.endsWith("]")){
                complexFilterEffectString+= ";";
            }

            // This is the section's playback length in ms after the speed change. For example,
            // 2000 to 4000 ms at speed 0.5 gives 2000 * 2 = 4000 ms.
            float currentSectionDuration = (vs.TimeEnd - vs.TimeStart) * (1 / vs.speedFactor);

            // Converts the trim bounds from ms to seconds relative to the seek point. setpts then
            // restarts the timestamps at zero, so each section is timed on its own.
            complexFilterEffectString+= "[0:v]trim=" + timeStartFormat.format((float)(vs.TimeStart - skippedTimeMS)/1000) + ":" + timeEndFormat.format((float)(vs.TimeEnd - skippedTimeMS)/1000) + ",setpts=PTS-STARTPTS[v" + currentVTrackNr + "]";
			if (hasAudioChannel) {
                complexFilterEffectString+= ";[0:a]atrim=" + timeStartFormat.format((float)(vs.TimeStart - skippedTimeMS)/1000) + ":" + timeEndFormat.format((float)(vs.TimeEnd - skippedTimeMS)/1000) + ",asetpts=PTS-STARTPTS[a" + currentATrackNr + "]";
			}

			// Covers speed-ups (factor > 1) as well as slow motion. The sound mixing below applies
			// only to factors below 1.
			if(vs.speedFactor != 1.0f){

                // This is the rate at which source frames appear after the speed change. For
                // example, a 120 fps source at 0.25 shows 30 fps. With a target of 60 that is
                // below target, so interpolation is used when smoothing is on.
                float virtualDisplayedFps = sourceFPS * vs.speedFactor;

                // Use interpolation only if the target playback of this video is above the selected FPS
                if (smoothing != 0 && virtualDisplayedFps < targetFPS) {

                    // Use interpolation
                    float factor = 1 / vs.speedFactor;
                    // Frames are interpolated up to target / speed and then stretched back. For
                    // example, 60 / 0.25 = 240 fps, and setpts=4 spreads them out to 60 fps of
                    // playback.
                    float requiredFPS = targetFPS * factor;
                    Log.d("FFMPEGTool", "Slowmo: Current Fps: " + sourceFPS + " Factor: " + vs.speedFactor + " VirtualFps: " + virtualDisplayedFps + " targetFps: " + targetFPS + " calced Fps: " + fFormat.format(requiredFPS)  + " Double Check (is target?): " + requiredFPS * vs.speedFactor);
                    if (smoothing == 1){
                        complexFilterEffectString += ";[v" + currentVTrackNr + "]minterpolate=fps=" + fFormat.format(requiredFPS) + ":mi_mode=blend,setpts=" + dFormat.format(factor) + "*(PTS-STARTPTS)[v" + ++currentVTrackNr + "]";
                    } else {
                        complexFilterEffectString += ";[v" + currentVTrackNr + "]minterpolate=fps=" + fFormat.format(requiredFPS) + ":mi_mode=mci,setpts=" + dFormat.format(factor) + "*(PTS-STARTPTS)[v" + ++currentVTrackNr + "]";
                    }
                } else {
                    // use simple slowdown
                    complexFilterEffectString += ";[v" + currentVTrackNr + "]setpts=" + dFormat.format((1 / vs.speedFactor)) + "*PTS[v" + ++currentVTrackNr + "]";
                }

				if (hasAudioChannel){
				    // The branches split the factor into a chain of atempo steps whose product
				    // equals the factor, each at least 0.5. For example, 0.3 becomes 0.5 then 0.6,
				    // and 0.2 becomes 0.5, 0.5 then 0.8. The chains cover factors from 0.125
				    // upward.
				    if(vs.speedFactor >= 0.5f){
                        //atempo anything above or equal 0.5f
                        complexFilterEffectString += ";[a" + currentATrackNr + "]atempo=" + dFormat.format(vs.speedFactor);
                    } else if(vs.speedFactor >= 0.25f){
                        //atempo 0.25f - 0.49f
                        complexFilterEffectString += ";[a" + currentATrackNr + "]atempo=" + dFormat.format(0.5f) + ",atempo=" + dFormat.format((0.5f * 4) * vs.speedFactor);
                    } else if(vs.speedFactor >= 0.125f){
                        // atempo 0.125f - 0.24f
                        complexFilterEffectString += ";[a" + currentATrackNr + "]atempo=" + dFormat.format(0.5f) + ",atempo=" + dFormat.format(0.5f) + ",atempo=" + dFormat.format((0.5f * 8) * vs.speedFactor);
                    }

                    // Change quality of the audio
                    complexFilterEffectString += ",lowpass=1024" + ",bass=g=10:f=512:width_type=h:w=512" + "[a" + ++currentATrackNr + "]";
				}

			//mix audio part with sfx, only for slowed sections that are long enough
			if (hasAudioChannel && (mixSoundStart || mixSoundEnd) && vs.speedFactor < 1 && currentSectionDuration >= SFX_START_TIME_LIMIT_FOR_SPLIT) {

                // For Start
                if (mixSoundStart && currentSectionDuration >= SFX_START_TIME_LIMIT_FOR_SPLIT) {
                    // The post-increment reads the current label and writes the next one.
                    // duration=first keeps the mix as long as the section's own audio, so the
                    // sound never lengthens it.
                    complexFilterEffectString+= ";[a" + currentATrackNr++ + "][1:a]amix=inputs=2:duration=first:dropout_transition=1[a" + currentATrackNr + "]";
                }

                // For End
                if (mixSoundEnd && currentSectionDuration >= SFX_END_TIME_LIMIT_FOR_SPLIT){
                    // Silence source for placing the end sfx
                    complexFilterEffectString += ";anullsrc=r=48000:cl=mono[silence" + currentATrackNr + "]";
                    // now use atrim on that silence audio, it ends 1000ms before the section ends
                    complexFilterEffectString += ";[silence" + currentATrackNr + "]atrim=0:" + timeStartFormat.format(((float)currentSectionDuration-1000f) / 1000) + ",asetpts=PTS-STARTPTS[aSilence" + currentATrackNr + "]";
                    //concat the silence klip with the sfx clip
                    complexFilterEffectString+= ";[aSilence" + currentATrackNr + "][2:a]concat=v=0:a=1" + "[aMixed" + currentATrackNr + "]";
                    // Mixes the section audio with the silence-plus-sound track. It reads label N
                    // and, through the post-increment, writes label N+1.
                    complexFilterEffectString+= ";[a" + currentATrackNr + "][aMixed" + currentATrackNr++ + "]amix=inputs=2:duration=first:dropout_transition=1[a" + currentATrackNr + "]";
                }

                // Concat expects each segment's video label followed by its audio label, in
                // segment order.
                complexFilterToBeReferenced+= "[v" + currentVTrackNr + "][a" + currentATrackNr + "]";

			} else {
                //It's slowmo but without sfx
                complexFilterToBeReferenced+= "[v" + currentVTrackNr + "]";
                if(hasAudioChannel){
                    complexFilterToBeReferenced+= "[a" + currentATrackNr + "]";
                }
			}

			nSections++;

			} else { //normal speed
                complexFilterToBeReferenced+= "[v" + currentVTrackNr + "]";
                if(hasAudioChannel){
                    complexFilterToBeReferenced+= "[a" + currentATrackNr + "]";
                }

				nSections++;
			}

			index++;
		}

		// Unlike the early return at the top, this path also reports failure code 100 to the
		// listener, and it leaves the state at Preparing.
		if(index == 0){
            Toast.makeText(context, "Nothing to Export. Use \"Clear\" to reset your clip.", Toast.LENGTH_SHORT).show();

			if(workingWithCopy){
				//Delete working Copy if possible
				File currentWorkingCopy = new File(workingCopyPath);
				if(currentWorkingCopy.exists()){
					currentWorkingCopy.delete();
				}
            }

            listener.OnCommandFailed("100: Nothing to Export. Use \"Clear\" to reset your clip.");
			return;
		}

		//Concat all sections of the video into final tracks
		if (nSections > 1) {
			if (!complexFilterEffectString.endsWith(" ") && !complexFilterEffectString.endsWith(";")) {
                complexFilterEffectString += ";";
			}

			// The pre-increments create fresh labels for the joined video and audio, which every
			// later step reads.
			complexFilterEffectString+= complexFilterToBeReferenced + "concat=n=" + (nSections) + ":v=1:a=" + ((hasAudioChannel)?"1":"0") + "[v" + ++currentVTrackNr + "]";

			if(hasAudioChannel){
				complexFilterEffectString+= "[a" + ++currentATrackNr + "]";
			}
		}

        // Landscape means width strictly greater than height. In this method a square video counts
        // as portrait.
        int[] resolution = getResolution(inputPath);

        boolean landscapeMode = resolution[0] > resolution[1];

        Log.d("FFMPEGTool", "Is Landscape: " + landscapeMode + " " + resolution[0] + ":" + resolution[1]);

        // Lens correction is applied only to landscape sources, and the crop values are fixed
        // fractions of the current size. Odd crop sizes are rounded down to even. For example,
        // 1920x1080 crops 1298x732 at offset 310:177.
        if (lensCorrection && landscapeMode) {
            Log.d("FFMPEGTool", "Resolution X:" + resolution[0] + "Resolution Y" + resolution[1]);
            int cropWidth = Math.round(resolution[0] * 0.676f);
            int cropHeight = Math.round(resolution[1] * 0.6787f);
            int cropX = Math.round(resolution[0] * 0.1615f);
            int cropY = Math.round(resolution[1] * 0.1639f);
            if (cropWidth % 2 != 0) {
                cropWidth--;
            }
            if (cropHeight % 2 != 0) {
                cropHeight--;
            }
            complexFilterEffectString += ";[v" + currentVTrackNr++ + "]lenscorrection=0.5:0.5:0.7:0.7,crop=" + cropWidth + ":" + cropHeight + ":" + cropX + ":" + cropY + "[v" + currentVTrackNr + "]";
            resolution[0] = cropWidth;
            resolution[1] = cropHeight;
        }

		// -1 keeps the size and only forces even dimensions. For example, 1080x1081 becomes
		// 1080x1080, and the scale filter is added only when a side was odd.
		if(targetResolution == -1){
            int resolutionModulo = 0;

            // Sizes have to be even
            if (resolution[0] % 2 != 0) {
                resolution[0]--;
                resolutionModulo++;
            }
            if (resolution[1] % 2 != 0) {
                resolution[1]--;
                resolutionModulo++;
            }

            if (resolutionModulo != 0) {
                complexFilterEffectString += ";[v"+ currentVTrackNr++ + "]scale=" + resolution[0] + ":" + resolution[1] + "[v" + currentVTrackNr + "]";
            }
        } else {
            // Scale the shorter side to the target resolution, keeping the aspect ratio
            if (landscapeMode) {
                // Sets the shorter side to the target and scales the other with truncation, then
                // evens it. For example, 1920x1080 with a target of 720 gives 1280x720; a portrait
                // source gets the mirrored calculation below.
                resolution[0] = (int) ((float) targetResolution / (float) resolution[1] * (float) resolution[0]);
                if (resolution[0] % 2 != 0) {
                    resolution[0]--;
                }
                resolution[1] = targetResolution;
                complexFilterEffectString += ";[v"+ currentVTrackNr++ + "]scale=" + resolution[0] + ":" + resolution[1] + "[v" + currentVTrackNr + "]";

            } else {
                resolution[1] = (int) ((float) targetResolution / (float) resolution[0] * (float) resolution[1]);
                if (resolution[1] % 2 != 0) {
                    resolution[1]--;
                }
                resolution[0] = targetResolution;
                complexFilterEffectString += ";[v"+ currentVTrackNr++ + "]scale=" + resolution[0] + ":" + resolution[1] + "[v" + currentVTrackNr + "]";
            }
		}

		if(addWatermark){

            float waterMarkOverResolution = 0.236f;
			float ratioWidthHeight = 0.3355f;

            // Watermark width is based on the longer side of the output video
            int resWidth = Math.round(resolution[landscapeMode ? 0 : 1] * waterMarkOverResolution * 0.5f);
            int resHeight = Math.round(resWidth * ratioWidthHeight);

            Log.d("FFMPEGTool", "Is Landscape: " + (landscapeMode) + " " + resolution[0] + ":" + resolution[1] + " scaled to " + resWidth + ":" + resHeight);

            if(landscapeMode){
                complexFilterEffectString+= ";[3:v]scale=" + resWidth + ":" + resHeight + "[voverlay]";
                // Places the mark near the bottom-right corner of a centred square of side main_h,
                // inset by 1% of main_h. For a 1280x720 frame with a 151x51 mark, that gives x of
                // about 841.8 and y of about 661.8.
                complexFilterEffectString+= ";[v" + currentVTrackNr++ + "][voverlay]overlay=main_w-overlay_w-((main_w-main_h)/2)-(main_h*0.01):(main_h-overlay_h)-(main_h*0.01)[v" + currentVTrackNr + "]";
            } else {
                complexFilterEffectString+= ";[3:v]scale=" + resWidth + ":" + resHeight + "[voverlay]";
                // This is the portrait mirror: the inset uses main_w, and the mark sits at the
                // bottom of a centred square of side main_w.
                complexFilterEffectString+= ";[v" + currentVTrackNr++ + "][voverlay]overlay=(main_w-overlay_w)-(main_w*0.01):main_h-overlay_h-((main_h-main_w)/2)-(main_w*0.01)[v" + currentVTrackNr + "]";
            }
		}

		if (targetFPS > 0) {
            // The rate-limited stream gets its own fixed label, and that label is mapped instead
            // of the last numbered one.
            complexFilterEffectString+= ";[v" + currentVTrackNr + "]fps=" + targetFPS + "[outvfps]";

			//Limit framerate
			command.add("-filter_complex");
			command.add(complexFilterEffectString);
			command.add("-map");
			command.add("[outvfps]");

		} else {
			command.add("-filter_complex");
			command.add(complexFilterEffectString);

       		command.add("-map");
		    // Without an fps filter, the newest video label is mapped.
		    command.add("[v" + currentVTrackNr + "]");
		}

		if (hasAudioChannel) {
			command.add("-map");
		    // Maps the newest audio label, which is the concat output or the single section's last
		    // audio.
		    command.add("[a" + currentATrackNr + "]");
		}

		command.add(outputPath);

		String cmdVisualCheck = "";
		for(String s : command){
            cmdVisualCheck += s + " ";
		}

		// Joins the arguments with spaces only for logging; ffmpeg receives the array.
		Log.d("FFMPEGTool", "DK Command: " + cmdVisualCheck);
        doFFMPEGCommand(command.toArray(new String[command.size()]));
	}

	/**
	 * Needs context to be set, either by the constructor or by Export. The outcome arrives only
	 * through the handler callbacks; this method does not return it.
	 */
	public void doFFMPEGCommand(final String[] command){

        currentState = State.Working;
        listener.OnCommandProgress(currentState, -1);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is acquired
        // without a timeout, so the finish callback or the catch block must release it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"SmoothActionCamSlowmo:ExportingClipWakeLock");
        wakeLock.acquire();

        try {

            // Stored in the static field so CancelCommands can find and kill this run.
            currentFFtask = ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String output) {
                    Log.d("FFMPEGTool", "DK FFMPEG FAILURE: " + output);
                    // The state returns to Idle before any dialog, and the listener gets code 102.
                    // The dialogs are chosen by substrings of ffmpeg's output, checked in order,
                    // and only the first match is shown. Every branch except the storage one also
                    // records a caught crash that includes the full command line.
                    currentState = State.Idle;
                    listener.OnCommandFailed("102: " + output);

                    String cmdVisualCheck = "";
                    for(String cmd : command){
                        cmdVisualCheck += cmd + " ";
                    }

                    boolean outOfStorage = output.contains("No space left on device");
                    boolean outOfRAM = output.contains("Out of memory");
                    // Covers a missing start sound file and a build that lacks the minterpolate
                    // filter. Both are handled by the non-cancelable dialog whose button calls
                    // ForceRepatch on the activity.
                    boolean wrongFiles = output.contains("sfx_slowmo_start.wav: No such file or directory") || output.contains("No such filter: 'minterpolate'");
                    boolean deviceOrResourceBusy = output.contains("Device or resource busy");

                    if(outOfStorage){
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Not enough space on device!");
                        builder.setMessage("It seems there's not enough free space on your device left to save your video.");
                        builder.setPositiveButton("Okay", null);
                        builder.setCancelable(true);

                        builder.create().show();

                    } else if(outOfRAM){
                        ExceptionHandler.AddCatchedCrash("OUT OF MEMORY\n\r" + "FFMPEG wasn't able to execute this command.\n\r\n\r" + "Command: " + cmdVisualCheck + "\n\r\n\r" + output, context);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Out of Memory");
                        builder.setMessage("It seems your device ran out of memory (RAM) while exporting your video. Please close all other apps and try again.");
                        builder.setPositiveButton("Okay", null);
                        builder.setCancelable(true);

                        builder.create().show();

                    } else if (deviceOrResourceBusy){
                        ExceptionHandler.AddCatchedCrash("Device or resource busy\n\r" + "FFMPEG wasn't able to execute this command.\n\r\n\r" + "Command: " + cmdVisualCheck + "\n\r\n\r" + output, context);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Device or resource busy");
                        builder.setMessage("It seems that your device or the video file is busy.\nIs the file currently opened in a different app?\n\nTry closing all apps that may be running in the background and try again.");
                        builder.setPositiveButton("Okay", null);
                        builder.setCancelable(true);

                        builder.create().show();

                    } else if (wrongFiles){
                        ExceptionHandler.AddCatchedCrash("MISSING FILES!\n\r" + "FFMPEG wasn't able to execute this command.\n\r\n\r" + "Command: " + cmdVisualCheck + "\n\r\n\r" + output, context);

                        AlertDialog.Builder builderFail = new AlertDialog.Builder(context);
                        builderFail.setTitle("Missing files!");
                        builderFail.setMessage("Some needed files are missing on your device.\nPlease click on the \"Fix Problem\"-button. After this you will need to restart the app manually.\n\nIf this issue persists, please contact me: feedback@support.example");
                        builderFail.setPositiveButton("Fix Missing Files", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                context.ForceRepatch();
                            }
                        });
                        builderFail.setCancelable(false);

                        builderFail.create().show();
                    } else if(output.contains("maybe incorrect parameters such as bit_rate, rate, width or height")) {
                        ExceptionHandler.AddCatchedCrash("INCORRECT PARAMETERS\n\r" + "FFMPEG wasn't able to execute this command.\n\r\n\r" + "Command: " + cmdVisualCheck + "\n\r\n\r" + output, context);

                        AlertDialog.Builder builderFail = new AlertDialog.Builder(context);
                        builderFail.setTitle("Oops, there was an issue with your input file...");
                        builderFail.setMessage("Your file does not support changing the output resolution. Please set the resolution to \"original\" in Advanced settings.\n\rYou can also send me your input file to feedback@support.example and I'll will try to fix it in a future update, thanks!");

                        builderFail.setPositiveButton("Alright", null);
                        builderFail.setCancelable(true);

                        builderFail.create().show();

                    } else {
                        ExceptionHandler.AddCatchedCrash("FFMPEG wasn't able to execute this command.\n\r\n\r" + "Command: " + cmdVisualCheck + "\n\r\n\r" + output, context);

                        AlertDialog.Builder builderFail = new AlertDialog.Builder(context);
                        builderFail.setTitle("Oops, something went wrong!");
                        builderFail.setMessage("Your device probably ran out of memory (RAM) and so process was terminated.\n\nHere are some approaches you can try:\n" +
                                "  -close all apps in the background" +
                                "\n  -create a shorter video" +
                                "\n  -use a little less slow motion" +
                                "\n  -try a different smoothing method" +
                                "\nIf this does not help, please report this issue.");

                        builderFail.setPositiveButton("Alright", null);
                        builderFail.setCancelable(true);

                        builderFail.create().show();
                    }
                }

                @Override
                public void onSuccess(String output) {
                    // Finished is kept until the caller calls HandledFinish.
                    currentState = State.Finished;
                    listener.OnCommandSuccess(lastPath);
                }

                @Override
                public void onProgress(String output) {

                    Log.d("DK", "DK FFMPEG Progress: " + output);
                    // Lines without "time=" are ignored. For example, "time=00:01:02.50" gives 10
                    // * (6000 + 200 + 50) = 62500 ms. The parsing assumes hours, minutes and
                    // seconds separated by ':' followed by a '.' fraction counted in hundredths.
                    String[] progressValues = output.split("time=");
                    if(progressValues.length > 1){

                        // time=HH:MM:SS.hh
                        String tempTime = progressValues[1].split(" ")[0];
                        String[] timeStrings = tempTime.split(":");
                        String[] secondStrings = timeStrings[2].split("\\.");

                        int hours = Integer.parseInt(timeStrings[0]);
                        int minutes = Integer.parseInt(timeStrings[1]);
                        int seconds = Integer.parseInt(secondStrings[0]);
                        int hundreths = Integer.parseInt(secondStrings[1]);

                        int timeResultMilliseconds =  (10 * ((hours * 60 * 60 * 100) + (minutes * 60 * 100) + (seconds * 100) + hundreths));
                        listener.OnCommandProgress(currentState, timeResultMilliseconds);
                    }
                }

                @Override
                public void onStart() {}

                @Override
                public void onFinish() {

                    // Runs from the handler's finish callback, where both cleanups happen: the
                    // wake lock is released and the working copy is deleted.
                    if(wakeLock.isHeld()){
                        wakeLock.release();
                        Log.d(TAG, "Wakelog was released!");
                    }

                    if(workingWithCopy){
                        //Delete working Copy if possible
                        File currentWorkingCopy = new File(workingCopyPath);
                        if(currentWorkingCopy.exists()){
                            currentWorkingCopy.delete();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // If execute throws, no handler callback runs, so the wake lock is released here
            // instead, and the state returns to Idle as on any other failure.
            currentState = State.Idle;
            Toast.makeText(context, "Command Failed, already Executing!", Toast.LENGTH_LONG).show();
            if(wakeLock.isHeld()){
                wakeLock.release();
                Log.d(TAG, "Wakelog was released!");
            }

            // Code 101 carries the exception message. The working copy is not deleted on this
            // path.
            listener.OnCommandFailed("101: " + ex.getMessage());
        }
    }

	/**
	 * Creates a "Smooth Action-Cam Slowmo" folder under the public DCIM directory. mkdirs also
	 * returns false when the folder already exists, so the error log does not by itself mean
	 * failure. getCanonicalPath is what can throw the declared IOException.
	 */
	public static String getAlbumStorageDir() throws IOException {

        File rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File directory = new File(rootPath, "Smooth Action-Cam Slowmo");

        if (!directory.mkdirs()) {
            Log.e("FFMPEGTool", "DK: Directory not created");
        }

        return directory.getCanonicalPath();
    }

	public String getLastPath() {
	    return lastPath;
    }

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams.
	 */
	private void copy(File from, File to) throws IOException {

		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}

		in.close();
		out.close();
	}

    /**
     * The codec value is only logged. The result is true whenever metadata can be read, and false
     * only when the retriever throws IllegalStateException.
     */
    public boolean hasAudioChannel(String pathToVideo) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(pathToVideo);
            String audioType = retriever.getMetadata().getString(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
            Log.d("FFMPEGTool", "DK FFMPEG Audio Codec is: " + audioType);
            return true;

        } catch(IllegalStateException ise){
            Log.d("FFMPEGTool", "DK FFMPEG HAS NO AUDIO");
            return false;
        } finally {
            retriever.release();
        }
    }

    // Returns {width, height} as displayed, swapped for rotated videos
    private int[] getResolution(String pathToVideo) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(pathToVideo);

        String rotation;
        // Before API 17 the rotation key is unavailable, so the stored width and height are used
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } else {
            rotation = "";
        }

        String width;
        String height;
        // A rotation of 90, 270 or -90 swaps the sides. For example, a 1920x1080 stream tagged
        // with 90 returns {1080, 1920}.
        if (rotation != null && rotation.length() > 0 && (rotation.equals("90") || rotation.equals("270") || rotation.equals("-90"))) {
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        } else {
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        }
        try {
            retriever.release();
        } catch (IOException ignored) { }

        // Integer.parseInt throws NumberFormatException when a dimension is missing, and the
        // exception propagates to Export.
        return new int[]{Integer.parseInt(width), Integer.parseInt(height)};
    }

    /**
     * Unlike getResolution with Export's comparison, this method treats square videos as landscape
     * (width >= height). A 90, 270 or -90 rotation returns false without checking the size, and
     * any exception is answered with true.
     */
    public static boolean IsLandscape(String pathToVideo) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pathToVideo);

            String rotation = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            }

            if (rotation != null && rotation.length() > 0 && (rotation.equals("90") || rotation.equals("270") || rotation.equals("-90"))) {
                Log.d("LANDSCAPE", "Rotation is: " + rotation);
                retriever.release();
                return false;
            }

            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.release();
            Log.d("LANDSCAPE", "No conclusive rotation judging on size: " + width + ":" + height);
            return Integer.parseInt(width) >= Integer.parseInt(height);

        } catch (Exception e) {
            Log.w("LANDSCAPE", "there was an error retrieving the data, assuming yes so that the app does not crash here");
            return true;
        }
    }
}
