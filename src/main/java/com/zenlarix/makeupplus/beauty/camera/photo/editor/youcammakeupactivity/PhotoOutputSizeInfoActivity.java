/*
 * Shows a read-only list of photo output-size figures. It has one row per supported photo quality
 * with that quality's maximum size, then rows for the GPU texture limits, the largest back-camera
 * resolution and the current memory criteria. onCreate sets the layout, fills the list, then sets
 * the title.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.pf.common.gl.GlLimits;

public class PhotoOutputSizeInfoActivity extends BaseActivity {

    /**
     * Each row is a title and a value string added to list_output_size_info. Numbers become text
     * through string concatenation, so they show as plain decimals.
     */
    public void addOutputSizeRows() {
        LinearLayout pl = (LinearLayout) findViewById(R.id.list_output_size_info);

        // Rows appear in whatever order supportedValues returns.
        for (PhotoQuality pq : PhotoQuality.supportedValues()) {
            pl.addView(new TestSettingActivity.PreferenceItem(this)
                    .title((pq.getNameResId()))
                    .value("" + PhotoQuality.getMaxSize(pq))
                    .build());
        }

        pl.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_max_length_between_GPU_texture)
                .value("" + PhotoQuality.getMaxTextureLength())
                .build());

        pl.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_device_texture_size)
                .value("" + GlLimits.MAX_TEXTURE_SIZE)
                .build());

        // Only the back-facing camera is queried.
        pl.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_camera_biggest_resolution)
                .value(QuickLaunchPreferenceHelper.getMaxCameraResolution(CameraInfo.CAMERA_FACING_BACK) + "")
                .build());

        // Shows the enum constant's name exactly as declared.
        pl.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_memory_criteria)
                .value(PhotoQuality.MemoryCriteria.current().name())
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_output_size_info);

        addOutputSizeRows();

        setTopBarTitle(R.string.test_setting_title_photo_output_size);
    }
}
