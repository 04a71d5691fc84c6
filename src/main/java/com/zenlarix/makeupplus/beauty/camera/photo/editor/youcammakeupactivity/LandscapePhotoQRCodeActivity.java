/*
 * Adds a landscape lock, used when the brand config asks for it, to the photo QR code screen. It
 * wires the collage close button to open the brand action and then hides that button.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

public class LandscapePhotoQRCodeActivity extends PhotoQRCodeActivity implements LandscapeCapableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConsultationModeUnit.getCurrentBrandConfig().isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        View closeButton = findViewById(R.id.collageCloseButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsultationModeUnit.openBrandAction(LandscapePhotoQRCodeActivity.this);
                }
            });
            // The button is hidden right after its listener is set, so the listener only acts if
            // other code makes it visible again.
            closeButton.setVisibility(View.GONE);
        }
    }

}
