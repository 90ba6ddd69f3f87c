package lansalor.android.utility.cropimage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.theartofdev.edmodo.cropper.CropImage;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

/**
 * Lets the user pick an image and crop it. The result comes back to the fragment that started the
 * crop, whose onActivityResult must pass it to handleActivityResult.
 */
public class Cropper {
    private Context context;
    private CropListener listener;

    public Cropper(Context context, CropListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void cropSquare(Fragment fragment) {
        // Started for the fragment, so the result goes to that fragment's onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity().setAspectRatio(1, 1).start(context, fragment);
    }

    /**
     * Returns false for results of other requests. A cancelled pick is handled without a call to
     * the listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is left for the caller to handle.
        if (requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) return false;
        // A cancelled pick still returns true: the result belongs to this crop, and nothing needs
        // doing.
        if (resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // The crop ran but failed; the library's exception goes to onCropError.
            if (result.isSuccessful()) listener.onSucceed(result);
            else listener.onCropError(result.getError());
        }
        return true;
    }

    /**
     * Logs the failure and tells the user with a long toast.
     */
    public static void handleError(Exception error) {
        Log.e(Cropper.class.getSimpleName(), "Reading the cropped image failed", error);
        CSApplication.getInstance().longToast(R.string.msg_read_image_failure);
    }

    public static Bitmap transformToRound(Bitmap bitmap) {
        return transformToRound(bitmap, 0);
    }

    /**
     * Returns a copy with its corners rounded by radius pixels. A radius of 0 makes a circle of
     * the centred square of the bitmap.
     */
    public static Bitmap transformToRound(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // With radius 0 the output is a square of the shorter side. Example: 300x200 gives 200x200
        // with corner 100, a full circle.
        if (radius == 0) width = height = Math.min(width, height);
        float corner = radius == 0 ? width / 2f : radius;
        // ARGB_8888 has the alpha channel that the transparent corners need.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, width, height), corner, corner, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn; everything
        // outside stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the source. For 300x200 into 200x200 the draw starts at x = -50, y =
        // 0, trimming 50 px from each side.
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    public interface CropListener {
        void onSucceed(CropImage.ActivityResult result);

        void onCropError(Exception error);
    }
}
