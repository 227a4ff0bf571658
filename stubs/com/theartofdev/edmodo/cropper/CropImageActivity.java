// A small replacement for the Android Image Cropper library, written for this project: crops the centre of a picture to the aspect ratio, scales it and saves a JPEG, without a screen.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] aspect = getIntent().getIntArrayExtra(CropImage.EXTRA_ASPECT);
        int[] size = getIntent().getIntArrayExtra(CropImage.EXTRA_SIZE);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture == null) throw new IOException("not a picture");
            int w = picture.getWidth(), h = picture.getHeight();
            int cw = Math.min(w, h * aspect[0] / aspect[1]), ch = Math.min(h, w * aspect[1] / aspect[0]);
            Bitmap cropped = Bitmap.createBitmap(picture, (w - cw) / 2, (h - ch) / 2, cw, ch);
            if (size[0] > 0 && size[1] > 0) cropped = Bitmap.createScaledBitmap(cropped, size[0], size[1], true);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
