/*
 * Start screen that gets the user from launch to the video editor. onCreate shows the splash
 * activity once, wires the buttons and asks for all needed permissions in one batch. A clip comes
 * either from the system document picker or from HighFPSCameraActivity, and both answers arrive in
 * onActivityResult, which stores the path and starts VideoEditorProfActivity with it in the "path"
 * extra. When the file name has spaces, StartCopy first shows a blocking progress dialog and hands
 * the copy to AsyncFileCopy, and CopyFinished dismisses that dialog and opens the editor with the
 * copy. Recording is offered only when the first camera reports the EXTERNAL hardware level or
 * better; otherwise a dialog offers the device's own camera app.
 */
package com.fendenia.SmoothActionCamSlowmo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fendenia.SmoothActionCamSlowmo.tools.AsyncFileCopy;
import com.fendenia.SmoothActionCamSlowmo.tools.FFMPEGTool;
import com.fendenia.SmoothActionCamSlowmo.tools.FilePathTools;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LaunchActivity extends Activity  implements View.OnClickListener {

    public static boolean unkownError = false;
    /**
     * Static, so its value outlives this activity instance; nothing in this class sets it to true,
     * and onResume shows the broken-file dialog when it is set and then clears it, so each setting
     * shows one dialog.
     */
    public static boolean unsuportedFile = false;

    private static final int PICK_FROM_CAMERA = 1;
    /**
     * Request code for the picker started in openFile; onActivityResult matches on it to resolve
     * the returned Uri.
     */
    private static final int PICK_FROM_FILE = 2;
    /**
     * Request code for HighFPSCameraActivity; onActivityResult reads the recorded path or an error
     * code for this code only.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 3;
    /**
     * Last chosen, recorded or copied clip path; it is written by onActivityResult and
     * CopyFinished and may be null when a result carries no path.
     */
    private String path;
    /**
     * Of these codes, the batch request in onCreate uses the CAMERA code and openFile's retry uses
     * the WRITE_EXTERNAL_STORAGE code; onRequestPermissionsResult acts only on the latter.
     */
    public final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2, MY_PERMISSIONS_REQUEST_WAKE_LOCK = 3, MY_PERMISSIONS_REQUEST_INTERNET = 4, MY_PERMISSIONS_REQUEST_CAMERA = 5, MY_PERMISSIONS_REQUEST_AUDIO = 6;

    private TextView impressum;
    private Context context;
    /**
     * Kept so the anonymous dialog listeners can pass the activity to requestPermissions, where
     * "this" would be the listener.
     */
    private LaunchActivity instance;
    private ProgressDialog progressDialog;
    public String getSelectedPath() {
        return path;
    }

    /**
     * Asked for together under one request code in onCreate; a result for that code triggers
     * nothing in onRequestPermissionsResult.
     */
    String[] neededPermissions = new String[]{
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.INTERNET
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        context = this;
        instance = this;

        ExceptionHandler.register(getApplicationContext(), this);

        // The splash runs only while its static flag is false; forcePatch is true exactly when the
        // sound file is absent, e.g. a first run with no dataDir/sfx/sfx_slowmo_start.wav passes
        // forcePatch=true.
        if (!SplashActivity.SPLASHWASSHOWN) {
            boolean fromAsset = exists("sfx", "sfx_slowmo_start.wav");
            Intent splashScreen = new Intent(this, SplashActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("forcePatch", !fromAsset);
            splashScreen.putExtras(bundle);
            startActivity(splashScreen);
        }

        // All three views share this activity as listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.lbl_Credit).setOnClickListener(this);

        findViewById(R.id.btnOpenFile).setOnClickListener(this);
        findViewById(R.id.btnOpenCamera).setOnClickListener(this);

        PremissionsRequest(neededPermissions, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * Looks only under the app's private data directory, so exists("sfx", "a.wav") checks
     * <dataDir>/sfx/a.wav.
     */
    public boolean exists(String folder, String filename) {
        String path = getApplicationInfo().dataDir + "/" + folder + "/" + filename;
        File f = new File(path);
        return f.exists();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the dialog appears when the user returns here after the flag
        // was set.
        if(unsuportedFile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error opening file!");
            builder.setMessage("The file is probably broken or the path was invalid.\n\n" +
                    "If your file is not broken and you think this app should be able to open it, " +
                    "please report this issue to feedback@slowmo-studio.example (Please include an example file, if possible)");
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
            unsuportedFile = false;
        }
    }

    /**
     * Does nothing when the permission is already granted. Otherwise it requests directly or after
     * a rationale dialog; Cancel sends no request. The file picker reopens only through
     * onRequestPermissionsResult, so the caller must pass
     * MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE for the open-on-success behaviour to happen.
     */
    private void PremissionRequestCallOpenFileOnSuccess(final String permission, final int REQUEST_ID, String message) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            Log.d("DK", "DK Permissions: " + "Requesting permission: " + permission);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                new AlertDialog.Builder(this)
                        .setTitle("App Permission Request")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(instance, new String[]{permission}, REQUEST_ID);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                Log.d("DK Permission", "Calling Permission Request " + REQUEST_ID);
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_ID);
            }
        }
    }

    /**
     * Re-queries the live permission state rather than reading grantResults, and only the
     * write-storage code leads anywhere: a grant reruns openFile, which this time passes its
     * permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("DK Permission", "onRequestPermissionsResult " + requestCode);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                openFile();
            }
        }
    }

    /**
     * Same check, rationale and request steps as PremissionRequestCallOpenFileOnSuccess, with a
     * different dialog title; what happens after the grant depends only on which request code is
     * passed.
     */
    private void PremissionRequest(final String permission, final int REQUEST_ID, String message) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            Log.d("DK", "DK Permissions: " + "Requesting permission: " + permission);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                new AlertDialog.Builder(this)
                        .setTitle("Permission Request")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(instance, new String[]{permission}, REQUEST_ID);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_ID);
            }
        }
    }
    /**
     * Missing permissions are only scanned to decide whether to show a rationale; the request
     * itself always carries the whole array, already granted entries included.
     */
    private void PremissionsRequest(final String[] permissions, final int REQUEST_ID) {
        boolean rationaleNeeded = false;

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                Log.d("DK", "DK Permissions: " + "Need to requesting permission: " + permissions[i]);

                // One denied permission that needs a rationale is enough for a single shared
                // dialog to explain all of them; Cancel in that dialog sends no request at all.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    rationaleNeeded = true;
                }
            }
        }

        if (rationaleNeeded) {
            new AlertDialog.Builder(this)
                    .setTitle("Permission Request")
                    .setMessage("This app needs all permissions in order to record, save and share videos on your device." +
                            " You can not use this app, without granting all needed permissions.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(instance, permissions, REQUEST_ID);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_ID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_launch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings entry is consumed with no action, so it never reaches the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The write-storage permission gates the picker; without it the request flow runs and
     * onRequestPermissionsResult calls back here after a grant.
     */
    public void openFile() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // API 19 and up use the document picker directly; older versions wrap GET_CONTENT in a
            // chooser. Both report under PICK_FROM_FILE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(intent, PICK_FROM_FILE);

            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
            }
        }else {
            PremissionRequestCallOpenFileOnSuccess(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, "This app needs to be able to read from your storage in order to load videos.");
        }
    }

    @Override
    public void onClick(View v) {
        // The info, feedback and website ids are handled here too, but onCreate registers only the
        // credit label and the two buttons.
        if(v.getId() == R.id.btnOpenFile) {
            openFile();
        }
        else if(v.getId() == R.id.btnOpenCamera) {
            dispatchTakeVideoIntent();
        }
        else if(v.getId() == R.id.lbl_Credit || v.getId() == R.id.btn_info) {
            startActivity(new Intent(this, ImpressumActivity.class));
        }
        else if(v.getId() == R.id.btn_feedback) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.slowmoapp"));
            startActivity(intent);
        }
        else if(v.getId() == R.id.btn_website) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.slowmo-studio.example/"));
            startActivity(intent);
        }
    }

    /**
     * The OK listener is empty, so the dialog only dismisses.
     */
    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

    /**
     * Any RESULT_OK sets launchEditor whatever the request code; a code that updates nothing
     * leaves path at its earlier value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DK", "Activity Result from: " + requestCode );
        boolean launchEditor = false;
        if (resultCode == RESULT_OK) {
            launchEditor = true;
            if (requestCode == PICK_FROM_FILE) {
                Uri selectedVideoUri = data.getData();
                // FilePathTools is tried first, and a null answer falls back to the Uri's own path
                // component.
                path = FilePathTools.getPath(this, selectedVideoUri);
                if(path == null) path = selectedVideoUri.getPath();
            } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
                // The camera activity sends the file path as a plain string extra; a missing extra
                // leaves path null.
                path = data.getStringExtra("recorded_file_path");
                Log.d("FPS", "RECORDED VIDEO PATH" + path);
            }
        }
        else if (requestCode == REQUEST_VIDEO_CAPTURE && data != null && data.hasExtra("errorCode")) {
            int errorCode = data.getIntExtra("errorCode", -1);
            Log.d("DK", "Activity errorCode: " + errorCode );

            // Codes are enum ordinals; the -1 default shows no dialog.
            if (errorCode >= 0) {
                if(errorCode == HighFPSCameraActivity.ErrorCode.PERMISSION_ERROR.ordinal()) {
                    showErrorDialog("Permission Error", "You need to allow all permissions to use the camera. Please restart the app and try again.");
                } else if (errorCode == HighFPSCameraActivity.ErrorCode.CAMERA_API_ERROR.ordinal()) {
                    CameraApiError();
                } else if (errorCode == HighFPSCameraActivity.ErrorCode.CAMERA_ACCESS_ERROR.ordinal()) {
                    showErrorDialog("Camera Access Error", "There was an issue opening your camera. Please try to restart your device and try again.");
                }
            }
        }

        // A clip whose file name has spaces is first copied to a name without them.
        if (launchEditor && path != null && new File(path).getName().contains(" ")) {
            StartCopy(path);
        } else if (launchEditor) {
            Intent edit = new Intent(this, VideoEditorProfActivity.class);
            Bundle b = new Bundle();
            // Same "path" key that CopyFinished uses, so the editor reads either route the same
            // way.
            b.putString("path", path);
            edit.putExtras(b);
            startActivity(edit);
        }
    }

    /**
     * For "My Clip.mp4" the target becomes <album dir>/NoSpaces_My_Clip.mp4. An IOException logs
     * the stack trace and shows the copy error dialog.
     */
    public void StartCopy(String source) {
        try {
            File f = new File(source);
            // Copy target name has its spaces replaced by underscores
            final String dest = FFMPEGTool.getAlbumStorageDir() + "/NoSpaces_" + f.getName().replaceAll(" ", "_");

            // Non-cancelable and indeterminate, so the screen stays blocked until CopyFinished
            // dismisses it; CopyFinished dereferences this field, so it must be set before the
            // copy starts.
            progressDialog = new ProgressDialog(instance);
            progressDialog.setTitle("Copying Clip...");
            progressDialog.setMessage("This might take a while. Please wait.");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Receives this activity as its callback target, so the copy reports back through
            // CopyFinished.
            new AsyncFileCopy(source, dest, this );

        } catch (IOException e) {
            e.printStackTrace();
            showErrorDialog(COPY_ERROR_TITLE, COPY_ERROR_MESSAGE);
        }
    }

    /**
     * Shared by the failure paths of StartCopy and CopyFinished so both show the same message.
     */
    private static final String COPY_ERROR_TITLE = "Error copying file!";
    private static final String COPY_ERROR_MESSAGE = "The clip could not be copied. Please check that it still exists and that there is free storage space.";

    /**
     * progressDialog must already have been created by StartCopy. The copied path goes to the editor
     * in the "path" extra, as onActivityResult passes it; a failed copy shows an error instead.
     */
    public void CopyFinished(boolean result, String path) {
        // Stored before the result is checked, so getSelectedPath returns the copy target even
        // after a failed copy.
        this.path = path;
        progressDialog.dismiss();
        if (!result) {
            // Only the error dialog is posted through runOnUiThread; the dismiss before it and the
            // editor start after it run on whatever thread calls this method.
            runOnUiThread(() -> showErrorDialog(COPY_ERROR_TITLE, COPY_ERROR_MESSAGE));
            return;
        }
        startActivity(new Intent(this, VideoEditorProfActivity.class).putExtra("path", path));
    }

    /**
     * Produces no result and only logs. It checks whether the first camera offers the high-speed
     * video scene mode, then logs when there are no high-speed sizes or when a size has no fps
     * range.
     */
    private void detectMaxFPS() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                String cameraId = cameraManager.getCameraIdList()[0];
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                boolean highSpeedSceneMode = false;
                // OR-accumulating keeps the flag true once any listed scene mode matches.
                for (int sceneMode : characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)) {
                    highSpeedSceneMode |= sceneMode == CameraMetadata.CONTROL_SCENE_MODE_HIGH_SPEED_VIDEO;
                }
                if(highSpeedSceneMode) {
                    Log.d("FPS", " got high speed scene mode");
                    Size[] availbleVideoSizes = map.getHighSpeedVideoSizes();
                    if(availbleVideoSizes.length == 0) {
                        Log.d("FPS", " no high speed video size");
                    }
                    else {
                        for(Size size : availbleVideoSizes) {
                            Range<Integer>[] fpsRange = map.getHighSpeedVideoFpsRangesFor(size);
                            if(fpsRange.length == 0) {
                                Log.d("FPS", " no available fps");
                            }
                        }
                    }
                } // end if CONTROL_AVAILABLE_SCENE_MODES
                else {
                    Log.d("FPS", " NO high speed scene mode");
                }
            } catch (CameraAccessException e) {
                Log.e("FPS", e.toString());
            }
        }
    }

    /**
     * Tests only the first id in the camera list and requires EXTERNAL, so a LEGACY camera fails
     * and every higher level passes; an access failure is left to the caller.
     */
    private boolean checkForCamera2APISupport() throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[0]);
        return isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL);
    }

    // Returns true if the device supports the required hardware level, or better.
    boolean isHardwareLevelSupported(CameraCharacteristics characteristics, int requiredLevel) {
        // The level constants' numeric values do not follow capability order, so this array fixes
        // the order from weakest to strongest.
        int[] sortedHwLevels = {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
        };
        int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (requiredLevel == deviceLevel) {
            return true;
        }

        // Whichever of the two levels turns up first decides. Example: required EXTERNAL with
        // device FULL passes LEGACY, then hits EXTERNAL as the required level and returns true;
        // with device LEGACY the first entry matches the device and returns false.
        for (int sortedlevel : sortedHwLevels) {
            if (sortedlevel == requiredLevel) {
                return true;
            } else if (sortedlevel == deviceLevel) {
                return false;
            }
        }
        // Reached only when neither level appears in the array.
        return false;
    }

    private void dispatchTakeVideoIntent() {
        // On an access failure the exception dialog is shown and cam2 becomes false, so the
        // unsupported-device dialog opens on top of it.
        boolean cam2 = true;
        try {
            cam2 = checkForCamera2APISupport();
        } catch (CameraAccessException e) {
            new AlertDialog.Builder(this)
                    .setTitle("Unable to access main camera")
                    .setMessage("There was an error while accessing your camera. Please try to reboot your device.\nError Message:" + e.getLocalizedMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            cam2 = false;
        }
        if(!cam2) {
            CameraApiError();
        }
        else {
            // Started for a result so the recorded path or error code comes back to
            // onActivityResult.
            Intent takeVideoIntent = new Intent(this, HighFPSCameraActivity.class);
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    /**
     * OK only closes the dialog; the other button opens the device camera app, from which the user
     * must later pick the clip with the Open File button.
     */
    private void CameraApiError() {
            new AlertDialog.Builder(this)
                    .setTitle("Unsupported Device")
                    .setMessage("Your device does not support the android camera2 API.\n" +
                            "Please use your default camera and open the file with the \"Open File\" button.\n\n" +
                            "Some manufactures like Xiaomi and Samsung support camera2 but have it disabled by software, " +
                            "try to search for '[Your Device Name] enable camera2 API'.")
                    .setNegativeButton(android.R.string.ok, null)
                    .setPositiveButton("Open Android Camera", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openDefaultCamera();
                        }
                    })
                    .show();
    }

    /**
     * Resolves whichever activity handles image capture, then starts that component as a normal
     * launcher entry, not for a result, so nothing returns here. An unresolved intent throws
     * inside the try and is only logged.
     */
    private void openDefaultCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            ResolveInfo res = this.getPackageManager().resolveActivity(intent, 0);
            intent = new Intent();
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        } catch (Exception e) {
            Log.i("Launch Activity", "Unable to launch camera: " + e);
        }
    }


    /**
     * Returns true straight away when the target exists, so an existing file is never overwritten.
     * Otherwise it reads the raw resource into a buffer sized from available() in one read,
     * creates the folder and writes the file, and any I/O error returns false. A call with folder
     * "sfx" and file "sfx_slowmo_start.wav" creates the file that exists() tests in onCreate.
     */
    public static boolean saveas(Context context, int resource, String folder, String filename) {
        String path = context.getApplicationInfo().dataDir + "/" + folder + "/";
        String fullpath = context.getApplicationInfo().dataDir + "/" + folder + "/" + filename;

        Log.d("DK", "internal path: " + fullpath);
        File target = new File(fullpath);
        if (target.exists()) {
            return true;
        }

        InputStream inputStream = context.getResources().openRawResource(resource);

        byte[] buffer;
        try {
            buffer = new byte[inputStream.available()];

            inputStream.read(buffer);
            inputStream.close();
        } catch (IOException e) {
            return false;
        }


        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream outStream = new FileOutputStream(fullpath)) {
            outStream.write(buffer);
            outStream.flush();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
