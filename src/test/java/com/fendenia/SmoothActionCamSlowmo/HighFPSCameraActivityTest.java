/*
 * Tests the high-frame-rate camera screen under Robolectric against a camera "0" whose
 * characteristics each test registers. Shadows replace the camera device, both capture session
 * kinds and the media recorder. They store the last repeating request list, a count of repeating
 * calls and the prepared recorder in static fields, which tests read to see which configuration
 * the screen chose. A test registers the device, opens the screen, makes its preview texture
 * available and waits for two repeating requests. It then clicks controls or drives the lifecycle
 * and checks labels, requests and recorder settings. Error cases check the finishing screen's
 * RESULT_CANCELED and its errorCode extra.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.*;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HighFPSCameraActivityTest.HighSpeedCamera.class, HighFPSCameraActivityTest.HighSpeedSession.class,
        HighFPSCameraActivityTest.Session.class, HighFPSCameraActivityTest.Recorder.class})
public class HighFPSCameraActivityTest {

    /** What the camera repeats now, and how often a repeating request was set. */
    static volatile List<CaptureRequest> repeating;
    // Volatile, so values written by shadows on whichever thread calls them are visible to the
    // test thread that polls them.
    static volatile int repeats;
    // The recorder last prepared, whose encoding settings tests assert.
    static volatile Recorder recorder;

    /** The device's camera can also open a constrained high-speed session. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class HighSpeedCamera extends ShadowCameraDeviceImpl {
        /**
         * Hands back a session instance built by Shadow.newInstanceOf and reports it as configured
         * through the caller's handler, so the callback arrives asynchronously.
         */
        @Implementation
        protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
            CameraCaptureSession session = Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
            handler.post(() -> callback.onConfigured(session));
        }
    }

    /** A high-speed session repeats a burst of one request per 30 fps. */
    @Implements(value = CameraConstrainedHighSpeedCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class HighSpeedSession {
        @Implementation
        protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
            // One copy of the request per 30 fps of the AE range's upper bound: range 120..120
            // gives 4 requests and 240..240 gives 8, which tests check through repeating.size().
            // An upper bound below 30 gives an empty list.
            return Collections.nCopies(request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getUpper() / 30, request);
        }

        @Implementation
        protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Stores the burst for tests and counts the call; the returned 1 serves as the
            // sequence id.
            repeating = requests;
            repeats++;
            return 1;
        }

        /**
         * Does nothing, so a session switch or pause can stop the burst without reaching camera
         * framework code.
         */
        @Implementation
        protected void stopRepeating() {
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Wrapping the single request in a list lets request() read index 0 for either session
            // kind, and a size of 1 marks a normal, non-high-speed session.
            repeating = Collections.singletonList(request);
            repeats++;
            return 1;
        }
    }

    /** The device's recorder writes a clip into its output file while it records. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // The instance is published only after the real prepare succeeds.
            super.prepare();
            recorder = this;
        }

        @Implementation
        protected void start() {
            super.start();
            try {
                // Copies a clip into the screen's output path so the recording has content.
                // Files.copy without options also fails if that file already exists, and any
                // failure is rethrown unchecked so start fails visibly.
                Files.copy(Host.clip("hfr.mp4", "1280x720", 120, 1, true).toPath(), Paths.get(getOutputPath()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // The default capabilities: backward compatible plus constrained high-speed video. The error
    // test drops the first to provoke CAMERA_API_ERROR.
    private static final int[] CAPABLE = {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO};
    // Two 1280x720 high-speed configurations, with fps ranges 30..120 and 120..120.
    private static final HighSpeedVideoConfiguration[] HIGH_SPEED = {new HighSpeedVideoConfiguration(1280, 720, 30, 120, 4),
            new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4)};

    private ActivityController<HighFPSCameraActivity> controller;
    private HighFPSCameraActivity camera;

    @Before
    public void setUp() {
        // The statics outlive a test, so they are reset before each one.
        repeating = null;
        repeats = 0;
        SplashActivity.SPLASHWASSHOWN = true;
        // Registers a high-speed 720p profile for camera 0 with a bit rate of 40000000 and a frame
        // rate of 120 at 1280x720, values the first test finds on the recorder.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH_SPEED_720P, ShadowCamcorderProfile.createProfile(
                1, CamcorderProfile.QUALITY_HIGH_SPEED_720P, 2, 2, 40000000, 120, 1280, 720, 3, 128000, 48000, 2));
    }

    /** Registers the device's camera "0" with these capabilities, high-speed configurations and AE ranges. */
    private static void device(int[] capabilities, HighSpeedVideoConfiguration[] highSpeed, Range<?>... aeRanges) throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Removing camera "0" first lets a test register it again with other characteristics; this
        // assumes no other camera id is ever added.
        if (manager.getCameraIdList().length > 0) shadowOf(manager).removeCamera("0");
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        // Only the high-speed configurations are filled in; the regular stream configurations and
        // durations are empty and the other arguments null.
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(new StreamConfiguration[0], new StreamConfigurationDuration[0],
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null,
                highSpeed, null, false, false));
        // The varargs array's runtime type is Range[], so this unchecked cast passes.
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, (Range<Integer>[]) aeRanges);
        s.set(CONTROL_AF_AVAILABLE_MODES, new int[]{CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        // The 4000x3000 active array is the space the tap test maps touches into.
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadowOf(manager).addCamera("0", c);
    }

    private static void device() throws Exception {
        // Besides the default capabilities and AE ranges 15..30 and 30..30, grants both
        // permissions; the bare three-argument device call grants none, which the permission test
        // relies on.
        device(CAPABLE, HIGH_SPEED, new Range<>(15, 30), new Range<>(30, 30));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The preview texture becomes available, so the screen opens its camera. */
    private void available(HighFPSCameraActivity screen) {
        // Stores the screen in `camera` so the other helpers read its views.
        camera = screen;
        TextureView texture = camera.findViewById(R.id.texture);
        // Robolectric's TextureView has no texture of its own, so one is set and the listener is
        // called by hand with the view's size.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
    }

    /** Shows the preview and waits until the screen has set up its camera (it repeats a request twice). */
    private void show(HighFPSCameraActivity screen) throws InterruptedException {
        available(screen);
        // Two repeating requests mark finished setup; a finishing screen also ends the wait, so
        // error tests return without running out the timeout.
        Host.await(() -> repeats >= 2 || camera.isFinishing(), 5000);
    }

    private void open() throws InterruptedException {
        // Clears the count so that requests from an earlier screen cannot satisfy the wait.
        repeats = 0;
        controller = Robolectric.buildActivity(HighFPSCameraActivity.class).setup();
        show(controller.get());
    }

    private String text(int id) {
        return ((TextView) camera.findViewById(id)).getText().toString();
    }

    private <T> T request(CaptureRequest.Key<T> key) {
        // High-speed bursts repeat one request, so index 0 stands for the whole list; this throws
        // if nothing has been set repeating yet.
        return repeating.get(0).get(key);
    }

    private int icon(int id) {
        // Reports the resource id the button's drawable was created from, so icon swaps can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) camera.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        camera.findViewById(id).performClick();
    }

    /** The configuration menu's radio buttons, the checked one marked "* ". */
    private List<String> buttons() {
        RadioGroup group = camera.findViewById(R.id.resfps_menu);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add((group.getChildAt(i).getId() == group.getCheckedRadioButtonId() ? "* " : "") + ((TextView) group.getChildAt(i)).getText());
        }
        return texts;
    }

    @Test
    public void opensCameraWithFastestConfigurationChecked() throws Exception {
        device();
        open();
        // The fastest configuration comes first and is checked; its 120 fps upper bound gives 120
        // / 30 = 4 burst requests.
        assertEquals(Arrays.asList("* 1280x720 @ 120 FPS", "1280x720 @ 30 FPS", "1920x1080 @ 30 FPS"), buttons());
        assertEquals("1280x720 at 120FPS", text(R.id.lbl_info));
        assertEquals("100 Mbit/s", text(R.id.lbl_bitrate));
        assertEquals(4, repeating.size());
        assertEquals(new Range<>(120, 120), request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(40000000, recorder.getVideoEncodingBitRate());
        assertEquals(120, recorder.getVideoFrameRate());
    }

    @Test
    public void collectsFixedRatesOnceAndPicksTheFastest() throws Exception {
        device();
        // Re-registers camera 0 with 120 and 240 fps configurations, keeping the permissions
        // granted by the first device() call. 240 is now the fastest and is checked, and 240 / 30
        // gives 8 requests.
        device(CAPABLE, new HighSpeedVideoConfiguration[]{new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 240, 240, 8)}, new Range<>(30, 30), new Range<>(120, 120));
        open();
        assertEquals(Arrays.asList("1280x720 @ 120 FPS", "* 1280x720 @ 240 FPS", "1280x720 @ 30 FPS", "1920x1080 @ 30 FPS",
                "1920x1080 @ 120 FPS"), buttons());
        assertEquals(8, repeating.size());

        // Without the constrained high-speed capability, only the 30 FPS entries appear, the
        // 1920x1080 one is checked, and a normal session repeats one request.
        device(new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE}, HIGH_SPEED, new Range<>(30, 30));
        open();
        assertEquals(Arrays.asList("1280x720 @ 30 FPS", "* 1920x1080 @ 30 FPS"), buttons());
        assertEquals(1, repeating.size());
    }

    @Test
    public void menuSwitchesConfigurationButNotWhileRecording() throws Exception {
        device();
        open();
        View menu = camera.findViewById(R.id.menu_config);
        // The menu opens from both lbl_info and lbl_info_btn and closes on cancel.
        click(R.id.lbl_info);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(R.id.btn_cancelConfig);
        assertEquals(View.GONE, menu.getVisibility());
        click(R.id.lbl_info_btn);
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Keeps the current count so the wait below sees the request set by the newly chosen
        // configuration.
        int before = repeats;
        ((RadioGroup) camera.findViewById(R.id.resfps_menu)).getChildAt(2).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        Host.await(() -> repeats > before, 5000);
        assertEquals("1920x1080 at 30FPS", text(R.id.lbl_info));
        assertEquals(1, repeating.size());
        assertEquals(new Range<>(30, 30), request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(30, recorder.getVideoFrameRate());

        // Once recording starts, the info label no longer opens the menu and a toast explains why.
        click(R.id.btn_record);
        click(R.id.lbl_info);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("Can't change configuration during recording.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lightTogglesTorchAndIcon() throws Exception {
        device();
        open();
        click(R.id.btn_light);
        // request() returns an Integer, so it is cast to int to pick the primitive assertEquals.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request(CaptureRequest.FLASH_MODE));
        assertEquals(R.drawable.ico_light_on, icon(R.id.btn_light));
        click(R.id.btn_light);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request(CaptureRequest.FLASH_MODE));
        assertEquals(R.drawable.ico_light_off, icon(R.id.btn_light));
    }

    @Test
    public void focusLockSwitchesBetweenContinuousAndLockedFocus() throws Exception {
        device();
        open();
        // Continuous-picture focus is the default. The switch locks focus as AUTO, ic_auto_focus
        // unchecks the switch and restores continuous focus, and ic_focus_lock locks it again.
        assertEquals(CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request(CaptureRequest.CONTROL_AF_MODE));
        click(R.id.btn_auto_focus);
        assertEquals("Focus Locked", ShadowToast.getTextOfLatestToast());
        assertEquals(CONTROL_AF_MODE_AUTO, (int) request(CaptureRequest.CONTROL_AF_MODE));
        click(R.id.ic_auto_focus);
        assertFalse(((Switch) camera.findViewById(R.id.btn_auto_focus)).isChecked());
        assertEquals("Continuous Auto Focus enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request(CaptureRequest.CONTROL_AF_MODE));
        click(R.id.ic_focus_lock);
        assertEquals(CONTROL_AF_MODE_AUTO, (int) request(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void tapSetsFocusRegionAndSecondTapClearsIt() throws Exception {
        device();
        // Built without show, so the first tap lands before any camera is open.
        controller = Robolectric.buildActivity(HighFPSCameraActivity.class).setup();
        camera = controller.get();
        View texture = camera.findViewById(R.id.texture);
        View finder = camera.findViewById(R.id.img_finder);
        int x = texture.getWidth() / 2, y = texture.getHeight() / 2;
        // A tap before the camera is open has nothing to focus.
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertNotEquals(View.VISIBLE, finder.getVisibility());
        show(camera);

        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(View.VISIBLE, finder.getVisibility());
        // The tap is scaled into the 4000x3000 active array and centred in an 800x800 box of
        // weight 500. For example, a tap at the texture's centre gives 2000 − 400 and 1500 − 400,
        // so the box is (1600, 1100, 800, 800); integer division floors odd sizes.
        MeteringRectangle[] region = {new MeteringRectangle(x * 4000 / texture.getWidth() - 400, y * 3000 / texture.getHeight() - 400, 800, 800, 500)};
        assertArrayEquals(region, request(CaptureRequest.CONTROL_AF_REGIONS));
        assertArrayEquals(region, request(CaptureRequest.CONTROL_AE_REGIONS));

        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(View.INVISIBLE, finder.getVisibility());
        // A weight of 0 is the camera API's don't-care weight, which cancels the earlier region.
        assertEquals(0, request(CaptureRequest.CONTROL_AF_REGIONS)[0].getMeteringWeight());
    }

    @Test
    public void openCameraFromStartScreenRecordsAndOpensEditorOnTheFile() throws Exception {
        device();
        // The start screen's open-camera button starts the camera screen for a result; that intent
        // is then used to build the screen under test.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.btnOpenCamera).performClick();
        Intent intent = Host.startedForResult(launch);
        show(Host.start(intent));

        click(R.id.btn_record);
        assertEquals(R.drawable.ico_record_stop, icon(R.id.btn_record));
        // Waits until the timer label shows one second of recording.
        Host.await(() -> text(R.id.lbl_time).equals("0:01"), 5000);
        // Stopping the recording finishes the screen with RESULT_OK and the file's path in
        // "recorded_file_path".
        click(R.id.btn_record);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getStringExtra("recorded_file_path");
        // The file is named from an 8-digit date and a 6-digit time under DCIM/HFR Camera RAW.
        assertTrue(path, path.matches(".*/DCIM/HFR Camera RAW/HFR_VID_\\d{8}_\\d{6}\\.mp4"));
        // The file is non-empty because Recorder.start copied a clip into it.
        assertTrue(new File(path).length() > 0);
        assertEquals(Collections.singleton(path), ShadowMediaScannerConnection.getSavedPaths());

        // Feeding the camera screen's result back to the start screen makes it open the editor
        // with that path in its "path" extra.
        shadowOf(launch).receiveResult(intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals(path, Host.started(launch, VideoEditorProfActivity.class).getStringExtra("path"));
    }

    @Test
    public void pauseWhileRecordingDiscardsThePartialFile() throws Exception {
        device();
        open();
        click(R.id.btn_record);
        // The output path is the one the screen gave the recorder, and Recorder.start has already
        // filled it.
        File file = new File(recorder.getOutputPath());
        assertTrue(file.exists());
        // Pausing mid-recording deletes the partial file, keeps the screen open and resets the
        // record icon.
        controller.pause();
        assertFalse(file.exists());
        assertFalse(camera.isFinishing());
        assertEquals(R.drawable.ico_record, icon(R.id.btn_record));

        // Resuming sets the camera up again, so the count is cleared to wait for that setup alone.
        repeats = 0;
        controller.resume();
        Host.await(() -> repeats >= 2, 5000);
        assertEquals("1280x720 at 120FPS", text(R.id.lbl_info));
    }

    /** The screen has ended with an error: its code, once Android has taken the screen down. */
    private int errorCode() {
        // Checks that the screen ended cancelled, takes it down through pause, stop and destroy,
        // then reads the errorCode extra, with -1 if it is absent.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        controller.pause().stop().destroy();
        return shadowOf(camera).getResultIntent().getIntExtra("errorCode", -1);
    }

    @Test
    public void pauseRightAfterTheCameraOpensSkipsItsDelayedSetup() throws Exception {
        device();
        controller = Robolectric.buildActivity(HighFPSCameraActivity.class).setup();
        available(controller.get());
        while (ReflectionHelpers.getField(camera, "mCameraDevice") == null) shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause();
        // The sleep and idle let any delayed setup come due and run; the screen must still not
        // have finished.
        Thread.sleep(300);
        Host.idle(200);
        assertFalse(camera.isFinishing());
    }

    @Test
    public void missingPermissionOrCapabilityEndsWithItsErrorCode() throws Exception {
        // No permissions are granted here, so the screen ends with PERMISSION_ERROR; granting only
        // CAMERA ends the same way, showing that RECORD_AUDIO is needed too.
        device(CAPABLE, HIGH_SPEED, new Range<>(30, 30));
        open();
        assertEquals(HighFPSCameraActivity.ErrorCode.PERMISSION_ERROR.ordinal(), errorCode());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        assertEquals(HighFPSCameraActivity.ErrorCode.PERMISSION_ERROR.ordinal(), errorCode());

        device();
        // The permissions come from device(), while this camera lacks the backward-compatible
        // capability, which yields CAMERA_API_ERROR.
        device(new int[]{REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO}, HIGH_SPEED, new Range<>(30, 30));
        open();
        assertEquals(HighFPSCameraActivity.ErrorCode.CAMERA_API_ERROR.ordinal(), errorCode());
    }

    @Test
    public void cameraErrorOrDisconnectEndsWithAccessError() throws Exception {
        device();
        open();
        // Reaches ShadowCameraManager's stored callback and device by reflection and reports
        // ERROR_CAMERA_DEVICE to the screen.
        ReflectionHelpers.<CameraDevice.StateCallback>getStaticField(ShadowCameraManager.class, "lastCallback")
                .onError(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"), CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        assertEquals(HighFPSCameraActivity.ErrorCode.CAMERA_ACCESS_ERROR.ordinal(), errorCode());

        open();
        // triggerDisconnect reports the camera as disconnected; idling lets that callback run
        // before the result is checked.
        shadowOf((CameraManager) camera.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        Host.idle(10);
        assertEquals(HighFPSCameraActivity.ErrorCode.CAMERA_ACCESS_ERROR.ordinal(), errorCode());
    }

    /** Another app holds the device's camera, so opening it fails. */
    @Implements(CameraManager.class)
    public static class CameraInUse extends ShadowCameraManager {
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset) {
            return inUse();
        }

        @SuppressWarnings("unchecked")
        private static <E extends Exception> CameraDevice inUse() throws E {
            throw (E) new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void cameraInUseEndsWithAccessErrorAndLetsTheScreenClose() throws Exception {
        device();
        open();
        // After the failed open, the lock's single permit is back, so closing the screen cannot
        // block on it.
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(camera, "mCameraOpenCloseLock").availablePermits());
        assertEquals(HighFPSCameraActivity.ErrorCode.CAMERA_ACCESS_ERROR.ordinal(), errorCode());
    }
}
