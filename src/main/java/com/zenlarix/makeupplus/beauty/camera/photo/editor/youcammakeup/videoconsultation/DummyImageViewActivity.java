/*
 * Shows a full-screen background image named by the BACKGROUND_URL extra, with a translucent
 * overlay image on top. A missing extra hides both views. An empty extra loads the
 * bc_avatar_mugshot drawable, and any other value is parsed as a URI and loaded with Glide. With
 * the BACKGROUND_WITH_BLUR_EFFECT extra set, the image is loaded through a BlurTransformation.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.glide.transform.BlurTransformation;
import com.pf.common.utility.Log;

/**
 * Display an ImageView
 */
public class DummyImageViewActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_imageview);
        String backgroundUrl = getIntent().getStringExtra("BACKGROUND_URL");
        ImageView imgBg = findViewById(R.id.background);
        ImageView imgGlass = findViewById(R.id.blackGlass);

        Log.debug("DummyImageViewActivity", "backgroundUrl: " + backgroundUrl);
        // Only null hides the images; an empty string still shows them, with the placeholder
        // drawable.
        if (backgroundUrl == null) {
            imgBg.setVisibility(View.GONE);
            imgGlass.setVisibility(View.GONE);
        } else {
            imgBg.setVisibility(View.VISIBLE);
            imgGlass.setVisibility(View.VISIBLE);

            // Image alpha runs from 0 to 255, so 102 makes the overlay 40% opaque (102 / 255 =
            // 0.4).
            imgGlass.setImageAlpha(102);

            if (getIntent().getBooleanExtra("BACKGROUND_WITH_BLUR_EFFECT", false)) {
                Log.debug("DummyImageViewActivity", "with BlurEffect");
                // BlurTransformation receives this activity, 0.1f and 32 as given; the non-blur
                // branch loads the same source without it.
                Glide.with(this)
                        .load(backgroundUrl.isEmpty() ? R.drawable.bc_avatar_mugshot : Uri.parse(backgroundUrl))
                        .apply(new RequestOptions().transform(new BlurTransformation(this, 0.1f, 32)))
                        .into(imgBg);
            } else {
                Log.debug("DummyImageViewActivity", "without BlurEffect");
                Glide.with(this)
                        .load(backgroundUrl.isEmpty() ? R.drawable.bc_avatar_mugshot : Uri.parse(backgroundUrl))
                        .into(imgBg);
            }
        }
    }
}
