package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;

import java.util.ArrayList;

/**
 * The week-star page of a launcher banner: the banner's try image and a button that tries the
 * star's look on the makeup camera. Extras: guid (the banner), Guid (the look guids), Button (the
 * button text) and ImageURI (the path of the downloaded try image). Back returns to the launcher.
 */
public class WeekStarActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> lookGuids = getIntent().getStringArrayListExtra("Guid");
        final String buttonText = getIntent().getStringExtra("Button");
        final String imagePath = getIntent().getStringExtra("ImageURI");

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        final ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        final Bitmap bitmap = TextUtils.isEmpty(imagePath) ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        final Button tryButton = new Button(this);
        tryButton.setText(TextUtils.isEmpty(buttonText) ? getString(android.R.string.ok) : buttonText);
        tryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tryButton.setEnabled(lookGuids != null && !lookGuids.isEmpty());
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first look of the week is tried on the live camera.
                IntentHelper.openActionUrl(WeekStarActivity.this,
                        "ymk://action/trymakeupcamlooks/?Guid=" + Uri.encode(lookGuids.get(0)), null, null);
                finish();
            }
        });
        root.addView(tryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    protected boolean handleBack() {
        // The launcher was closed when this page opened.
        IntentHelper.startHome(this);
        finish();
        return true;
    }
}
