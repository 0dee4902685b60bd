/*
 * Turns an EditableVideo received through the intent into one ffmpeg command line and runs it on a
 * worker thread, showing progress until the result screen opens. onCreate binds the views and may
 * load a banner ad, and onStart builds and launches the export once, guarded by exportStarted. The
 * filter graph is a single string in which each step reads a labelled stream such as [vN] or [aN]
 * and writes a new label, while currentInput and currentAudio hold the newest label numbers.
 * Success opens VideoResultActivity with the output path, and errors show a dialog whose OK button
 * finishes the activity.
 */
package com.fendenia.SmoothActionCamSlowmo

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import ffmpeg.FFmpegTools

import reporting.CrashReporter

import java.io.File
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler
import nl.bravobit.ffmpeg.FFmpeg

import tools.ExportTools

import ads.AdLoader
import ads.AdSettings
import ads.InterstitialAdHolder

import editor.EditableVideo
import media.ExportFeature

class VideoExportActivity : AppCompatActivity() {
	@JvmField var exportTools: ExportTools? = null
	@JvmField var editableVideo: EditableVideo? = null

	// Views required for updating UI
	lateinit var progressBar: ProgressBar
	lateinit var percentText: TextView
	lateinit var timeText: TextView
	lateinit var thumbnail: ImageView

	/**
	 * exportStartTime is taken from elapsedRealtime when building starts. lastTimestamp is the
	 * latest ffmpeg output position in milliseconds and stays -1 until a progress line is parsed.
	 * progressCount counts the parsed progress lines.
	 */
	@JvmField var exportStartTime = 0L
	@JvmField var lastTimestamp = -1L
	@JvmField var progressCount = 0

	/**
	 * exportStarted makes onStart build the command only once per instance. exportDone is set in
	 * onSuccess, and together with returnedToEditor it decides whether onStart leaves at once.
	 */
	@JvmField var exportStarted = false
	@JvmField var exportDone = false
	@JvmField var returnedToEditor = false

	/**
	 * Lives in the companion so the holder is shared across instances. It is assigned outside this
	 * class and is only shown here once the export has been launched.
	 */
	companion object {
        @JvmField var interstitialAd: InterstitialAdHolder? = null
    }

	override fun onBackPressed() {
		// Back is refused between launch and onSuccess. A failed export leaves exportDone false,
		// so the error dialog's OK button, which calls finish, is what closes the screen then.
		if (exportStarted && !exportDone) {
			Toast.makeText(this, "Not possible while exporting.", Toast.LENGTH_SHORT).show()
		} else {
			super.onBackPressed()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_video_exporting)

		// Initialize variables
		val actionBar = supportActionBar!!
		actionBar.title = "Smooth Action-Cam Slowmo"
		actionBar.hide()
		actionBar.setDisplayHomeAsUpEnabled(true)

		// The full-screen spinner runs until onStart hides it, just before the command is built.
		findViewById<ProgressBar>(R.id.fullScreenProgressbar).isIndeterminate = true

		progressBar = findViewById(R.id.exportingProgressbar)
		progressBar.progress = 0

		percentText = findViewById(R.id.exportingProgressPercentage)
		percentText.text = "0%"

		thumbnail = findViewById(R.id.exportingThumbnail)

		timeText = findViewById(R.id.exportingProgressTime)
		// The placeholders use the same mm:ss.SSS layout that the progress handler's clock writes.
		timeText.text = "00:00.000\nfrom\n00:00.000"

		// Get Video Arguments
		editableVideo = intent.getSerializableExtra("EditableVideo") as EditableVideo?

		// Load advertisements unless the branding overlay is part of the export
        if (AdSettings.adsEnabled) {
            // No banner ad is loaded when the export includes the branding overlay.
            if (!editableVideo!!.features.contains(ExportFeature.Branding)) {
                AdLoader(this, findViewById(R.id.exportAd), "YOUR_AD_UNIT_ID")
            }
        }
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onPause() {
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onStart() {
		super.onStart()

		// When the export has finished and the activity starts again, for example on return from
		// the result screen, it leaves at once. It calls super.onBackPressed so that its own back
		// check is skipped.
		if (exportDone && !returnedToEditor) {
			Log.d("ExportActivity", "Nothing to do, calling OnBackPressed to return to Editor")
			super.onBackPressed()
			return
		}

		// Start Exporting clip
		if (!exportStarted) {
			exportStarted = true
			// status moves from 1 to 2 when building starts, to 3 before launch and to 4 on
			// success, and it returns to 1 on failure. listener is this activity, and the catch
			// block calls its showError.
			exportTools = ExportTools()
			val ffmpegTask = FFmpegTools()
			ffmpegTask.targetPath = ""
			ffmpegTask.inputPath = ""
			ffmpegTask.status = 1
			ffmpegTask.initialized = true
			Log.d("FFMPEG", "New FFMPEGTools Instance")
			ffmpegTask.listener = this
			ffmpegTask.context = this
			ffmpegTask.watchdog = ArrayList()
			val videoArguments = ArrayList<String>()
			// The local copy lets the null check smart-cast the property for the rest of the
			// block.
			val editableVideo = editableVideo
			// The labelled run lets each error path return@export and skip the rest of the build
			// while still reaching the ad code below.
			run export@{
				if (editableVideo == null) {
					showError("Invalid Video data.")
				} else {
					val videoEffect = editableVideo.features
					val clips = editableVideo.clips
					val video = editableVideo.videoInfo

					if (clips.size == 0) {
						showError("Invalid Video data.")
					} else {
						ffmpegTask.watchdog.clear()

						ffmpegTask.status = 2
						exportStartTime = SystemClock.elapsedRealtime()
						// onStart runs on the main thread, so both blocks run at once. status is
						// captured as 2, which keeps the bar indeterminate until the first
						// progress line.
						runOnUiThread { findViewById<ProgressBar>(R.id.fullScreenProgressbar).visibility = View.GONE }
						val status = ffmpegTask.status
						runOnUiThread { lastTimestamp = -1L; progressBar.isIndeterminate = status == 2 }

						// Set target framerate to input if not set
						if (editableVideo.targetFps == 0) editableVideo.targetFps = video.fps.toInt()
						// -y lets ffmpeg overwrite the output path.
						videoArguments.add("-y")
						Log.d("FFMPEGTool", "Smoothing Value is: " + editableVideo.smoothing)

						// Get Target Path
						var targetPath: String
						try {
							// getExportDirectory may throw IOException. The extension is .webm
							// with VP9 encoding and .mp4 otherwise, and that choice is repeated
							// for the renamed file below.
							targetPath = "${FFmpegTools.getExportDirectory(this)}/${editableVideo.name}"
							targetPath += if (videoEffect.contains(ExportFeature.VP9VideoEncoding)) {
								".webm"
							} else {
								".mp4"
							}
							ffmpegTask.targetPath = targetPath
						} catch (e: IOException) {
							showError("Getting target directory failed.")
							CrashReporter.getInstance().log("Getting target directory, failed.")
							CrashReporter.getInstance().record(e)
							return@export
						}

						// Pick a new file name if the target file already exists
						if (File(targetPath).exists()) {
							Log.e("FFMPEGTool", "Target file already exists, this might cause errors: $targetPath")
							CrashReporter.getInstance().log("Target file already exists, this might cause errors: $targetPath")
							var newFileName = EditableVideo.createFileName(targetPath)
							newFileName += if (videoEffect.contains(ExportFeature.VP9VideoEncoding)) {
								".webm"
							} else {
								".mp4"
							}
							try {
								targetPath = "${FFmpegTools.getExportDirectory(this)}/$newFileName"

								Log.i("FFMPEGTool", "Automatically Changed Target Path to: $targetPath")
								CrashReporter.getInstance().log("Automatically Changed Target Path to: $targetPath")
								ffmpegTask.targetPath = targetPath
							} catch (e: IOException) {
								showError("Getting target directory failed.")
								CrashReporter.getInstance().log("Getting target directory, failed.")
								CrashReporter.getInstance().record(e)
								return@export
							}
						}
						var videoStartTime: Long = 0
						val firstClipStart = editableVideo.getClip(0).start
						// The input seek uses whole seconds only. For a start of 75,400 ms it
						// writes -ss 00:01:15 and sets videoStartTime to 75,000, so each trim
						// below subtracts that and the first clip starts at 0.4 s.
						if (clips.size > 0 && firstClipStart != 0L) {
							// Populate -ss (time start)
							val hours = TimeUnit.MILLISECONDS.toHours(firstClipStart)
							val minutes = (TimeUnit.MILLISECONDS.toMinutes(firstClipStart)
									- TimeUnit.HOURS.toMinutes(hours))
							val seconds = (TimeUnit.MILLISECONDS.toSeconds(firstClipStart)
									- TimeUnit.HOURS.toSeconds(hours)
									- TimeUnit.MINUTES.toSeconds(minutes))
							val stime = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds)
							videoStartTime = (TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds))
							videoArguments.add("-ss")
							videoArguments.add(stime)
							Log.d("FFMPEGTool", "Video Start was: " + editableVideo.getClip(0).start + " Skipped is: " + videoStartTime)
						}

						// Add input video file to arguments
						videoArguments.add("-i")
						val inputVideoFps = video.fps
						val isLandscape = video.isLandscape

						videoArguments.add(video.path)
						ffmpegTask.inputPath = video.path

						// Add Slo-Mo sfx files to arguments
						val sfxPath = "${applicationInfo.dataDir}/sfx/"
						val sfxSlowmoStart = sfxPath + "sfx_slowmo_start.wav"
						val sfxSlowmoEnd = sfxPath + "sfx_slowmo_end.wav"
						videoArguments.add("-i")
						videoArguments.add(sfxSlowmoStart)
						videoArguments.add("-i")
						videoArguments.add(sfxSlowmoEnd)

						// Add branding overlay input file to arguments
						if (videoEffect.contains(ExportFeature.Branding)) {
							val vfxInputVideoPath = applicationInfo.dataDir + "/vfx/vfx_overlay.png"
							videoArguments.add("-i")
							videoArguments.add(vfxInputVideoPath)
						}

						// Reset Filters
						var filterString = ""
						var concatString = ""
						var segmentCount = 0
						videoArguments.add("-strict")
						videoArguments.add("experimental")

						// Select video codec, bitrate, CRF and threading
						if (videoEffect.contains(ExportFeature.VP9VideoEncoding)) {
							videoArguments.add("-c:v")
							videoArguments.add("libvpx-vp9")
							videoArguments.add("-b:v")
							videoArguments.add("0")
							videoArguments.add("-crf")
							videoArguments.add("31")

							// Configure Realtime multithreading
							videoArguments.add("-deadline")
							videoArguments.add("realtime")
							videoArguments.add("-cpu-used")
							videoArguments.add("8")
							videoArguments.add("-row-mt")
							videoArguments.add("1")
						}
						else {
							// For mp4 only a quality scale is given, and the codec is left to
							// ffmpeg's default for the container.
							videoArguments.add("-q:v")
							videoArguments.add("3")
						}

						// Number formats for the filter values
						val decimalSymbols = DecimalFormatSymbols(Locale.ENGLISH)
						decimalSymbols.decimalSeparator = '.'
						decimalSymbols.groupingSeparator = ','
						val decimalFormat3D = DecimalFormat("#.###", decimalSymbols)
						decimalFormat3D.roundingMode = RoundingMode.HALF_UP
						val decimalFormat2D = DecimalFormat("#.##", decimalSymbols)
						decimalFormat2D.roundingMode = RoundingMode.HALF_UP

						// Start Building Filter Loop
						var exitLoop = false
						var clipsIncluded = 0

						// Loop setup needed for Slowmo Interpolation
						var currentInput = 0
						var currentSegment = 0
						var currentAudio = 0
						while (!exitLoop) {
							if (currentSegment < clips.size) {
								val clip = editableVideo.getClip(currentSegment)
								val trimmedInput = currentInput + 1
								var audioInput = currentAudio + 1

								// Check if previous segment needs a semicolon separation
								if (filterString.endsWith("]")) {
									filterString += ";"
								}

								// Duration of the clip after slowing it down, in milliseconds
								val clipMillis = (1f / clip.speed) * (clip.end - clip.start)
								// trim takes seconds counted from the -ss point. With
								// videoStartTime 75,000 and a clip from 75,400 to 77,400 ms, this
								// writes trim=0.4:2.4.
								filterString += "[0:v]trim=" + decimalFormat3D.format(((clip.start - videoStartTime) / 1000f)) + ":" + decimalFormat3D.format((clip.end - videoStartTime) / 1000f) + ",setpts=PTS-STARTPTS[v" + trimmedInput + "]"

								// Trim Audio to Current Input Segment
								if (video.hasAudio) filterString += ";[0:a]atrim=" + decimalFormat3D.format(((clip.start - videoStartTime) / 1000f)) + ":" + decimalFormat3D.format((clip.end - videoStartTime) / 1000f) + ",asetpts=PTS-STARTPTS[a" + audioInput + "]"
								if (clip.speed != 1.0f) {

									// Slow down based on needed interpolation method
									// Cheap method avoids heavy hardware load by avoiding interpolation
									if (editableVideo.smoothing == 0 || (inputVideoFps * clip.speed) >= editableVideo.targetFps) {
										currentInput += 2
										filterString += ";[v$trimmedInput]setpts=" +
												decimalFormat3D.format(1f / clip.speed) + "*PTS[v" + currentInput + "]"
									} else {
										val slowMoFactor = 1 / clip.speed
										val calcedFps = slowMoFactor * editableVideo.targetFps
										val vFps = inputVideoFps * clip.speed
										Log.d("FFMPEGTool", "Slowmo: Current Fps: " + inputVideoFps + " Factor: " + clip.speed + " VirtualFps: " + vFps + " targetFps: " + editableVideo.targetFps + " calced Fps: " + decimalFormat2D.format(calcedFps.toDouble()) + " Double Check (is target?): " + calcedFps * clip.speed)
										// A smoothing value of 1 selects frame blending, and any
										// other non-zero value selects motion-compensated
										// interpolation.
										val smoothingType = if (editableVideo.smoothing == 1) "blend" else "mci"
										currentInput += 2
										filterString += ";[v$trimmedInput]minterpolate=fps=" +
												decimalFormat2D.format(calcedFps.toDouble()) + ":mi_mode=" + smoothingType + ",setpts=" +
												decimalFormat3D.format(slowMoFactor) + "*(PTS-STARTPTS)" +
												"[v" + currentInput + "]"
									}

									// Slow down audio as well
									if (video.hasAudio) {
										// Each atempo step here is 0.5 or more, and the steps are
										// chained for slower speeds. Speed 0.3 gives atempo=0.5
										// followed by atempo=0.6, which together make 0.3.
										if (clip.speed >= 0.5f) {
											filterString += ";[a" + audioInput + "]atempo=" + decimalFormat3D.format(clip.speed)
										} else if (clip.speed >= 0.25f) {
											filterString += ";[a" + audioInput + "]atempo=0.5,atempo=" + decimalFormat3D.format(clip.speed * 2f)
										} else if (clip.speed >= 0.125f) {
											filterString += ";[a" + audioInput + "]atempo=0.5,atempo=0.5,atempo=" + decimalFormat3D.format(clip.speed * 4f)
										}

										// Modify Slowed Audio track to sound more clean
										audioInput = currentAudio + 2
										filterString += (",lowpass=1024,bass=g=10:f=512:width_type=h:w=512[a" + audioInput + "]")
									}

									// Slowmo sfx start
									if (video.hasAudio &&
										(videoEffect.contains(ExportFeature.SlowmoStartSfx) || videoEffect.contains(ExportFeature.SlowmoEndSfx)) &&
										clip.speed < 0.95f && clipMillis >= 1500f
									) {
										// A start sfx is added only when the slow part begins
										// here: either this is the first clip or the previous clip
										// ran at 0.95 or faster. amix with duration=first keeps
										// the clip's length, and ++audioInput gives the mix a new
										// label.
										if ((currentSegment <= 0 || editableVideo.getClip(currentSegment - 1).speed >= 0.95f) && // Skip adding sfx if this is the first or if previous clip was slowed down too
											videoEffect.contains(ExportFeature.SlowmoStartSfx) && clipMillis >= 1500f) { // Check if need to add start sfx
											filterString += (";[a" + audioInput + "][1:a]amix=inputs=2:duration=first:dropout_transition=1[a" + ++audioInput + "]")
										}

										// Slowmo sfx end
										if ((currentSegment >= clips.size - 1 || editableVideo.getClip(currentSegment + 1).speed >= 0.95f) && // Skip adding sfx if this is the last segment, or if next clip is slowed down aswell
											videoEffect.contains(ExportFeature.SlowmoEndSfx) && clipMillis >= 2500f
										) { // Check if need to add end sfx
											// Mono silence at 48 kHz is trimmed to clipMillis
											// minus 1,000 ms, and the end sound is joined after
											// it, so the sound starts one second before the clip
											// ends. An 8,000 ms clip gets 7 s of silence. The
											// post-increment reads the old label and then names
											// the mixed output with the new one.
											filterString += ";anullsrc=r=48000:cl=mono[silence$audioInput]"
											filterString += ";[silence$audioInput]atrim=0:" +
													decimalFormat3D.format((clipMillis - 1000f) / 1000f) + ",asetpts=PTS-STARTPTS[aSilence" + audioInput + "]"
											filterString += (";[aSilence" + audioInput + "][2:a]concat=v=0:a=1[aMixed" + audioInput + "]"
													+ ";[a" + audioInput + "][aMixed" + audioInput++ + "]amix=inputs=2:duration=first:dropout_transition=1[a" + audioInput + "]")
										}
										// This appends the clip's final video and audio labels as
										// one pair, in the order concat expects.
										concatString += ("[v" + currentInput + "][a" + audioInput + "]")
									} else {
										concatString += "[v$currentInput]"
										if (video.hasAudio) {
											concatString += "[a$audioInput]"
										}
									}
									// currentAudio moves to the clip's last label so that the next
									// clip's labels follow it.
									currentAudio = audioInput
									currentSegment++
									segmentCount++
									clipsIncluded++
								} else {
									// Regular Clip, No Slo-Mo wanted, clip can be exported "as is"
									concatString += "[v" + trimmedInput + "]"
									if (video.hasAudio) {
										concatString += "[a$audioInput]"
									}
									currentAudio = audioInput
									currentInput = trimmedInput
									currentSegment++
									segmentCount++
									clipsIncluded++
								}
							} else {
								exitLoop = true
							}
						}

						if (clipsIncluded == 0) {
							Toast.makeText(this, "Nothing to Export. Use \"Clear\" to reset your clip.", Toast.LENGTH_SHORT).show()
							showError("100: Nothing to Export. Use \"Clear\" to reset your clip.")
							return@export
						}
						// Two clips, the first slowed, give
						// [v2][a2][v3][a3]concat=n=2:v=1:a=1[v4][a4]. With one segment there is no
						// concat, and its last labels are mapped directly.
						if (segmentCount > 1) { //If more than 1 segment, we concat them
							if (!filterString.endsWith(" ") && !filterString.endsWith(";")) {
								filterString += ";"
							}
							filterString += concatString
							filterString += "concat=n=$segmentCount:v=1:a=" + if (video.hasAudio) "1" else "0"
							filterString += "[v" + ++currentInput + "]"
							if (video.hasAudio) filterString += "[a" + ++currentAudio + "]"
						}
						val resolution = video.resolution

						Log.d("FFMPEGTool", "Is Landscape: $isLandscape ${resolution[0]}:${resolution[1]}")
						// The fisheye correction applies only to landscape video. It crops by
						// fixed fractions of the frame and rounds odd sizes down. For 1920x1080 it
						// crops 1298x732 at offset 310,177, and the resolution array is updated so
						// that later steps use the cropped size.
						if (videoEffect.contains(ExportFeature.FishEyeEffect)) {
							if (isLandscape) {
								Log.d("FFMPEGTool", "Resolution X:" + resolution[0] + "Resolution Y" + resolution[1])
								var newWidth = (resolution[0] * 0.676f).roundToInt()
								var newHeight = (resolution[1] * 0.6787f).roundToInt()
								val newX = (resolution[0] * 0.1615f).roundToInt()
								val newY = (resolution[1] * 0.1639f).roundToInt()
								if (newWidth % 2 != 0) newWidth--
								if (newHeight % 2 != 0) newHeight--
								filterString += (";[v" + currentInput + "]lenscorrection=0.5:0.5:0.7:0.7,crop=" + newWidth + ":" + newHeight + ":" + newX + ":" + newY + "[v" + ++currentInput + "]")
								resolution[0] = newWidth
								resolution[1] = newHeight
							}
						}

						// Scale down to the maximum resolution, keep dimensions even
						if (editableVideo.maxResolution != -1) {
							if (isLandscape) {
								if (resolution[1] > editableVideo.maxResolution) {
									var newWidth = (editableVideo.maxResolution.toFloat() / resolution[1] * resolution[0]).toInt()
									resolution[0] = newWidth
									if (newWidth % 2 != 0) {
										newWidth -= 1
										resolution[0] = newWidth
									}
									resolution[1] = editableVideo.maxResolution
									filterString += ";[v" + currentInput + "]scale=" + resolution[0] + ":" + resolution[1] + "[v" + ++currentInput + "]"
								}
							}
							else {
								if (resolution[0] > editableVideo.maxResolution) {
									var newHeight = (editableVideo.maxResolution.toFloat() / resolution[0] * resolution[1]).toInt()
									resolution[1] = newHeight
									if (newHeight % 2 != 0) {
										newHeight -= 1
										resolution[1] = newHeight
									}
									resolution[0] = editableVideo.maxResolution
									filterString += ";[v" + currentInput + "]scale=" + resolution[0] + ":" + resolution[1] + "[v" + ++currentInput + "]"
								}
							}
						} else {
							var scale = false
							if (resolution[0] % 2 != 0) {
								resolution[0] -= 1
								scale = true
							}
							if (resolution[1] % 2 != 0) {
								resolution[1] -= 1
								scale = true

							}
							if (scale) filterString += ";[v" + currentInput + "]scale=" + resolution[0] + ":" + resolution[1] + "[v" + ++currentInput + "]"
						}

						// The logo is sized from the frame's long side in landscape or its height
						// in portrait. A width of 1920 gives 227x76. In landscape the overlay sits
						// near the bottom right, inset by half the difference between width and
						// height.
						if (videoEffect.contains(ExportFeature.Branding)) {
							val logoWidth = ((if (isLandscape) resolution[0] else resolution[1]) * 0.236f * 0.5f).roundToInt()
							val logoHeight = (logoWidth * 0.3355f).roundToInt()
							Log.d("FFMPEGTool", "Is Landscape: $isLandscape ${resolution[0]}:${resolution[1]}" + " scaled to $logoWidth:$logoHeight")
							if (isLandscape) {

								filterString += ";[3:v]scale=" + logoWidth + ":" + logoHeight + "[voverlay];[v" + currentInput + "][voverlay]overlay=main_w-overlay_w" + "-((main_w-main_h)/2)-(main_h*0.01):" + "(main_h-overlay_h)-(main_h*0.01)[v" + ++currentInput + "]"
							} else {
								filterString += ";[3:v]scale=" + logoWidth + ":" + logoHeight + "[voverlay];[v" + currentInput + "][voverlay]overlay=(main_w-overlay_w)" + "-(main_w*0.01):main_h-overlay_h-((main_h-main_w)/2)-(main_w*0.06)[v" + ++currentInput + "]"
							}
						}

						// Set FPS at the end
						if (editableVideo.targetFps > 0) {
							filterString += ";[v$currentInput]fps=${editableVideo.targetFps}[outvfps]"
							videoArguments.add("-filter_complex")
							videoArguments.add(filterString)
							videoArguments.add("-map")
							videoArguments.add("[outvfps]")
						}
						else {
							videoArguments.add("-filter_complex")
							videoArguments.add(filterString)
							videoArguments.add("-map")
							videoArguments.add("[v$currentInput]")
						}

						// Tell ffmpeg to map audio last, these should be the last inputs.
						if (video.hasAudio) {
							videoArguments.add("-map")
							videoArguments.add("[a$currentAudio]")
						}

						videoArguments.add(targetPath) // Output file path

						// Log the finished command
						var ffmpegCommand = ""
						for (arg in videoArguments) {
							ffmpegCommand += "$arg "
						}
						Log.d("FFMPEGTool", "Command: $ffmpegCommand")
						CrashReporter.getInstance().setKey("last_ffmpeg_command", ffmpegCommand)

						val args = videoArguments.toTypedArray()

						ffmpegTask.status = 3
						val powerManager = getSystemService(POWER_SERVICE) as PowerManager
						// A partial wake lock keeps the CPU running while the screen is off. It is
						// released in onFinish or in the catch block below.
						val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmoothActionCamSlowmo:ExportingClipWakeLock")
						ffmpegTask.wakeLock = wakeLock
						wakeLock.acquire()
						val exportId = UUID.randomUUID().toString()
						try {
							if (ffmpegTask.executor == null) ffmpegTask.executor = Executors.newCachedThreadPool()
							// Cancel any running FFmpeg execution
							FFmpeg.getInstance(this).killRunningProcesses(FFmpegTools.task)

							// Run the command on a worker thread and wait until it has started
							val executor = ffmpegTask.executor
							val context = ffmpegTask.context
							// Progress, the end and the wake lock's release, as in FFMPEGTool's handler
							val callback = object : ExecuteBinaryResponseHandler() {
								// totalMillis is at least 1 so that the percentage never divides
								// by zero. The clock writes minutes without wrapping at 60, so
								// 75,400 ms shows as 01:15.400.
								val totalMillis = maxOf(clips.sumOf { it.durationMillis }, 1L)
								fun clock(millis: Long) = String.format(Locale.ENGLISH, "%02d:%02d.%03d", millis / 60000, millis / 1000 % 60, millis % 1000)

								// ffmpeg's progress lines tell the output time written so far: time=HH:MM:SS.hh
								override fun onProgress(message: String) {
									ffmpegTask.watchdog.add(message)
									// Every line is kept in watchdog, but only lines with a time=
									// field update the UI. time=00:01:02.50 gives 62,500 ms, and
									// the percentage is clamped to the range 0 to 100.
									val (hours, minutes, seconds) = Regex("time=(\\d+):(\\d+):([\\d.]+)").find(message)?.destructured ?: return
									lastTimestamp = (hours.toLong() * 3600 + minutes.toLong() * 60) * 1000 + (seconds.toDouble() * 1000).toLong()
									progressCount++
									val percent = (lastTimestamp * 100 / totalMillis).toInt().coerceIn(0, 100)
									progressBar.isIndeterminate = false
									progressBar.progress = percent
									percentText.text = "$percent%"
									timeText.text = "${clock(lastTimestamp)}\nfrom\n${clock(totalMillis)}"
								}

								// exportDone lets onStart send the user back when the result
								// screen returns here.
								override fun onSuccess(message: String) {
									ffmpegTask.status = 4
									exportDone = true
									startActivity(Intent(this@VideoExportActivity, VideoResultActivity::class.java).putExtra("exportedVideo", ffmpegTask.targetPath))
								}

								override fun onFailure(message: String) {
									ffmpegTask.status = 1
									CrashReporter.getInstance().log(message)
									// The dialog shows the last ffmpeg output line when there is
									// one, and otherwise the failure message.
									showError("102: " + (ffmpegTask.watchdog.lastOrNull() ?: message))
								}

								override fun onFinish() {
									if (ffmpegTask.wakeLock!!.isHeld) ffmpegTask.wakeLock!!.release()
									Log.d("FFMPEG", "Export $exportId finished, wake lock released")
								}
							}
							// The caller and the worker both wait at the two-party barrier, so
							// onStart continues only after the worker thread is running. The
							// worker stores the returned task in FFmpegTools.task so that a later
							// export can kill it.
							val barrier = CyclicBarrier(2)
							executor!!.execute { barrier.await(); FFmpegTools.task = FFmpeg.getInstance(context).execute(args, callback) }
							barrier.await()
						} catch (e: Exception) {
							// A launch error releases the wake lock, deletes any partial output
							// file and shows error 101.
							Toast.makeText(ffmpegTask.context, "Command Failed!", Toast.LENGTH_LONG).show()
							if (ffmpegTask.wakeLock!!.isHeld) {
								ffmpegTask.wakeLock!!.release()
								Log.d("FFMPEG", "Wakelog was released!")
							}
							val finalFile = File(ffmpegTask.targetPath)
							if (finalFile.exists()) finalFile.delete()
							ffmpegTask.listener!!.showError("101: " + e.message)
							CrashReporter.getInstance().record(e)
						}
					}
				}
			}

			// After starting export show interstitial advertisement
            if (AdSettings.adsEnabled && !editableVideo!!.features.contains(ExportFeature.Branding)) {
                interstitialAd?.let {
                    if (it.isReady()) {
                        try {
                            if (it.isReady()) {
                                it.ad.showAd()
                            }
                        } catch (e: Exception) {
                            Log.e("AppLovinInterstitialAd", "Exception caught during show: " + e.message)
                            e.printStackTrace()
                            CrashReporter.getInstance().record(e)
                        }
                    }
                }
            }
		}
	}

	override fun onStop() {
		super.onStop()
	}

	/**
	 * The dialog is posted with runOnUiThread so that callbacks from the worker can use it. It
	 * cannot be cancelled, and its OK button finishes the activity.
	 */
	fun showError(error: String?) {
		runOnUiThread { AlertDialog.Builder(this).setMessage(error).setCancelable(false).setPositiveButton("OK") { _, _ -> finish() }.show() }
	}
}
