/*
 * Lets the user crop, and rotate if needed, the image given by the source_uri extra, then returns
 * the cropped image's content URI as cropped_uri with RESULT_OK. Cropping is asynchronous: the
 * Done button registers the completion listener and then starts the crop.
 */
package com.elrivia.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;

public class CropActivity extends AppCompatActivity {

    private CropImageView cropImageView;
    private Uri sourceUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        sourceUri = getIntent().getParcelableExtra("source_uri");

        // Without a source image there is nothing to crop, so the activity closes before any view
        // is set up.
        if (sourceUri == null) {
            Toast.makeText(this, "No image found to crop", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setImageUriAsync(sourceUri);

        // Grid shown always
        cropImageView.setGuidelines(CropImageView.Guidelines.ON);

        // Enable multi-touch resizing of the crop window
        cropImageView.setMultiTouchEnabled(true);

        // Rotate button
        findViewById(R.id.btnRotate).setOnClickListener(v ->
                cropImageView.rotateImage(90));

        // Done button
        findViewById(R.id.btnDone).setOnClickListener(v -> {
            // The listener is registered before croppedImageAsync starts, so the result is always
            // delivered to it; on failure the activity stays open so the user can try again.
            cropImageView.setOnCropImageCompleteListener((view, result) -> {
                if (result.isSuccessful()) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("cropped_uri", result.getUriContent());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    Toast.makeText(this, "Crop failed", Toast.LENGTH_SHORT).show();
                }
            });

            // JPEG at quality 90; zero width and height with RequestSizeOptions.NONE keep the
            // cropped region at its own size.
            cropImageView.croppedImageAsync(
                    Bitmap.CompressFormat.JPEG, 90,
                    0, 0,
                    CropImageView.RequestSizeOptions.NONE,
                    null
            );
        });
    }
}
