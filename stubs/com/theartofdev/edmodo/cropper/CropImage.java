// Stand-in for com.theartofdev.edmodo.cropper.CropImage: picks an image and crops its centre to the asked aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library, which shows its own crop screen, start here only opens the system image
 * picker, and getActivityResult crops the centre by itself with no user input, writing to the same
 * cropped.jpg in the cache dir each time rather than a new temporary file.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    // What the last start asked for; the picker's result carries only the picked image.
    private static Context context;
    private static int aspectRatioX, aspectRatioY;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * Reads the image picked for CROP_IMAGE_ACTIVITY_REQUEST_CODE, keeps the largest centred part
     * of it with the asked aspect ratio and writes that as a JPEG into the cache dir.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // Null data gives a failed result here, while the library returns null.
        if (data == null || data.getData() == null) {
            return new ActivityResult(null, new IllegalArgumentException("No image was picked"));
        }
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image == null) throw new IOException("Unreadable image: " + data.getData());
            int width = image.getWidth(), height = image.getHeight();
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                width = Math.min(width, Math.max(1, image.getHeight() * aspectRatioX / aspectRatioY));
                height = Math.min(height, Math.max(1, image.getWidth() * aspectRatioY / aspectRatioX));
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                    (image.getHeight() - height) / 2, width, height);
            File file = new File(context.getCacheDir(), "cropped.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return new ActivityResult(Uri.fromFile(file), null);
        } catch (IOException | RuntimeException e) {
            return new ActivityResult(null, e);
        }
    }

    public static final class ActivityBuilder {
        private int aspectRatioX, aspectRatioY;

        private ActivityBuilder() {
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        /**
         * Opens an image picker whose result comes back to the fragment's onActivityResult.
         */
        public void start(Context context, Fragment fragment) {
            CropImage.context = context.getApplicationContext();
            CropImage.aspectRatioX = aspectRatioX;
            CropImage.aspectRatioY = aspectRatioY;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        private ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
