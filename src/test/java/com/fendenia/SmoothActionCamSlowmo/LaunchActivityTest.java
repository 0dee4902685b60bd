/*
 * Robolectric tests of the start screen. Each test builds LaunchActivity, acts on its buttons or
 * activity results, then reads what it started, asked for or showed. Host.started and
 * Host.startedForResult pop the shadow's queues of started intents until they reach a match, so
 * each read consumes whatever came before it. Two static flags carry state between activity
 * instances: SplashActivity.SPLASHWASSHOWN and LaunchActivity.unsuportedFile. Tests set these
 * flags before building an activity. Copying a picked file finishes asynchronously, so those tests
 * poll with Host.await, which idles the main looper between checks.
 */
package com.fendenia.SmoothActionCamSlowmo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.fendenia.SmoothActionCamSlowmo.tools.FFMPEGTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private LaunchActivity launch;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // Set before building so this activity starts past the splash screen; the first-start test
        // clears it again to see the other path.
        SplashActivity.SPLASHWASSHOWN = true;
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadow = shadowOf(launch);
    }

    /**
     * Grants only write access to storage on the application shadow, which the activity's
     * permission check reads; tests call it before openFile or before answering the permission
     * request.
     */
    private void grantStorage() {
        shadowOf(launch.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Pops started intents until one names VideoEditorProfActivity, dropping the ones before it,
     * and fails the test when none is found; returns the path extra the editor is handed.
     */
    private String editorPath() {
        Intent edit = Host.started(launch, VideoEditorProfActivity.class);
        assertNotNull("editor started", edit);
        return edit.getStringExtra("path");
    }

    /**
     * Registers camera "0" with the given hardware level on the shadow CameraManager; the tests
     * below show this level decides between the unsupported-device dialog and starting
     * HighFPSCameraActivity.
     */
    private void addCamera(int hardwareLevel) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadowOf((CameraManager) launch.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    @Test
    public void firstStartShowsSplashThatPatchesFilesAndAsksPermissions() throws Exception {
        // Cleared so the fresh LaunchActivity takes its first-start path and sends the splash
        // intent with forcePatch set.
        SplashActivity.SPLASHWASSHOWN = false;
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent splash = Host.started(first, SplashActivity.class);
        assertTrue(splash.getBooleanExtra("forcePatch", false));
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        // On first start the permission request uses the camera request code and names five
        // permissions.
        assertEquals(first.MY_PERMISSIONS_REQUEST_CAMERA, request.requestCode);
        assertEquals(5, request.requestedPermissions.length);

        // Starting the splash writes the sound and overlay files under the app's data directory;
        // the start sound must match the raw resource byte for byte, while the other files only
        // need to be non-empty.
        Activity splashScreen = Host.start(splash);
        String dataDir = first.getApplicationInfo().dataDir;
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/sfx_slowmo_start.wav").toPath()),
                Files.readAllBytes(new File(dataDir, "sfx/sfx_slowmo_start.wav").toPath()));
        assertTrue(new File(dataDir, "sfx/sfx_slowmo_end.wav").length() > 0);
        assertTrue(new File(dataDir, "vfx/vfx_overlay.png").length() > 0);
        // Two seconds of main-looper time are enough for the splash to finish itself.
        Host.idle(2000);
        assertTrue(splashScreen.isFinishing());

        // Once the splash has run, a new LaunchActivity starts no splash.
        LaunchActivity later = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNull(Host.started(later, SplashActivity.class));
    }

    @Test
    public void patchKeepsFilesThatAreThere() throws Exception {
        File start = new File(launch.getApplicationInfo().dataDir, "sfx/sfx_slowmo_start.wav");
        start.getParentFile().mkdirs();
        Files.write(start.toPath(), new byte[]{1, 2, 3});
        SplashActivity.Patch(launch);
        assertEquals(3, start.length());
        assertTrue(new File(start.getParentFile(), "sfx_slowmo_end.wav").exists());
    }

    @Test
    public void openFileAsksStoragePermissionThenPicksAndOpensEditor() {
        // Without storage permission the click asks for it under its own request code;
        // startedForResult skips permission-request intents, so null here means no picker has
        // opened yet.
        launch.findViewById(R.id.btnOpenFile).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(launch.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode);
        assertNull(Host.startedForResult(launch));

        grantStorage();
        // Result 0 is PERMISSION_GRANTED, and answering the request is what opens the document
        // picker.
        launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        Intent picker = Host.startedForResult(launch);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        // The path of a file URI reaches the editor unchanged.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/clip.mp4"))));
        assertEquals("/sdcard/DCIM/clip.mp4", editorPath());
    }

    /**
     * Answers every query with a single DATA column holding a path built from the URI's last
     * segment, so a URI ending in 42 yields /storage/emulated/0/DCIM/picked42.mp4. The test uses
     * this to check that a content URI is turned into a file path through that column. The write
     * operations do nothing.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/picked" + uri.getLastPathSegment() + ".mp4"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentPickOpensEditorOnItsFile() {
        // Registered under the authority media so the picked URI below is answered by this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        grantStorage();
        launch.openFile();
        Intent picker = Host.startedForResult(launch);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/42")));
        assertEquals("/storage/emulated/0/DCIM/picked42.mp4", editorPath());
    }

    @Test
    public void creditsAndLinks() {
        // The credit label and the info button both open ImpressumActivity; each
        // getNextStartedActivity pops one intent, so the order of clicks and reads must match.
        launch.findViewById(R.id.lbl_Credit).performClick();
        assertEquals(ImpressumActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        launch.findViewById(R.id.btn_info).performClick();
        assertEquals(ImpressumActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Feedback and website each open an ACTION_VIEW intent on a fixed address.
        launch.findViewById(R.id.btn_feedback).performClick();
        Intent feedback = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertTrue(feedback.getDataString().startsWith("https://play.google.com/store/apps/details"));
        launch.findViewById(R.id.btn_website).performClick();
        assertEquals("http://www.slowmo-studio.example/", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void brokenFileDialogShowsOnce() {
        // The static flag marks a file that could not be opened: the next LaunchActivity shows the
        // error dialog and clears the flag.
        LaunchActivity.unsuportedFile = true;
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals("Error opening file!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(LaunchActivity.unsuportedFile);

        // reset forgets the last dialog, so null afterwards proves the second launch showed none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void legacyCameraGetsUnsupportedDialogThatOpensTheCameraApp() {
        // A legacy camera is refused. The app registered for ACTION_IMAGE_CAPTURE gives the
        // dialog's positive button a camera app to open.
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "com.android.camera.Camera";
        shadowOf(launch.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Collections.singletonList(cameraApp));

        launch.findViewById(R.id.btnOpenCamera).performClick();
        // Nothing is started for a result; the unsupported-device dialog shows instead.
        assertNull(Host.startedForResult(launch));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsupported Device", shadowOf(dialog).getTitle());

        // The positive button starts the resolved camera activity by its component, with
        // ACTION_MAIN.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        Intent camera = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.Camera", camera.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, camera.getAction());
    }

    @Test
    public void hardwareLevelsFromExternalUpAreSupported() {
        // The Android constants are not in capability order (LIMITED is 0, LEGACY 2, EXTERNAL 4),
        // so accepting all four against the EXTERNAL minimum checks that the method ranks levels
        // by capability rather than comparing raw values.
        int[] supported = {CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3};
        for (int level : supported) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
            assertTrue("level " + level, launch.isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL));
        }
    }

    @Test
    public void capableCameraIsOpenedAndItsResultsHandled() {
        // A limited camera passes the level check, so the button starts HighFPSCameraActivity for
        // a result.
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        launch.findViewById(R.id.btnOpenCamera).performClick();
        Intent camera = Host.startedForResult(launch);
        assertEquals(HighFPSCameraActivity.class.getName(), camera.getComponent().getClassName());

        // Cancelled results map errorCode to dialogs: -1 or a missing code shows nothing, 0 a
        // permission error, 1 an unsupported device, and 2 a camera access error.
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", -1));
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", 0));
        assertEquals("Permission Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", 1));
        assertEquals("Unsupported Device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", 2));
        assertEquals("Camera Access Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A successful recording hands its recorded_file_path to the editor.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("recorded_file_path", "/sdcard/DCIM/HFR_VID_1.mp4"));
        assertEquals("/sdcard/DCIM/HFR_VID_1.mp4", editorPath());
    }

    @Test
    public void clipWithSpacesIsCopiedFirst() throws Exception {
        // A picked file whose name holds spaces is first copied to the album storage directory
        // under a NoSpaces_ prefix, with spaces turned into underscores, so my clip.mp4 becomes
        // NoSpaces_my_clip.mp4; the editor then opens on the copy.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my clip.mp4");
        Files.write(clip.toPath(), new byte[]{7, 7, 7});
        grantStorage();
        launch.openFile();
        shadow.receiveResult(Host.startedForResult(launch), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        // A one-element array lets the lambda keep the intent it found; the copy finishes
        // asynchronously, so the test polls while Host.await runs the looper.
        Intent[] edit = new Intent[1];
        Host.await(() -> (edit[0] = Host.started(launch, VideoEditorProfActivity.class)) != null, 5000);
        File copy = new File(FFMPEGTool.getAlbumStorageDir(), "NoSpaces_my_clip.mp4");
        assertEquals(copy.getPath(), edit[0].getStringExtra("path"));
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(copy.toPath()));

        // A copy that fails shows its error and opens no editor.
        launch.openFile();
        // Picking a file that does not exist makes the copy fail.
        shadow.receiveResult(Host.startedForResult(launch), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(clip.getParent(), "gone clip.mp4"))));
        Host.await(() -> "Error copying file!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000);
        assertNull(Host.started(launch, VideoEditorProfActivity.class));
    }

    @Test
    public void uncaughtCrashIsKeptAsReport() throws Exception {
        // An uncaught exception on any thread is written as a .stacktrace file in the files
        // directory; join waits until the thread has died, and with it the handler's write, before
        // the directory is listed.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        File[] reports = launch.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("boom"));
    }
}
