/*
 * Shows a read-only list of content format versions. onCreate inflates the layout, appends one row
 * per version to its container, then sets the title. The makeup template version comes from
 * TemplateUtils; the other three values are fixed strings in this code. Each row is made with the
 * builder of TestSettingActivity.PreferenceItem.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;

public class ContentVersionInfoActivity extends BaseActivity {
    public void addVersionRows() {
        // Must run after setContentView; otherwise the container lookup returns null and addView
        // throws.
        LinearLayout container = (LinearLayout) findViewById(R.id.list_content_version_info);
        // The "" + concatenation turns the numeric constant into the string that value takes.
        container.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_makeup_version)
                .value("" + TemplateUtils.TEMPLATE_VERSION)
                .build());
        container.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_sku_format_version)
                .value("4.0")
                .build());
        container.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_makeup_collection_version)
                .value("4.0")
                .build());
        container.addView(new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_sku_set_version)
                .value("2.0")
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_version_info);
        addVersionRows();
        showTitle(R.string.test_setting_content_version_info);
    }
}
