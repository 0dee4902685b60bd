/*
 * Plays an edited video through LibVLC as a sequence of sections, each at its own rate, and keeps
 * a seek bar in preview time rather than file time. The constructor builds the LibVLC instance and
 * player, attaches the surface and loads two sound effects. PrepareFile parses the media and reads
 * its frame rate, and PlayFile hands the media to the player and starts at section 0. Each
 * TimeChanged event runs OnPositionChanged, which advances previewPosition, plays effects and
 * moves to the next section at a section's end, while SeekTo maps a preview position back to file
 * time. setPreviewInformation must supply the sections before PlayFile or SeekTo, and
 * DestroyInstance releases every player.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fendenia.SmoothActionCamSlowmo.R;
import com.fendenia.SmoothActionCamSlowmo.VideoEditorProfActivity;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VLCVideoPlayer implements VideoPlayerInterface, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener
{

	/**
	 * Receives play-button and section UI updates and buffering notices, and is asked whether the
	 * user is dragging the seek bar.
	 */
	private VideoEditorProfActivity activity;

	private SeekBar seekBar;

	private SurfaceView surface;
	private SurfaceHolder surfaceHolder;
    private MediaPlayer mMediaPlayer;
    /**
     * These six values hold the layout last reported to onNewVideoLayout; they stay zero until
     * then, and updateVideoSurfaces treats a zero width or height as an unknown size.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;
    private LibVLC mLibVLC;
    private Media mMedia;
    
    private String currentFile;
    
    
    private Thread thread;
    private boolean preview = false;
    private boolean trimmed = false;
    /**
     * Length of the parsed media in file milliseconds; it becomes the seek bar maximum and the
     * fallback of getDuration when no sections are set.
     */
    private long duration = 0;

	// TODO read Resolution and FPS from lib and set to variable
	private int videoWidth = 1920;
	private int videoHeight = 1080;

	/**
	 * Set by PrepareFile through getFPS, so it is 30 when the file gives no readable frame rate.
	 */
	private float FPS;

	/**
	 * File time in milliseconds, as read from the player; previewPosition is in preview time,
	 * where a slowed section lasts longer.
	 */
	private long currentFilePosition = 0;
	private int currentIndex = 0;

    private VideoSection currentSection;

    private long previewPosition = 0;
    /**
     * File time seen on the previous tick; the next tick measures elapsed file time from it.
     */
    private long lastTimestamp = 0;

    private boolean playSlowmoStartSFX = true;
    private boolean playSlowmoEndSFX = true;

	private boolean initialized = false;
	
	private boolean shouldBePlaying = false;

    private android.media.MediaPlayer sfxSlowmoStartPlayer;
    private android.media.MediaPlayer sfxSlowmoEndPlayer;

    private EditableVideo video;

    private long firstRecognitionOfWrongState = -1;

    private long reactionTreshold = 350;


    /**
     * Keeps the end effect to one attempt per section; StartNextSection clears it.
     */
    private boolean slowmoStopSFXWasPlayed = false;


    /**
     * Runs on every TimeChanged event. At speedFactor 0.5, a file advance of 100 ms gives a delta
     * of 100 * (1/0.5) = 200 ms, so a slowed section fills twice its file length on the seek bar.
     */
    private void OnPositionChanged()  {
        currentFilePosition = mMediaPlayer.getTime();

        // Advance the preview position by the file time scaled with the playback rate
        long deltaTime = (long)((currentFilePosition - lastTimestamp) * (1/mMediaPlayer.getRate()));
		previewPosition += deltaTime;

		// A pending rewind takes precedence over the section-end check, so the jump asked for by
		// Rewind is carried out on the first tick after it.
		if(rewindTrigger) {
            rewindNow();
            rewindTrigger = false;
        } else if(currentFilePosition >= currentSection.TimeEnd) {
			StartNextSection();
        } else if (playSlowmoEndSFX) {
            // Play the slowmo end SFX half a second before the slowmo section ends
            if (currentSection.speedFactor < 1 && !slowmoStopSFXWasPlayed)
            {
                // For a section ending at 8000 ms the effect becomes due at 7500 ms or later.
                if (currentFilePosition >= (currentSection.TimeEnd - 500)) {
                    // If either effect is still sounding, nothing starts, but the flag below is
                    // still set, so the end effect is not tried again in this section.
                    if (!sfxSlowmoEndPlayer.isPlaying() && !sfxSlowmoStartPlayer.isPlaying()) {
                        sfxSlowmoEndPlayer.start();
					}
                    slowmoStopSFXWasPlayed = true;
                }
            }
        }

		// While the user drags the seek bar, the tick leaves the thumb alone so it does not jump
		// under the finger.
		if(!activity.isVideoSeekBarBusy())
			seekBar.setProgress((int) previewPosition);

		// Must follow the delta computation above; otherwise the next delta would be measured from
		// the wrong point.
		lastTimestamp = currentFilePosition;
		
        // Rewind starts the player so that a time event arrives to apply the rewind; when playback
        // is not wanted, the player is paused again here.
        if (!shouldBePlaying) {
            mMediaPlayer.pause();
        }
    }


    @Override
    public void requestSeekbarUpdate() {
        seekBar.setProgress((int) previewPosition);
    }

	@Override
	public void setSFXSettings(boolean playSlowmoStartSFX, boolean playSlowmoEndSFX)
	{
		this.playSlowmoStartSFX = playSlowmoStartSFX;
        this.playSlowmoEndSFX = playSlowmoEndSFX;
	}
	
	
	/**
	 * Called at a section's end from the tick and from the EndReached event. The index wraps: with
	 * 3 sections, after index 2 comes (2+1)%3 = 0, so the preview loops.
	 */
	private void StartNextSection() {
        int index = (video.indexOf(currentSection)+1)%video.size();
        Log.d("DK", "Staring Next Section " + index);

        // When the section runs to within 5 ms of the file's length, ForcePlay stops and restarts
        // the player before the seek, and marks playback as wanted.
        if(currentSection.TimeEnd >= mMediaPlayer.getLength() - 5) {
            ForcePlay();
        }
        
        ChangeSection(index);

        // The new section's start and rate are applied while paused, then playback resumes from
        // there.
        mMediaPlayer.pause();
        mMediaPlayer.setTime(currentSection.TimeStart);
        mMediaPlayer.setRate(currentSection.speedFactor);

        // A section from 2000 to 4000 ms at speedFactor 0.25 lasts 2000 * 4 = 8000 ms in preview
        // and gets the start effect; 600 ms at 0.5 gives 1200 ms and gets none.
        float sectionPreviewDuration = (currentSection.TimeEnd - currentSection.TimeStart)*(1/currentSection.speedFactor);

        if (playSlowmoStartSFX) {
            if (currentSection.speedFactor < 1) {
                if (sectionPreviewDuration > 1500) {
                    // Play the slowmo start SFX for slowmo sections longer than 1.5 s
                    if (!sfxSlowmoStartPlayer.isPlaying()) {
                        sfxSlowmoStartPlayer.start();
                    }
                }
            }
        }

        mMediaPlayer.play();

        currentFilePosition = currentSection.TimeStart;
        
        // Only on the wrap to section 0 is preview time reset and lastTimestamp re-read; for other
        // sections lastTimestamp keeps the previous tick's file time.
        if(index == 0) {
            previewPosition = 0;
            lastTimestamp = mMediaPlayer.getTime();
        }

        slowmoStopSFXWasPlayed = false;

        currentIndex = index;
    }

    /**
     * Set by Rewind and cleared by the next OnPositionChanged after rewindNow runs.
     */
    private boolean rewindTrigger = false;

    private void rewindNow() {
        // Clamps the requested index into range: with 3 sections, 7 becomes 2 and -1 becomes 0.
        // Unlike StartNextSection, no sound effect plays and play is not called.
        int index = currentIndex < video.size() ? currentIndex : video.size() - 1;
        index = index >= 0 ? index : 0;
        Log.d("DK", "Staring Next Section " + index);


        if(currentSection.TimeEnd >= mMediaPlayer.getLength() - 5) {
            ForcePlay();
        }

        ChangeSection(index);

        mMediaPlayer.pause();
        mMediaPlayer.setTime(currentSection.TimeStart);
        mMediaPlayer.setRate(currentSection.speedFactor);

        currentFilePosition = currentSection.TimeStart;

        if(index == 0) {
            previewPosition = 0;
            lastTimestamp = mMediaPlayer.getTime();
        }

        currentIndex = index;
    }

    @Override
    public void Rewind(int index) {
        currentIndex = index;
        mMediaPlayer.play();
        rewindTrigger = true;
    }

    private void setActivity(VideoEditorProfActivity activity) {
		this.activity = activity;
	}

    /**
     * The list entries are passed to LibVLC as command-line options.
     */
    public VLCVideoPlayer(VideoEditorProfActivity activity, SurfaceView surfaceView, SeekBar seekBar) {
        final ArrayList<String> args = new ArrayList<>();
        args.add("--swscale-mode=0");
        args.add("-vvv");

        mLibVLC = new LibVLC(activity, args);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        // Player events go to mMediaPlayerListener, whose TimeChanged case drives the preview
        // ticks.
        mMediaPlayer.setEventListener(mMediaPlayerListener);
		
		// Comes after the player is built because SetSurface attaches views through mMediaPlayer.
		this.initForActivity(activity, surfaceView, seekBar);

        // Sound effects come from raw resources and do not loop, so each start plays them once.
        sfxSlowmoStartPlayer = android.media.MediaPlayer.create(activity, R.raw.sfx_slowmo_start);
        sfxSlowmoStartPlayer.setLooping(false);

        sfxSlowmoEndPlayer = android.media.MediaPlayer.create(activity, R.raw.sfx_slowmo_end);
        sfxSlowmoEndPlayer.setLooping(false);
	}

    @Override
    public void initForActivity(VideoEditorProfActivity activity, SurfaceView surfaceView, SeekBar seekBar) {
		this.seekBar = seekBar;

		SetSurface(surfaceView);
		
		setActivity(activity);
	}

	/**
	 * Detaching first lets a new surface replace an earlier one; attachViews with this registers
	 * onNewVideoLayout, and addCallback registers the surface created and destroyed callbacks.
	 */
	private void SetSurface(SurfaceView surface) {

		this.surface = surface;
        surfaceHolder = surface.getHolder();
		try {
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);
			surfaceHolder.setKeepScreenOn(true);

            //Configure the Video Output surface - MediaPlayer will use it to draw the video
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();

            vlcVout.detachViews();
            if(!vlcVout.areViewsAttached()) {
                vlcVout.setVideoView(surface);
                vlcVout.attachViews(this);
            }

            mMediaPlayer.getVLCVout().addCallback(this);
		} catch(Exception e) {
            e.printStackTrace();
			ExceptionHandler.AddCatchedCrash(e, activity);
		}
	}

    @Override
    public void setPreviewInformation(EditableVideo video, long previewPosition) {
        this.video = video;
        SeekTo(previewPosition);
    }

	@Override
	public void setPreviewInformation(EditableVideo video) {
        this.video = video;
		SeekTo(previewPosition);
	}

    @Override
	public void PrepareFile(String filename) throws IllegalArgumentException{
		try {
		    currentFile = filename;

            FPS = getFPS(currentFile);

            mMedia = new Media(mLibVLC, currentFile);
            mMedia.setHWDecoderEnabled(true, true);
            mMedia.parse();

            duration = mMedia.getDuration();
            seekBar.setMax((int)duration);

		} catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e);
		}
	}

    /**
     * Reads the frame rate with FFmpeg metadata: "29.97" gives 29.97f, while a missing or
     * unparsable value gives the default 30.
     */
    public static float getFPS(String filename) throws IllegalArgumentException{
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        retriever.setDataSource(filename);

        String fpsString = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE);
        retriever.release();
        Log.d("DK", "##Extracted FrameRate String: '" + fpsString + "'");

        double fps = 30;


        if(fpsString != null) {
            try {
                fps = Double.parseDouble(fpsString);
            } catch (NumberFormatException nfe) {
                // Fallback
            }
        }

        Log.d("DK", "##FPS## " + fps);
        return (float)fps;
    }
	
	@Override
	public void PlayFile() {
        mMediaPlayer.setMedia(mMedia);
        mMedia.release();

        shouldBePlaying = true;
        initialized = true;
        previewPosition = 0;
		
		ChangeSection(0);
        mMediaPlayer.setRate(currentSection.speedFactor);
        mMediaPlayer.play();
		lastTimestamp = mMediaPlayer.getTime();

		activity.UpdatePlayButtonState(true);
	}
	
	@Override
	public void Pause() {
		// Clearing shouldBePlaying also makes any later tick pause the player again.
		mMediaPlayer.pause();
        shouldBePlaying = false;
	}
	
	/**
	 * Stop followed by play restarts the loaded media; playback is marked as wanted and the play
	 * button updated.
	 */
	private void ForcePlay() {
        mMediaPlayer.stop();
        mMediaPlayer.play();
        shouldBePlaying = true;

        activity.UpdatePlayButtonState(true);
    }
	
	@Override
	public void Play() {
        mMediaPlayer.play();

        shouldBePlaying = true;

		// Re-reading the time keeps the next delta from including a jump made while paused.
		lastTimestamp = mMediaPlayer.getTime();

		activity.UpdatePlayButtonState(true);
	}
	
	@Override
	public boolean IsPlaying() {
        return mMediaPlayer.isPlaying();
	}
	
	@Override
	public long GetFileTime() {
        return mMediaPlayer.getTime();
	}

	@Override
	public void SeekTo(long previewPosition) {
        this.previewPosition = previewPosition;


        // Defines the FILE Position to seek to (so you can always use getTime() to complete seekBar)
		if(mMediaPlayer.isSeekable()) {
            long timeToSeekTo = VideoEditor.FromPreviewToWholeClip(video, previewPosition);
			
			Log.d("DK", "SEEKTO, " + this.previewPosition + " is " + timeToSeekTo);
			
			ChangeSection(VideoEditor.GetVideoSectionForFileTime(video, timeToSeekTo));
			
			if(mMediaPlayer.getRate() != currentSection.speedFactor) {
                mMediaPlayer.setRate(currentSection.speedFactor);
			}

			
			mMediaPlayer.setTime(timeToSeekTo);
			
			currentFilePosition = mMediaPlayer.getTime();
			lastTimestamp = currentFilePosition;
			
			Log.d("DKV", "read file time:" + currentFilePosition + " written file time: " + timeToSeekTo);
			
			// The preview position is recomputed from the time read back, so the seek bar follows
			// where the player reports it landed.
			this.previewPosition = VideoEditor.FromWholeClipToPreviewPosition(video, currentFilePosition);
		}
	}
	
	@Override
	public long getDuration() {
        if(video != null && video.size() > 0) {
			return VideoEditor.ExpectedVideoLengthMillis(video);
		} else {
			return duration;
		}
	}
	
	
	/**
	 * Nulling the fields at the end makes a second call return at the null check; callbacks and
	 * views are detached before the player, and the player is released before LibVLC.
	 */
	private void releasePlayer() {
        Log.d("androidstatus", "releasePlayer");

        if (mLibVLC == null)
            return;

        shouldBePlaying = false;

        mMediaPlayer.stop();


        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();

        mMediaPlayer.release();
        mLibVLC.release();
        mMediaPlayer = null;
        mLibVLC = null;
	}

	@Override
	public void DestroyInstance() {
		// The sound players and the player come from the constructor, so they are released
		// whether or not PlayFile has run.
		sfxSlowmoStartPlayer.release();
		sfxSlowmoEndPlayer.release();

		if(thread != null) {
			thread.interrupt();
		}
		
		releasePlayer();
	}

	
	private void setCurrentPlaybackSpeed(float speed) {
        mMediaPlayer.setRate(speed);
	}

	/**
	 * Returns the end of the section holding the file time, ignoring its last 10 ms, or the
	 * preview start when that section is the last one. With sections [0,1000) and [1000,3000): 500
	 * gives 1000, 2000 gives the preview start, 995 is returned unchanged.
	 */
	private long handleTrimmedPlayingMode(long currentFileLocation) {

		for(int i = 0; i < video.size(); i++) {
			if(video.get(i).TimeStart <= currentFileLocation && (video.get(i).TimeEnd - 10) > currentFileLocation) {
				if(video.size() > i+1) {
					Log.d("DK", "Skipping from " + currentFileLocation + " to " + video.get(i).TimeEnd + " because of Trimmed section. End: " + mMediaPlayer.getLength());
					return video.get(i).TimeEnd;
				} else {
					long loopStartPos = VideoEditor.GetPreviewStart(video);
					Log.d("DK", "LOOPING  to " + loopStartPos + " because we reached the end  early");
					return loopStartPos;
				}
			}
		}

		return currentFileLocation;
	}
	

	/**
	 * Uses the rate of the first section containing the file time, or 1 when none does, and sets
	 * it only if it differs from the current rate.
	 */
	private void handlePreviewPlayingMode(long currentFileLocation) {
		float newSpeed = 1;

		for(int i = 0; i < video.size(); i++) {
			if(video.get(i).TimeStart <= currentFileLocation && video.get(i).TimeEnd > currentFileLocation)
			{
				newSpeed = video.get(i).speedFactor;
				break;
			}
		}


		if(mMediaPlayer.getRate() != newSpeed) {
			setCurrentPlaybackSpeed(newSpeed);
		}
	}

    @Override
	public void setPreview(boolean preview) {
		this.preview = preview;

        if(!this.preview) {
            mMediaPlayer.setRate(1f);
        }

	}
	
	@Override
	public void setTrimmed(boolean trimmed) {
		this.trimmed = trimmed;
	}



	/**
	 * Fits the videoWidth:videoHeight ratio into 70% by 65% of the screen. A 1080x2340 screen
	 * gives 756x1521 (ratio 0.497); 1920x1080 (1.778) is wider, so the surface becomes 756x425.
	 */
	private void setVideoSize() {
        float videoProportion = (float) videoWidth / (float) videoHeight;
        // Get the dimensions of the device's screen
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = (int)(metrics.widthPixels * 0.7f);
        int screenHeight = (int)(metrics.heightPixels * 0.65f);
        float screenProportion = (float) screenWidth / (float) screenHeight;

        // Get the SurfaceView layout parameters
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        // Commit the layout parameters
        surface.setLayoutParams(lp);
    }


	
	/**
	 * The index must be valid for video.get.
	 */
	public void ChangeSection(int i) {
		ChangeSection(video.get(i));
	}
	
	/**
	 * currentIndex is recomputed by indexOf so it matches the section even when a section object
	 * is passed in, and the activity's section UI is updated on every change.
	 */
	public void ChangeSection(VideoSection section) {
		currentSection = section;
		
		activity.UpdateSectionUi(section);

        currentIndex = video.indexOf(currentSection);

        Log.d("DK", "DK Current Section is: " + currentIndex);
	}

	@Override
	public float getFPS() {
		return FPS;
	}


    private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener()
    {
        @Override
        public void onEvent(MediaPlayer.Event event)
        {
            switch(event.type) {
                case MediaPlayer.Event.Opening:
                    break;
                case MediaPlayer.Event.Buffering:
                    Log.d("androidstatus", "BUFFERING: " + event.getBuffering());

					activity.OnBuffering();
					break;
                case MediaPlayer.Event.Playing:
                    Log.d("androidstatus", "Playing");


					break;
				case MediaPlayer.Event.Paused:
					Log.d("androidstatus", "Paused");
					break;

				case MediaPlayer.Event.Stopped:
					Log.d("DK", "DK: Stopped");
					break;
				case MediaPlayer.Event.Vout:
					Log.d("DK", "DK: VOUT Changed!!");
					break;
				// End of file also moves to the next section, so the preview keeps looping.
				case MediaPlayer.Event.EndReached:
					Log.d("DK", "DK: Reached end!! Next Section");
					StartNextSection();
					break;
				case MediaPlayer.Event.EncounteredError:
					Log.e("DK", "VLC ERROR!");
					Toast.makeText(activity, "ERROR IN VLC PLAYER, Please report this issue", Toast.LENGTH_SHORT).show();
					break;
                // Time events are the preview's clock: each one runs OnPositionChanged.
                case MediaPlayer.Event.TimeChanged:
                    OnPositionChanged();
                    break;
                case MediaPlayer.Event.PositionChanged:
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * CURRENT_SIZE is static, so it is shared by every instance and selects the branch in both
     * changeMediaPlayerLayout and updateVideoSurfaces.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    private static int CURRENT_SIZE = SURFACE_BEST_FIT;

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.d("DK","ON NEW VIDEO LAYOUT: " + width + " - " + height);

        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth  = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        Log.d("androidstatus", "onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        Log.d("androidstatus", "onSurfacesDestroyed");
    }

    /**
     * Applied while the video size is still unknown. A scale of 0 lets LibVLC fit the video to the
     * window.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH)
    {
        switch (CURRENT_SIZE)
        {
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL:
            {
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;
                // Rotated tracks swap width and height before the fit.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    // A sample aspect ratio of 4:3 on a 1440-pixel width gives 1440 * 4 / 3 =
                    // 1920.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    float ar = videoW / (float) videoH;
                    float dar = displayW / (float) displayH;

                    float scale;
                    // For 1920x1080 (1.778) on a 756x1521 display (0.497), the height decides:
                    // scale = 1521 / 1080 ≈ 1.408, so the width overflows the display.
                    if (dar >= ar)
                        scale = displayW / (float) videoW;
                    else
                        scale = displayH / (float) videoH;
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    mMediaPlayer.setScale(0);
                    mMediaPlayer.setAspectRatio(!videoSwapped ? ""+displayW+":"+displayH
                            : ""+displayH+":"+displayW);
                }
                break;
            }
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Uses the same 70% by 65% share of the screen as setVideoSize, returns early when that area
     * is zero, and sets surface layout parameters from the reported video size.
     */
    private void updateVideoSurfaces() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = (int)(metrics.widthPixels * 0.7f);
        int screenHeight = (int)(metrics.heightPixels * 0.65f);

        if (screenWidth * screenHeight == 0) {
            Log.e("DK", "Invalid surface size");
            return;
        }
        mMediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        // With no video size yet, the surface fills its parent and LibVLC is left to lay out the
        // picture.
        if (mVideoWidth * mVideoHeight == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surface.setLayoutParams(lp);
            changeMediaPlayerLayout(screenWidth, screenHeight);
            return;
        }
        // A surface still set to fill its parent gets automatic aspect and scale before it is
        // sized below.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }
        double dw = screenWidth, dh = screenHeight;

        // Swapping makes dw the longer side, so the fit is computed for a landscape display.
        if (screenWidth < screenHeight)
        {
            dw = screenHeight;
            dh = screenWidth;
        }

        // compute the aspect ratio
        double ar, vw;
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double)mVideoVisibleWidth / (double)mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double)mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        switch (CURRENT_SIZE)
        {
            case SURFACE_BEST_FIT:
                // For a 756x1521 area, dw = 1521 and dh = 756 (dar 2.012); a 1.778 video gives dw
                // = 756 * 1.778 ≈ 1344, so the surface is 1344x756.
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_SCREEN:
                if (dar >= ar)
                    dh = dw / ar; /* horizontal */
                else
                    dw = dh * ar; /* vertical */
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // set display size
        lp.width  = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        surface.setLayoutParams(lp);
        surface.invalidate();
    }
}
