package com.norvario.bld.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Opens CropImageActivity for a picture. The result comes back to onActivityResult with
 * REQUEST_CROP; on RESULT_OK the cropped JPEG has been written to the destination Uri.
 */
public class Crop {
    public static final int REQUEST_CROP = 6709;
    static final String EXTRA_SQUARE = "square";

    private final Intent intent = new Intent();

    private Crop(Uri source, Uri destination) {
        intent.setData(source);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /**
     * 裁剪为正方形
     */
    public Crop asSquare() {
        intent.putExtra(EXTRA_SQUARE, true);
        return this;
    }

    public void start(Activity activity) {
        intent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
