/*
 * A PostActivity that hides the general bottom bar once the parent has built its layout.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.Bundle;
import android.view.View;

import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * PostActivity that hides the general bottom bar.
 */
public final class AiBaPostActivity extends PostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar is looked up after super.onCreate has built the layout; a layout without it is
        // left alone.
        View bottomBar = findViewById(R.id.general_bottom_bar);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }
}
