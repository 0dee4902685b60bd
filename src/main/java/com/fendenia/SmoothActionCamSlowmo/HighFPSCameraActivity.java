/*
 * Runs a full-screen Camera2 recording screen that lists fixed-frame-rate video modes, previews
 * the chosen one and records it with MediaRecorder. openCamera gathers the modes (constrained
 * high-speed ones where the device has that capability, plus normal AE target ranges), builds one
 * radio button for each, picks a mode and opens the device; the device callback then calls
 * activateVideoConfiguration. That call rebuilds the recorder, a TEMPLATE_RECORD request aimed at
 * both the preview and recorder surfaces, and a capture session, and updatePreview re-applies
 * flash, focus, stabilization and metering from shared fields. A one-permit semaphore orders
 * openCamera, the device callbacks and closeCamera, and onResume must start the background thread
 * before a camera is opened. A finished recording ends the activity with RESULT_OK and the file
 * path, and any camera failure ends it with RESULT_CANCELED and an errorCode ordinal.
 */
package com.fendenia.SmoothActionCamSlowmo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.fendenia.SmoothActionCamSlowmo.camera.AutoFitTextureView;
import com.fendenia.SmoothActionCamSlowmo.camera.Camera2ApiNotsupportedException;
import com.fendenia.SmoothActionCamSlowmo.camera.CameraDeviceStateCallbackHandler;
import com.fendenia.SmoothActionCamSlowmo.camera.MissingPermissionException;
import com.fendenia.SmoothActionCamSlowmo.camera.OnCheckedVideoConfigurationChangedListener;
import com.fendenia.SmoothActionCamSlowmo.camera.SurfaceTextureListener;
import com.fendenia.SmoothActionCamSlowmo.camera.UnexpectedCameraResponseException;
import com.fendenia.SmoothActionCamSlowmo.camera.VideoConfigurationData;
import com.fendenia.SmoothActionCamSlowmo.tools.FilePathTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewAPi")
public class HighFPSCameraActivity extends Activity implements View.OnClickListener, MediaScannerConnection.OnScanCompletedListener {

    /**
     * The result intent carries each constant's ordinal under "errorCode", so a caller reads a
     * position, not a name; reordering or inserting constants changes the numbers it gets.
     */
    public enum ErrorCode{
        PERMISSION_ERROR,
        CAMERA_API_ERROR,
        CAMERA_ACCESS_ERROR,
    }

    public static HighFPSCameraActivity newInstance() {
        return new HighFPSCameraActivity();
    }

    private static final String TAG = "CaptureVideoMode";
    /**
     * Maps the display rotation to the degrees passed to MediaRecorder.setOrientationHint in
     * setUpMediaRecorder; for example ROTATION_0 gives 90 and ROTATION_270 gives 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    //UI
    private AutoFitTextureView mTextureView;
    private TextView lblbitrate;
    private TextView lblInfo;
    private TextView lblTime;
    private RadioGroup resFpsGroup;
    /**
     * Attached to resFpsGroup only after openCamera has built the buttons, and also called by hand
     * from onClick when a RadioButton is clicked.
     */
    private OnCheckedVideoConfigurationChangedListener onCheckedVideoConfigurationChangedListener;
    private ImageButton flashButton;
    private ImageView focusFinder;
    private ImageButton recButtonVideo;

    private Switch focusLockSwitch;

    /**
     * A new Timer is made for each recording in startRecorder and cancelled by both stop paths.
     */
    private Timer recordingTimer;

    private CameraDevice mCameraDevice;
    /**
     * Set in openCamera and read later by updatePreview and onAreaTouchEvent, so those need an
     * openCamera call that got this far.
     */
    CameraCharacteristics mCameraCharacteristics;

    private CameraCaptureSession mPreviewSession;
    /**
     * Refers to the same session object as mPreviewSession when the mode is high-speed; it is set
     * only in the high-speed onConfigured callback.
     */
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
    /**
     * Elapsed recording seconds; it is read and incremented only inside the runnable that the
     * timer posts to the UI thread.
     */
    private int seconds = 0;

    /**
     * Holds the preview surface and then the recorder surface, in that order; prepareForRecording
     * fills it and closeCamera releases and clears it.
     */
    List<Surface> surfaces = new ArrayList<Surface>();

    /**
     * Fixed-rate modes with no two sharing both a resolution and an fps range; closeCamera clears
     * the list and openCamera fills it again.
     */
    public ArrayList<VideoConfigurationData> videoConfigurations;
    /**
     * Survives onPause because closeCamera sets usedConfiguration to null; openCamera restores it
     * unless its resolution is null or 0x0.
     */
    private  VideoConfigurationData storedUsedConfiguration = null;
    private  VideoConfigurationData usedConfiguration = null;
    /**
     * The mode with the highest upper fps, with ties going to the later entry; it is used when
     * nothing is stored.
     */
    private  VideoConfigurationData bestConfiguration = null;

    /**
     * openCamera overwrites this with 100000000 and shows it as whole Mbit/s on lblbitrate.
     */
    private int usedBitrate = 1000000000;

    private boolean mIsRecordingVideo = false;
    private boolean useFlash = false;

    /**
     * Set in setUpMediaRecorder; it is returned to the caller after a normal stop and deleted when
     * recording stops because of onPause.
     */
    private String outputFile = "";

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private HandlerThread mBackgroundThread;

    /**
     * A {@link Handler} for running tasks in the background.
     */
    private Handler mBackgroundHandler;

    /**
     * One permit: openCamera takes it before opening the device and onCameraOpened or
     * onCameraStateIssue gives it back, so closeCamera's blocking acquire waits for an open that
     * is still in progress.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * MediaRecorder
     */
    private MediaRecorder mMediaRecorder;

    /**
     * Built anew by each prepareForRecording with both surfaces as targets; updatePreview changes
     * its settings and closeCamera sets it to null.
     */
    private CaptureRequest.Builder mPreviewBuilder;

    /**
     * Cleared when the focus switch locks focus and set back to true by any tap on the preview.
     */
    private boolean useContinuousAutoFocus = true;
    /**
     * Used both as the index into the camera id list and as the camera id given to
     * CamcorderProfile.
     */
    private int cameraIndex = 0;

    /**
     * undoRecordingPreperation runs while the old mode is still in usedConfiguration, so it stops
     * the repeating request of the old session type before the mode is swapped.
     * prepareForRecording then rebuilds the recorder, the request and the session for the new
     * mode; camera or file errors go to handleExceptionDuringCameraAccess, which ends the
     * activity.
     */
    public void activateVideoConfiguration(VideoConfigurationData usedConfiguration){
        if (mCameraDevice == null) {
            throw new UnexpectedCameraResponseException("camera Device was null!");
        }

        undoRecordingPreperation();
        this.usedConfiguration = usedConfiguration;

        try {
            prepareForRecording();
        } catch (CameraAccessException | IOException e) {
            handleExceptionDuringCameraAccess(e);
        }
    }

    /**
     * Returns false at the first entry equal in resolution and in both bounds, using value
     * equality on the Integers; for 1280x720 with [120,120] already listed it returns false. The
     * highFpsMode flag is not compared, so a mode listed as high-speed hides an equal normal one.
     */
    private boolean DoesVideoConfigurationNotExist(Size resolution, Range<Integer> fps){
        for (VideoConfigurationData config : videoConfigurations) {
            if(config.resolution.equals(resolution) && config.fps.getLower().equals(fps.getLower()) && config.fps.getUpper().equals(fps.getUpper())){
                return false;
            }
        }
        return true;
    }

    /**
     * Runs once the device is open. It applies the current configuration at once, then applies it
     * again 100 ms later on the UI thread if the device is still open. The permit is released in the
     * finally block before that delayed run, so closeCamera can run in between.
     */
    public void onCameraOpened(CameraDevice cameraDevice){
        try {
            mCameraDevice = cameraDevice;
            // Needs usedConfiguration, which openCamera set before opening the device; without it
            // the call only logs and returns.
            configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
            activateVideoConfiguration(usedConfiguration);

            // Do a delayed second call
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The null check covers a closeCamera that ran during the 100 ms
                            // sleep, because it leaves mCameraDevice null.
                            if (mCameraDevice != null) activateVideoConfiguration(usedConfiguration);
                        }
                    });
                }
            }).start();
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Gives back the permit that openCamera took, since no onCameraOpened will follow for this
     * device. Known error codes are turned into names, -1 is named DISCONNECTED, and any other
     * code stays UNKNOWN.
     */
    public void onCameraStateIssue(CameraDevice cameraDevice, int error){
        mCameraOpenCloseLock.release();
        cameraDevice.close();
        mCameraDevice = null;

        String errorName = "UNKNOWN";
        switch (error){
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                errorName = "ERROR_CAMERA_DEVICE";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                errorName = "ERROR_CAMERA_DISABLED";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                errorName = "ERROR_CAMERA_SERVICE";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                errorName = "ERROR_CAMERA_IN_USE";
                break;
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                errorName = "ERROR_MAX_CAMERAS_IN_USE";
                break;
            case -1:
                errorName = "DISCONNECTED";
                break;
        }
        // Wrapping the error in a CameraAccessException makes the handler report
        // CAMERA_ACCESS_ERROR and finish the activity.
        handleExceptionDuringCameraAccess(new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Could not Open Camera:" + errorName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_high_fps_camera);
        mTextureView = findViewById(R.id.texture);
        mTextureView.setSurfaceTextureListener(new SurfaceTextureListener(this));

        recButtonVideo = findViewById(R.id.btn_record);
        recButtonVideo.setOnClickListener(this);

        findViewById(R.id.lbl_info_btn).setOnClickListener(this);
        lblInfo = findViewById(R.id.lbl_info);
        lblInfo.setOnClickListener(this);

        lblbitrate = findViewById(R.id.lbl_bitrate);
        lblbitrate.setOnClickListener(this);

        findViewById(R.id.lbl_bitrate_btn).setOnClickListener(this);

        lblTime = findViewById(R.id.lbl_time);
        resFpsGroup = findViewById(R.id.resfps_menu);
        onCheckedVideoConfigurationChangedListener = new OnCheckedVideoConfigurationChangedListener(this);

        findViewById(R.id.btn_cancelConfig).setOnClickListener(this);
        flashButton = findViewById(R.id.btn_light);
        flashButton.setOnClickListener(this);
        focusFinder = findViewById(R.id.img_finder);

        // closeCamera clears this list, so it must exist before the first onPause.
        videoConfigurations = new ArrayList<>();

        findViewById(R.id.ic_auto_focus).setOnClickListener(this);
        findViewById(R.id.ic_focus_lock).setOnClickListener(this);

        focusLockSwitch = findViewById(R.id.btn_auto_focus);
        focusLockSwitch.setOnClickListener(this);
    }

    /**
     * Logs the exception, then maps it to an ErrorCode by type, checking the two specific types
     * first; every other exception, including CameraAccessException and IOException, becomes
     * CAMERA_ACCESS_ERROR. The activity always finishes with RESULT_CANCELED.
     */
    public void handleExceptionDuringCameraAccess(Exception e){
        Log.e(TAG, "EXCEPTION: " + e.getMessage());
        e.printStackTrace();

        Intent intent = new Intent();
        if(e instanceof Camera2ApiNotsupportedException) {
            intent.putExtra("errorCode", ErrorCode.CAMERA_API_ERROR.ordinal());
        }
        else if(e instanceof MissingPermissionException){
            intent.putExtra("errorCode", ErrorCode.PERMISSION_ERROR.ordinal());
        }
        else{
            intent.putExtra("errorCode", ErrorCode.CAMERA_ACCESS_ERROR.ordinal());
        }

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode on a black window background;
     * onResume applies these flags again each time.
     */
    private void SetOSUiVisibilityForCamera(){
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onPause() {
        if (mIsRecordingVideo) {
            stopRecordingVideoOnPause();
        }

        storedUsedConfiguration = usedConfiguration;
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must come before openCamera, because sessions are created with mBackgroundHandler; when
        // the texture is not yet available, nothing in this method opens the camera.
        startBackgroundThread();
        SetOSUiVisibilityForCamera();

        if(mTextureView.isAvailable()){
            try {
                openCamera(mTextureView.getWidth(), mTextureView.getHeight());
            } catch (MissingPermissionException | CameraAccessException | Camera2ApiNotsupportedException e) {
                handleExceptionDuringCameraAccess(e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_record: {
                if (mIsRecordingVideo) {
                    stopRecordingVideo();
                } else {
                    startRecorder();
                }
                break;
            }
            case R.id.lbl_info:
            case R.id.lbl_info_btn: {

                if(!mIsRecordingVideo) {
                    findViewById(R.id.menu_config).setVisibility(View.VISIBLE);
                }
                else{
                    Toast.makeText(this, "Can't change configuration during recording.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.btn_cancelConfig:
                findViewById(R.id.menu_config).setVisibility(View.GONE);
                break;
            case R.id.btn_light:
                toggleFlash(!useFlash);
                break;


            case R.id.btn_auto_focus:
                if(!mIsRecordingVideo) {
                    // A checked switch means focus is locked, so continuous focus is the inverse
                    // of the switch state.
                    useContinuousAutoFocus = !focusLockSwitch.isChecked();
                    Toast.makeText(this, focusLockSwitch.isChecked() ? "Focus Locked" : "Continuous Auto Focus enabled", Toast.LENGTH_SHORT).show();
                    updatePreview();
                }
                break;

            case R.id.ic_auto_focus:
            case R.id.ic_focus_lock:
                if(!mIsRecordingVideo) {
                    // The switch is flipped first and callOnClick then runs the btn_auto_focus
                    // branch, so the icons reuse that logic with the new state.
                    focusLockSwitch.setChecked(!focusLockSwitch.isChecked());
                    focusLockSwitch.callOnClick();
                }
                break;
        }

        if(view instanceof RadioButton){
            onCheckedVideoConfigurationChangedListener.onCheckedChanged(resFpsGroup,  resFpsGroup.getCheckedRadioButtonId());
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages already due run before the looper stops, and join waits for the
     * thread to end; if interrupted, both fields keep their old values.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps in order: pick the camera at cameraIndex, collect modes, build the buttons, choose the
     * mode, update the labels, check the CAMERA and RECORD_AUDIO permissions and the
     * BACKWARD_COMPATIBLE capability, take the permit within 2.5 s, then open. Returns at once
     * when the activity is finishing, and the mode list and buttons are built before the
     * permission checks can throw.
     */
    public void openCamera(int width, int height) throws MissingPermissionException, CameraAccessException, Camera2ApiNotsupportedException {

        if (isFinishing()) {
            return;
        }
        CameraManager cameraManager =  (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] cameraList = cameraManager.getCameraIdList();
            // No camera at all is reported as CAMERA_ERROR, which the caller turns into
            // CAMERA_ACCESS_ERROR.
            if(cameraList.length < 1) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No Camera found");
            }
            for(String camera : cameraList){
                Log.d("CameraList", "Found id: " + camera);
            }
            String cameraId = cameraList[cameraIndex];
            mCameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = mCameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if(map == null) {
                throw new UnexpectedCameraResponseException("Getting SCALER_STREAM_CONFIGURATION_MAP was null");
            }

            Range<Integer>[] aeTargetFpsRanges = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES );
            for(Range<Integer> r : aeTargetFpsRanges){
                Log.d("FPS", "RANGE LO: " + r.getLower() + ":" + r.getUpper());
            }

            Range<Integer>[] highSpeedFpsRanges = map.getHighSpeedVideoFpsRanges();
            for(Range<Integer> r : highSpeedFpsRanges){
                Log.d("FPS", "RANGE HI: " + r.getLower() + ":" + r.getUpper());
            }

            Size[] highSpeedSizes = map.getHighSpeedVideoSizes();
            for(Size s : highSpeedSizes){
                Log.d("RESOLUTION", s.toString());
            }

            // High-speed modes are gathered only when the CONSTRAINED_HIGH_SPEED_VIDEO capability
            // is present; contains returns false for a null capability array.
            boolean isHighFpsAvailableOnDevice = contains(mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO);
            if (isHighFpsAvailableOnDevice) {
                Log.d("FPS", "Device does support HIGH FPS Recordings (120+)");
                // Each size is the first high-speed size with the exact width and at most the
                // target height, or the last listed size when none matches.
                Size mVideoSize720 =  chooseVideoSize(map.getHighSpeedVideoSizes(), 1280, 720);
                Size mVideoSize1080 =  chooseVideoSize(map.getHighSpeedVideoSizes(), 1920, 1080);
                Range<Integer>[] fps720 = map.getHighSpeedVideoFpsRangesFor(mVideoSize720);
                Range<Integer>[] fps1080 = map.getHighSpeedVideoFpsRangesFor(mVideoSize1080);

                if(fps720 != null) {
                    CollectVideoConfiguration(mVideoSize720, fps720, true);
                }

                if(fps1080 != null) {
                    CollectVideoConfiguration(mVideoSize1080, fps1080, true);
                }
            } else {
                Log.d("FPS", "Camera does not support HIGH FPS Recordings (120+)");
            }

            //CollectVideoConfiguration
            Size size720 = new Size(1280, 720);
            Range<Integer>[] fps720 = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if(fps720 != null){
                CollectVideoConfiguration(size720, fps720, false);
            }

            Size size1080 = new Size(1920, 1080);
            Range<Integer>[] fps1080 = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if(fps1080 != null){
                CollectVideoConfiguration(size1080, fps1080, false);
            }

            //Build UI for Found Configurations
            resFpsGroup.setOnCheckedChangeListener(null);
            resFpsGroup.setOnClickListener(null);
            BuildUiForVideoConfigurations();
            // A stored mode from before onPause wins; a null or 0x0 resolution falls back to
            // bestConfiguration.
            if(storedUsedConfiguration != null
                    && storedUsedConfiguration.resolution != null &&
                    !storedUsedConfiguration.resolution.equals(new Size(0,0))){
                usedConfiguration = storedUsedConfiguration;
                storedUsedConfiguration = null;
            }
            else {
                usedConfiguration = bestConfiguration;
            }

            resFpsGroup.setOnCheckedChangeListener(onCheckedVideoConfigurationChangedListener);
            resFpsGroup.setOnClickListener(this);

            Log.d("FPS", "configure transform");
            // updateInfo dereferences usedConfiguration, so a mode must have been chosen by this
            // point.
            updateInfo();

            usedBitrate = 100000000;


            // Integer division: 100000000 / 1000000 gives the label "100 Mbit/s".
            lblbitrate.setText(usedBitrate / 1000000 + " Mbit/s");

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new MissingPermissionException(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new MissingPermissionException(Manifest.permission.RECORD_AUDIO);
            }

            boolean isTemplateRecordAvailable = contains(mCameraCharacteristics.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);

            if(!isTemplateRecordAvailable){
                throw new Camera2ApiNotsupportedException("REQUEST_AVAILABLE_CAPABILITIES did not contain REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, so TEMPLATE_RECORD is not available.");
            }

            Log.d(TAG, "tryAcquire");
            // A timeout after 2500 ms is reported as CAMERA_IN_USE.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
            }
            try {
                // With a null handler the state callbacks arrive on the calling thread's looper,
                // here the UI thread.
                cameraManager.openCamera(cameraId, new CameraDeviceStateCallbackHandler(HighFPSCameraActivity.this), null);
            } catch (CameraAccessException | RuntimeException e) {
                // No device callback will come to release the permit.
                mCameraOpenCloseLock.release();
                throw e;
            }
        } catch (NullPointerException e) {
            // An NPE here is treated as the Camera2 API not being supported on the device.
            throw new Camera2ApiNotsupportedException();
        } catch (InterruptedException e) {
            // Wrapped as an unchecked exception, so callers that catch only the declared
            // exceptions will not see it.
            throw new UnexpectedCameraResponseException("Interrupted while trying to lock camera opening -> " + e.getMessage());
        }
    }

    /**
     * Keeps only ranges whose bounds are equal and that are not yet listed, all with the given
     * size and mode flag; for example, [30,30] and [60,60] are kept and [15,30] is dropped.
     */
    private void CollectVideoConfiguration(Size size, Range<Integer>[] fps, boolean highFps){
        for(Range<Integer> r : fps){
            Log.d("FPS", "Reported possible Rang: " + r.getLower() + ":" + r.getUpper());
            if(DoesVideoConfigurationNotExist(size, r)){
                if(r.getLower().equals(r.getUpper())){
                    VideoConfigurationData configData = new VideoConfigurationData();
                    configData.resolution = size;
                    configData.fps = r;
                    configData.highFpsMode = highFps;
                    videoConfigurations.add(configData);
                }
            }
        }
    }

    /**
     * Adds one radio button per mode, labelled like "1280x720 @ 120 FPS", and stores the button id
     * in the mode. The >= test moves bestConfiguration to each later mode that ties or beats it,
     * so for 30, 60, 120, 120 the last 120 mode wins and its button ends up checked.
     */
    private void BuildUiForVideoConfigurations(){
        for(VideoConfigurationData config : videoConfigurations){
            RadioButton rdbtn = new RadioButton(this);
            if(config.fps.getLower().equals(config.fps.getUpper())) {
                rdbtn.setText(config.resolution + " @ " + config.fps.getUpper() +" FPS");
            }
            else{
                rdbtn.setText(config.resolution + " @ " + config.fps.getLower() +" to "+ config.fps.getUpper() +" FPS");
            }
            resFpsGroup.addView(rdbtn);
            // RadioGroup gives a RadioButton without an id a generated one when it is added, so
            // the id is read after addView.
            config.radioButtonId = rdbtn.getId();

            if(bestConfiguration == null || config.fps.getUpper() >= bestConfiguration.fps.getUpper()){
                bestConfiguration = config;
                rdbtn.setChecked(true);
            }
        }
    }

    /**
     * Scans the regular codecs for the exact codec name and returns that codec's bitrate range for
     * the mime type; when no codec has the name, it returns the fixed range 25000000 to 25000000.
     */
    private Range<Integer> getSupportedBitrateRange(String name, String mime) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : mcl.getCodecInfos()) {
            Log.d("HRF Camera", "Supported codec: " + codecInfo.getName());
            if (codecInfo.getName().equals(name)) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    Log.d("HRF Camera", "Supported type: " + type);
                }
                MediaCodecInfo.CodecCapabilities mediaCapabilities = codecInfo.getCapabilitiesForType(mime);
                MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCapabilities.getVideoCapabilities();
                return videoCapabilities.getBitrateRange();
            }
        }
        return new Range<>(25000000, 25000000);
    }

    /**
     * Blocks until no open is in progress, then closes the device, releases the recorder and
     * surfaces, and clears the mode list, the buttons, the chosen mode and the request builder;
     * the permit is released in finally.
     */
    private void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }

            // mPreviewBuilder is non-null whenever surfaces is non-empty, since
            // prepareForRecording fills both; targets are removed before each surface is released.
            for(Surface surface : surfaces){
                mPreviewBuilder.removeTarget(surface);
                surface.release();
            }

            surfaces.clear();
            resFpsGroup.removeAllViews();
            videoConfigurations.clear();
            usedConfiguration = null;
            mPreviewBuilder = null;
        } catch (InterruptedException e) {
            throw new UnexpectedCameraResponseException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * In portrait the width and height are swapped for the aspect ratio, so 1920x1080 becomes
     * 1080:1920. The label shows one fps value for a fixed range, like "1920x1080 at 60FPS", and
     * both bounds otherwise.
     */
    private void updateInfo(){
        Log.d("FPS", "Checking optimal preview size");
        Log.d("FPS", "Checking orentation");
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            mTextureView.setAspectRatio(usedConfiguration.resolution.getWidth(),  usedConfiguration.resolution.getHeight());
        }
        else {
            mTextureView.setAspectRatio(usedConfiguration.resolution.getHeight(), usedConfiguration.resolution.getWidth());
        }

        Log.d("FPS", "update info: " + usedConfiguration.resolution);

        if(usedConfiguration.fps.getLower().equals(usedConfiguration.fps.getUpper())) {
            lblInfo.setText(usedConfiguration.resolution + " at " + usedConfiguration.fps.getUpper() + "FPS");
        }
        else{
            lblInfo.setText(usedConfiguration.resolution + " at " + usedConfiguration.fps.getLower() + " to " +  usedConfiguration.fps.getUpper() + "FPS");
        }

    }

    /**
     * Stores the flag and swaps the icon, then updatePreview applies it as TORCH or OFF;
     * updatePreview throws when no device is open.
     */
    private void toggleFlash(boolean flash){
        Log.d("DK", "TOGGELING FLASH " + flash);
        useFlash = flash;
        flashButton.setImageResource(useFlash ? R.drawable.ico_light_on : R.drawable.ico_light_off);
        updatePreview();
    }

    /**
     * Reacts to autofocus states. When a result for a request tagged FOCUS_TAG reports focus and
     * focus is locked, it cancels the AF trigger and restarts the preview; any focused state tints
     * the finder green at 30% alpha.
     */
    final CameraCaptureSession.CaptureCallback captureCallbackListener = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Log.i("Thread", "onCaptureCompleted---->" + Thread.currentThread().getName());
            Log.i( "PreviewSessionCallback","onCaptureCompleted");
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (null == afState) {
                return;
            }
            switch (afState) {
                case CaptureResult
                        .CONTROL_AF_STATE_INACTIVE:
                    Log.i("focus", "Inactive");
                    break;
                case CaptureResult
                        .CONTROL_AF_STATE_PASSIVE_SCAN:
                case CaptureResult
                        .CONTROL_AF_STATE_ACTIVE_SCAN:
                    Log.i("focus", "SCANNING");
                    break;
                case CaptureResult
                        .CONTROL_AF_STATE_PASSIVE_FOCUSED:
                case CaptureResult
                        .CONTROL_AF_STATE_FOCUSED_LOCKED:
                    if(request.getTag() == "FOCUS_TAG"){
                        Log.i("focus", "DONE");
                        afActive = false;

                        if(!useContinuousAutoFocus){
                            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                            updatePreview();
                        }
                    }

                    focusFinder.setColorFilter(Color.GREEN);
                    focusFinder.setAlpha(0.3f);

                    Log.i("focus", "FOCUSED");
                    break;
                case CaptureResult
                        .CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                case CaptureResult
                        .CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    Log.i("focus", "FOCUS FAILED");
                    break;
            }
        }
    };

    /**
     * 更新预览
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            throw new UnexpectedCameraResponseException("mCameraDevice was null, call start preview first");
        }

        try {
            if (mPreviewSession != null) {
                mPreviewSession.stopRepeating();
            }

            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, usedConfiguration.fps);
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, useFlash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);

            // 设置自动对焦
            if(useContinuousAutoFocus && mIsRecordingVideo && contains(mCameraCharacteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
            else if(useContinuousAutoFocus &&  contains(mCameraCharacteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            else {
                Log.w(TAG, "CONTROL_AF_MODE_CONTINUOUS_VIDEO not supported or disabled, choosing CONTROL_AF_MODE_AUTO");
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            }

            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);



            // Stabilization is requested only while recording and only if the camera lists
            // MODE_ON; the preview otherwise runs with it off.
            if (mIsRecordingVideo && contains(mCameraCharacteristics.get(
                    CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
                mPreviewBuilder.set(
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
            } else {
                Log.w(TAG, "CONTROL_VIDEO_STABILIZATION_MODE_ON not supported, choosing CONTROL_VIDEO_STABILIZATION_MODE_OFF");
                mPreviewBuilder.set(
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            }

            //Define FoucesArea
            if(meteringRectangle == null){
                // With the "don't care" weight this default region leaves focus and exposure to
                // the camera.
                meteringRectangle = new MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_DONT_CARE);
            }
            // The same single region drives both autofocus and auto-exposure.
            MeteringRectangle[] rectangles = new MeteringRectangle[1];
            rectangles[0] = meteringRectangle;

            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rectangles);

            // Constrained high-speed sessions take a burst list from createHighSpeedRequestList
            // fed to setRepeatingBurst, while normal sessions take one repeating request.
            if (usedConfiguration.highFpsMode) {
                List<CaptureRequest> requestList =   mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewBuilder.build());
                mPreviewSessionHighSpeed.setRepeatingBurst(
                        requestList, null, mBackgroundHandler);
            } else {
                CaptureRequest request = mPreviewBuilder.build();
                mPreviewSession.setRepeatingRequest(request, null, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            handleExceptionDuringCameraAccess(e);
        }
    }

    /**
     * 选择视频大小
     */
    private static Size chooseVideoSize(Size[] choices, int width, int height) {
        for (Size size : choices) {
            if (size.getWidth() == width && size.getHeight() <= height) {
                return size;
            }
        }
        Log.e(TAG, "Couldn't find any suitable video size");
        return choices[choices.length - 1];
    }

    /**
     * Only ROTATION_90 and ROTATION_270 get a transform; other rotations set an identity matrix.
     * The buffer rect uses height by width because the preview buffer is in sensor landscape. The
     * view is mapped onto it, scaled by the larger ratio so the buffer fills the view, and rotated
     * by 90 * (rotation - 2): -90 degrees for ROTATION_90 and 90 for ROTATION_270.
     */
    public void configureTransform(int width, int height) {
        if (null == mTextureView || null == usedConfiguration) {
            Log.d(TAG, "Texture View or Used Configuration is null, skipping config!");
            return;
        }

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        RectF bufferRect = new RectF(0, 0, usedConfiguration.resolution.getHeight(), usedConfiguration.resolution.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation|| Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) height/ usedConfiguration.resolution.getHeight(),
                    (float) width / usedConfiguration.resolution.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    /**
     * Checks min first, so when max < min a value below min returns min and any other value
     * returns max.
     */
    private int clamp(int x, int min, int max) {
        if (x < min) return min;
        if (x > max) return max;
        return x;
    }

    /**
     * Null until the first updatePreview, which sets a default region; taps replace it with a
     * focus area or reset it.
     */
    private MeteringRectangle meteringRectangle;
    /**
     * True while a tap-set focus area is in place; a second tap clears it, and so does a focused
     * result for FOCUS_TAG.
     */
    boolean afActive = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onAreaTouchEvent(event);
    }

    /**
     * On ACTION_DOWN with the camera open this switches back to continuous focus. A tap while a
     * focus area is active clears the area instead of setting a new one. Every event is reported as
     * consumed.
     */
    public boolean onAreaTouchEvent(MotionEvent event) {
        // Before the camera is open there is nothing to focus.
        if(event.getAction() == MotionEvent.ACTION_DOWN && mCameraDevice != null) {
            useContinuousAutoFocus = true;
            focusLockSwitch.setChecked(!useContinuousAutoFocus);

            if(afActive){
                focusFinder.setVisibility(View.INVISIBLE);
                meteringRectangle = new MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_DONT_CARE);
                updatePreview();
                afActive = false;
                return true;
            }
            afActive = true;

            // Only rect.right and rect.bottom are used below, as the sensor width and height for
            // mapping touches.
            Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE );
            Log.i("onAreaTouchEvent", "SENSOR_INFO_ACTIVE_ARRAY_SIZE,,,,,,,,"
                    + "rect.left--->" + rect.left + ",,,"
                    + "rect.top--->" + rect.top + ",,,,"
                    + "rect.right--->" + rect.right + ",,,,"
                    + "rect.bottom---->" + rect.bottom);

            Size mSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            Log.i("onAreaTouchEvent",
                    "mCameraCharacteristics,,,,"
                            + "size.getWidth()--->" + mSensorSize.getWidth() + ",,,"
                            + "size.getHeight()--->" + mSensorSize.getHeight());

            int mSensorArraySizeReverseWidth = rect.right;
            int mSensorArraySizeReverseHeight = rect.bottom;

            int width = mTextureView.getWidth();//屏幕宽
            int height = mTextureView.getHeight(); //屏幕高

            // The area is 800 sensor pixels wide; focusSize converts that to view pixels, for
            // example 1000 / 4000 * 800 = 200 for a 1000 px wide view on a 4000-wide array.
            int finderSize = 800;
            float focusSize = (float) width / mSensorArraySizeReverseWidth * finderSize;

            Log.i("onAreaTouchEvent", "mTextureView,,,," + "mTextureView.getWidth()--->" + width + ",,,mTextureView.getHeight()--->" + height);

            int touchPosX = (int) event.getX();
            int touchPosY = (int) event.getY();
            Log.i("onAreaTouchEvent", "touchPos,,,," + "event.getX()--->" + touchPosX + ",,,event.getY()--->" + touchPosY);

            // calculate the focus area based on touch event with a ratio
            int focusLeft = clamp(touchPosX * mSensorArraySizeReverseWidth / width - finderSize / 2, 0, mSensorArraySizeReverseWidth - finderSize);
            // Touch coordinates map to sensor coordinates by view-to-sensor ratio, and the area is
            // centred there like the finder, kept inside the sensor. For example, with x = 500, a
            // view width of 1000 and rect.right 4000, focusLeft is 500 * 4000 / 1000 - 400 = 1600.
            int focusTop = clamp(touchPosY * mSensorArraySizeReverseHeight / height - finderSize / 2, 0, mSensorArraySizeReverseHeight - finderSize);
            // Right and bottom are taken from the clamped left and top, so the area keeps its full
            // 800 size.
            int focusRight = focusLeft + finderSize;
            int focusBottom = focusTop + finderSize;

            Log.i("onAreaTouchEvent", "focusLeft--->" + focusLeft + ",,,focusTop--->" + focusTop
                    + ",,,focusRight--->" + focusRight + ",,,focusBottom--->" + focusBottom);

            Rect focusRect = new Rect(focusLeft, focusTop, focusRight, focusBottom);
            // Weight 500 lies in the middle of the 0 to 1000 metering weight range.
            meteringRectangle = new MeteringRectangle(focusRect, 500);

            focusFinder.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = focusFinder.getLayoutParams();
            lp.height = lp.width = (int) focusSize;
            focusFinder.setLayoutParams(lp);

            focusFinder.setX(touchPosX - focusFinder.getWidth() / 2.0f);
            focusFinder.setY(touchPosY - focusFinder.getHeight() / 2.0f);
            focusFinder.setColorFilter(Color.WHITE);
            focusFinder.setAlpha(0.75f);

            updatePreview();
        }
        return true;
    }

    /**
     * Sources are set before the profile or output format, as MediaRecorder requires. The tier
     * follows the height: at least 960 uses 1080p profiles, at least 560 uses 720p, anything lower
     * uses 480p. In each tier the high-speed profile is tried only at 100 fps or more, then the
     * plain profile, then QUALITY_HIGH; for example, 1280x720 at 120 tries QUALITY_HIGH_SPEED_720P
     * first.
     */
    private void setUpMediaRecorder() throws IOException {
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        boolean isManualyProgramedRecordingSettings = true;

        if (usedConfiguration.resolution.getHeight() >= 960) {
            //1080p
            if(usedConfiguration.fps.getUpper() >= 100 && CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH_SPEED_1080P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH_SPEED_1080P));
                isManualyProgramedRecordingSettings = false;
            }
            else  if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_1080P)){
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_1080P));
                isManualyProgramedRecordingSettings = false;
            } else if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH));
                isManualyProgramedRecordingSettings = false;
            } else {
                Log.d(TAG, "No supported profile found for 1080p");
            }
        } else if(usedConfiguration.resolution.getHeight() >= 560) {
            //720p
            if(usedConfiguration.fps.getUpper() >= 100 && CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH_SPEED_720P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH_SPEED_720P));
                isManualyProgramedRecordingSettings = false;
            }
            else  if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_720P)){
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_720P));
                isManualyProgramedRecordingSettings = false;
            } else if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH));
                isManualyProgramedRecordingSettings = false;
            } else {
                Log.d(TAG, "No supported profile found for 720p");
            }
        } else {
            //480p
            if(usedConfiguration.fps.getUpper() >= 100 && CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH_SPEED_480P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH_SPEED_480P));
                isManualyProgramedRecordingSettings = false;
            }
            else  if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_480P)){
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_480P));
                isManualyProgramedRecordingSettings = false;
            } else if (CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH));
                isManualyProgramedRecordingSettings = false;
            } else {
                Log.d(TAG, "No supported profile found for 480p");
            }
        }

        // With no profile set, format and encoders must be set by hand here; a chosen profile
        // already supplies them.
        if(isManualyProgramedRecordingSettings) {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        }
        // Frame rate and size are always set after any profile, so the chosen mode overrides the
        // profile's values; prepare comes last, after the output file.
        mMediaRecorder.setVideoFrameRate(usedConfiguration.fps.getUpper());
        mMediaRecorder.setVideoSize(usedConfiguration.resolution.getWidth(), usedConfiguration.resolution.getHeight());
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int orientation = ORIENTATIONS.get(rotation);
        mMediaRecorder.setOrientationHint(orientation);
        outputFile = getVideoFile(this).getAbsolutePath();
        mMediaRecorder.setOutputFile(outputFile);
        mMediaRecorder.prepare();
    }

    /**
     * mkdirs also returns false when the directory already exists, so the error is logged on every
     * call after the first; the canonical path is returned either way.
     */
    public static String getAlbumStorageDir() throws IOException {
        // Get the album directory inside the public DCIM directory.
        String albumName = "HFR Camera RAW";
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), albumName);
        if (!file.mkdirs()) {
            Log.e("FFMPEGTool", "DK: Directory not created");
        }
        return file.getCanonicalPath();
    }

    private File getVideoFile(Context context) throws IOException {
        // The name has one-second resolution, so two recordings started within the same second get
        // the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(getAlbumStorageDir(), "HFR_VID_" + timeStamp + ".mp4");
    }

    /**
     * The order matters: reset or create the recorder, size the texture buffer before wrapping it
     * in a Surface, prepare the recorder before asking for its surface, then build the request and
     * the session from both surfaces.
     */
    private void prepareForRecording() throws IOException, CameraAccessException {
        if (null == mCameraDevice) {
            throw new UnexpectedCameraResponseException("Can't prepare for recording, mCameraDevice is null");
        }
        if (!mTextureView.isAvailable()) {
            throw new UnexpectedCameraResponseException("Can't prepare for recording, mTextureView.isAvailable returned false");
        }

        surfaces.clear();

        if (null != mMediaRecorder) {
            mMediaRecorder.reset();
        } else {
            mMediaRecorder = new MediaRecorder();
        }

        updateInfo();
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        texture.setDefaultBufferSize(usedConfiguration.resolution.getWidth(), usedConfiguration.resolution.getHeight());
        setUpMediaRecorder();

        mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

        //add Preview Texture
        Surface previewSurface = new Surface(texture);
        surfaces.add(previewSurface);
        mPreviewBuilder.addTarget(previewSurface);

        //Add recorder
        Surface recorderSurface = mMediaRecorder.getSurface();
        surfaces.add(recorderSurface);
        mPreviewBuilder.addTarget(recorderSurface);

        Log.d("FPS", CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE.toString());

        createCaptureSessionForUsedConfiguration(this);
    }

    /**
     * Creates a constrained high-speed session or a normal one from the current surfaces, with
     * callbacks on mBackgroundHandler. onConfigured stores the session and calls updatePreview to
     * start the repeating request, and a configure failure only shows a toast.
     */
    private void createCaptureSessionForUsedConfiguration(Activity self) throws CameraAccessException {
        if(usedConfiguration.highFpsMode) {
            //Configure Session for CONSTRAINED_HIGH_SPEED_VIDEO

            CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mPreviewSession = session;
                    // The cast holds because this callback is used only with
                    // createConstrainedHighSpeedCaptureSession.
                    mPreviewSessionHighSpeed = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(
                        @NonNull CameraCaptureSession session) {
                    if (null != self) {
                        Log.d("ERROR", "COULD NOT START CAMERA");
                        Toast.makeText(self, "Session Configure Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, sessionStateCallback, mBackgroundHandler);
        }
        else{
            //Configure Session for Normal Recording:

            CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mPreviewSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(
                        @NonNull CameraCaptureSession session) {
                    if (null != self) {
                        Log.d("ERROR", "COULD NOT START CAMERA");
                        Toast.makeText(self, "Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            mCameraDevice.createCaptureSession(surfaces, sessionStateCallback, mBackgroundHandler);
        }
    }

    /**
     * Needs a recorder that prepareForRecording has prepared. The timer fires at once and then
     * every 1000 ms; the label is written before the increment, so the first tick shows 0:00, and
     * 75 seconds shows "1:15".
     */
    private void startRecorder() {
        mIsRecordingVideo = true;
        recButtonVideo.setImageResource(R.drawable.ico_record_stop);

        mMediaRecorder.start();

        seconds = 0;
        recordingTimer = new Timer();
        recordingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblTime.setText(String.format(Locale.getDefault(), "%1$d:%2$02d", seconds / 60, seconds % 60));
                        seconds++;
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Returns without doing anything when the current mode's session does not exist yet. Otherwise
     * it stops that session's repeating request and only logs a failure, so a closed session does
     * not stop the mode switch.
     */
    private void undoRecordingPreperation(){
        if((usedConfiguration.highFpsMode && mPreviewSessionHighSpeed == null)
                || mPreviewSession == null){
            return;
        }

        Log.d(TAG, "UNDOING PREVIEW");
        try {
            if (usedConfiguration.highFpsMode) {
                mPreviewSessionHighSpeed.stopRepeating();
            }
            else {
                mPreviewSession.stopRepeating();
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and resets the recorder, cancels the timer, asks the media scanner to index the file
     * with this activity as listener, and finishes with RESULT_OK and the path under
     * "recorded_file_path".
     */
    private void stopRecordingVideo() {
        mIsRecordingVideo = false;
        recButtonVideo.setImageResource(R.drawable.ico_record);

        mMediaRecorder.stop();
        mMediaRecorder.reset();
        recordingTimer.cancel();

        lblTime.setText("0:00");

        FilePathTools.InformMediaScannerAboutNewFile(this, outputFile, this);
        Log.d("HFR CAMAERA", outputFile);
        Toast.makeText(this, "Processing your video, please wait", Toast.LENGTH_LONG).show();

        Intent intent = new Intent();
        intent.putExtra("recorded_file_path", outputFile);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("ExternalStorage", "Scanned " + path + ":");
        Log.i("ExternalStorage", "-> uri=" + uri);
        final Bitmap bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        if(bm == null){
            Log.d("HFR Camera Thumb", "Thumbnail is null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton img = findViewById(R.id.btn_gallery);
                img.setImageBitmap(bm);
            }
        });
    }

    /**
     * Stops the repeating request before stopping the recorder, then deletes the partial file, so
     * a recording cut short by onPause is thrown away rather than returned.
     */
    private void stopRecordingVideoOnPause() {
        mIsRecordingVideo = false;
        if(usedConfiguration.highFpsMode) {
            try {
                mPreviewSessionHighSpeed.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                mPreviewSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        recButtonVideo.setImageResource(R.drawable.ico_record);
        recordingTimer.cancel();
        lblTime.setText("0:00");
        mMediaRecorder.stop();
        mMediaRecorder.reset();

        File file = new File(outputFile);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * A null mode array counts as not containing the mode.
     */
    private static boolean contains(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multiplies in long so large sizes cannot overflow int, and signum reduces the difference to
     * -1, 0 or 1; 1920x1080 against 1280x720 gives 2073600 - 921600, so the result is 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
