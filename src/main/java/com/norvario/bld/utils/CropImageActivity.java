/*
 * Shows the picture named by the intent's data Uri, optionally cut to its centred square, and
 * writes it to the Uri in MediaStore.EXTRA_OUTPUT when the user confirms. onCreate reads the
 * output Uri and decodes the picture through decode, which shrinks it to fit the screen. The
 * result is kept in cropped, and save later writes that bitmap to output. A failed decode or a
 * missing output ends the screen at once without setting a result.
 */
package com.norvario.bld.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.model.DpOrSpConstant;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen opened by Crop. Shows the picture (the largest centred square when asked for a
 * square); confirm writes it as JPEG to the output Uri and returns RESULT_OK, back returns
 * RESULT_CANCELED.
 */
public class CropImageActivity extends BaseActivity {
    /**
     * Assigned only after onCreate's null check passes, and save depends on that.
     */
    private Bitmap cropped;
    private Uri output;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        findCommonToolbar("裁剪图片").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Checked together with the decode result, so a missing destination closes the screen
        // before any picture is shown.
        output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = decode(getIntent().getData());
        if (bitmap == null || output == null) {
            showToast("图片加载失败");
            // Finishing without setResult hands the caller RESULT_CANCELED.
            finish();
            return;
        }
        if (getIntent().getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // For example, 3000x2000 gives side 2000 and a source origin of (500, 0).
            cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        } else {
            cropped = bitmap;
        }
        ((ImageView) findViewById(R.id.iv_crop)).setImageBitmap(cropped);

        TextView btn_confirm = Utils.getTextView(this, R.id.btn_confirm, DpOrSpConstant._32);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Decodes with a power-of-two inSampleSize so the picture is no larger than the screen.
     */
    private Bitmap decode(Uri uri) {
        if (uri == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size and allocates no pixels. The stream is used up,
            // so the second pass opens a new one.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            if (in != null) in.close();
            // Reached when the data cannot be decoded as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The longest screen side caps both picture sides, so the result fits in either
            // orientation.
            int max = Math.max(dm.widthPixels, dm.heightPixels);
            options.inSampleSize = 1;
            // Example: screen 1080x2340 and picture 4000x3000: 4000/1 > 2340 doubles the sample
            // size to 2, then 2000 <= 2340 stops the loop, giving about 2000x1500.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > max) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (in != null) in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void save() {
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(output);
            // A missing stream or a failed compress keeps the screen open, so the user can press
            // confirm again.
            if (out == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                showToast("图片保存失败");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast("图片保存失败");
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The output Uri is also returned as the result's data.
        setResult(RESULT_OK, new Intent().setData(output));
        finish();
    }
}
