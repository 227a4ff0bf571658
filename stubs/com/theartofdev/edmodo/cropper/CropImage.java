// A small replacement for the Android Image Cropper library, written for this project: starts CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the URI with int-array aspect (default 1:1) and size (default 0x0) extras under request
 * code 203; the result is just the returned intent's data URI.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_ASPECT = "aspect", EXTRA_SIZE = "size";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri uri;
        private int[] aspect = {1, 1}, size = {0, 0};

        ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            aspect = new int[]{x, y};
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            size = new int[]{width, height};
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class).setData(uri)
                    .putExtra(EXTRA_ASPECT, aspect).putExtra(EXTRA_SIZE, size), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
