package com.elrivia.service.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Utility {

    // An empty JPEG file in the app's Pictures folder (served by the FileProvider) for the camera to write to.
    public static File createTempImageFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
        } catch (IOException e) {
            return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        }
    }
}
