/*
 * Full-screen viewer for one image. The caller passes a path or URL, Glide loads it into a
 * zoomable PhotoView, and a tap on the image closes the page.
 */
package com.norvario.bld.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.norvario.bld.R;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.widget.photoview.OnViewTapListener;
import com.norvario.bld.widget.photoview.PhotoView;

import java.io.File;

/**
 * 照片详细页
 */
public class PhotoActivity extends BaseActivity {

    public static void startActivity(Activity context, String path) {
        // Skips the launch when Utils.isDestroyed reports that the calling activity is gone.
        if (Utils.isDestroyed(context)) return;
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        String path = getIntent().getStringExtra("path");
        // centerInside fits the whole image without cropping. The loading and error images cover
        // slow or failed loads.
        RequestOptions options = new RequestOptions().centerInside()
                .placeholder(R.mipmap.uni_loading_circle_pic)
                .error(R.mipmap.img_photo02);

        PhotoView imageView = findViewById(R.id.iv);
        GlideAPP.load(this, path, options, imageView);
        // The file name is shown only for an existing local file. A remote URL or a missing file
        // leaves the title as the layout sets it.
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                TextView tv_file_name = findViewById(R.id.tv_title);
                tv_file_name.setText(file.getName());
            }
        }

        // Any tap on the image closes the viewer.
        imageView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
    }

}
