/*
 * Base activity that adds runtime-permission helpers and a token getter on top of SupportActivity,
 * and subclasses must implement ClickTabListener. The check-and-request methods return true when
 * all their permissions are granted. Otherwise they start the system request and return false, and
 * the outcome arrives later in onRequestPermissionsResult under the request code passed, which the
 * constants here keep apart. checkCameraPermission only checks and never requests.
 */
package com.elrivia.service.support;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elrivia.service.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionActivity extends SupportActivity {

    protected final static int REQUEST_CALL_PERMISSION = 1;
    protected final static int REQUEST_FINE_LOCATION_PERMISSION = 3;
    protected final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 4;
    protected final static int REQUEST_WRITE_STORAGE_PERMISSION = 12;

    /**
     * Static, so the value is shared by every instance of every subclass in the process rather
     * than kept per screen.
     */
    public static int permissionType = 0;

    public String getUserAuth() {
        // Reads the token through the AppSettings instance obtained with this activity as context.
        return AppSettings.getInstance(this).getToken();
    }

    /*
     * PERMISSION HELPER
     */

    public boolean checkAndRequestPermissions() {


        // Each check yields PERMISSION_GRANTED or PERMISSION_DENIED, and only the denied ones are
        // collected below, so a later call asks just for what is still missing.
        int phonestate = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        int writeStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (phonestate != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (location != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (writeStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // Request code 4 routes the result of this combined request to one branch of
            // onRequestPermissionsResult; false here means not granted yet, not refused.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }


    // GPS
    @TargetApi(23)
    public boolean checkAndRequestLocationPermission(Context mContext) {
        // True needs both fine and coarse location; if either is missing, both are requested
        // together.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int hasCoarsePermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        int hasFinePermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasCoarsePermission == PackageManager.PERMISSION_GRANTED && hasFinePermission == PackageManager.PERMISSION_GRANTED)

        {
            return true;
        } else {
            // The checks use mContext, but the request always goes through this activity, using
            // Activity.requestPermissions from API 23.
            requestPermissions(permissions, REQUEST_FINE_LOCATION_PERMISSION);
            return false;
        }
    }


    // Camera
    public boolean checkCameraPermission(Activity mContext) {

        String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String CAMERA = Manifest.permission.CAMERA;
        int hasStoragePermission = ActivityCompat.checkSelfPermission(mContext, WRITE_STORAGE_PERMISSION);
        int hasCameraPermission = ActivityCompat.checkSelfPermission(mContext, CAMERA);

        String[] permissions = {WRITE_STORAGE_PERMISSION, CAMERA};

        // True only when both storage and camera are granted; nothing is requested, so on false
        // the caller must ask for them itself.
        return hasStoragePermission == PackageManager.PERMISSION_GRANTED &&
                hasCameraPermission == PackageManager.PERMISSION_GRANTED;

    }


    @TargetApi(23)
    public boolean checkReadWriteStoragePermission(Context mContext) {
        String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String CAMERA = Manifest.permission.CAMERA;
        int hasStoragePermission = ActivityCompat.checkSelfPermission(mContext, WRITE_STORAGE_PERMISSION);
        int hasCameraPermission = ActivityCompat.checkSelfPermission(mContext, CAMERA);

        String[] permissions = {WRITE_STORAGE_PERMISSION, CAMERA};

        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED &&
                hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Code 12 covers storage and camera together, so this result is told apart from the
            // location request's code 3.
            requestPermissions(permissions, REQUEST_WRITE_STORAGE_PERMISSION);
            return false;
        }
    }

    /**
     * Each subclass must supply this to attach its handling to the two given tab buttons.
     */
    public abstract void ClickTabListener(Button btnAppointment, Button btnHistory);
}
