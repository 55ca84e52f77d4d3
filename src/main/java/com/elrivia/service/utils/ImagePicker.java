package com.elrivia.service.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

/** Picks an image from the gallery or the camera, and reads the picked image back. */
public class ImagePicker {

    /** Where the camera was asked to write its photo, read back when the result has no data. */
    private static File sCameraFile;

    /** A chooser of gallery apps plus the camera, which writes its photo to outputFile. */
    public static Intent getPickImageIntent(Context mContext, File outputFile) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        Intent chooser = Intent.createChooser(pickIntent, "Select image");

        sCameraFile = outputFile;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri outputUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", outputFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            // A file outside the provider's paths: the camera returns a thumbnail instead.
            sCameraFile = null;
        }
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        return chooser;
    }

    /** The picked or photographed image, or null when nothing was picked. */
    public static Bitmap getImageFromResult(Context mContext, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (data != null && data.getData() != null) {
            try (InputStream in = mContext.getContentResolver().openInputStream(data.getData())) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return null;
            }
        }
        if (sCameraFile != null && sCameraFile.length() > 0) {
            return BitmapFactory.decodeFile(sCameraFile.getAbsolutePath());
        }
        Bundle extras = data != null ? data.getExtras() : null;
        Object thumbnail = extras != null ? extras.get("data") : null;
        return thumbnail instanceof Bitmap ? (Bitmap) thumbnail : null;
    }
}
