/*
 * Lists, as a test-settings page, the ad configuration for six fixed placement keys, one row per
 * placement. showAdInfo looks up each key through AdController and passes the result to addAdRow.
 * addAdRow turns the config fields into an HTML summary and appends a PreferenceView under the
 * row's title.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdParams;

import w.PreferenceView;

public class AdvertisementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_info);
        showAdInfo();
        setPageTitle(R.string.test_setting_advertisement_info);
    }

    public void showAdInfo() {
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_ad_info);
        addAdRow(AdController.getAdConfig("ymk_android_leaveapp_ad5"),
                listLayout, R.string.ad_back_key);
        addAdRow(AdController.getAdConfig("ymk_android_result_page_ad6"),
                listLayout, R.string.ad_result_page);
        addAdRow(AdController.getAdConfig("ymk_android_photopicker_ad5"),
                listLayout, R.string.ad_library_picker);
        addAdRow(AdController.getAdConfig("ymk_android_launcher_banner_ad2"),
                listLayout, R.string.ad_launcher_top_banner);
        addAdRow(AdController.getAdConfig("ymk_android_launcher_card_ad1"),
                listLayout, R.string.ad_launcher_live_card);
        addAdRow(AdController.getAdConfig("ymk_android_launcher_tile_ad4"),
                listLayout, R.string.ad_launcher_tile);
    }

    /**
     * Each non-empty field of adConfig adds its own two lines, a type and an id in bold blue. The
     * fields are checked independently, so one config can list several entries. A null config, or
     * one with no non-empty fields, still adds a row titled titleRes with an empty summary.
     */
    private void addAdRow(AdParams.AdConfig adConfig, LinearLayout parent, int titleRes) {
        StringBuilder sb = new StringBuilder();
        if (adConfig != null && !TextUtils.isEmpty(adConfig.imageUrl)) {
            // imageUrl, label and iconUrl each map to a fixed network label, and their values are
            // shown as that network's id.
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append("facebook").append("</b></font>").append("<br>");
            sb.append("Facebook id : ").append("<font color=\"#0000ff\"><b>").append(adConfig.imageUrl).append("</b></font>").append("<br>");
        }

        if (adConfig != null && !TextUtils.isEmpty(adConfig.label)) {
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append("google").append("</b></font>").append("<br>");
            sb.append("Google id : ").append("<font color=\"#0000ff\"><b>").append(adConfig.label).append("</b></font>").append("<br>");
        }

        if (adConfig != null && !TextUtils.isEmpty(adConfig.iconUrl)) {
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append("intowow").append("</b></font>").append("<br>");
            sb.append("Intowow id : ").append("<font color=\"#0000ff\"><b>").append(adConfig.iconUrl).append("</b></font>").append("<br>");
        }

        // For url, the type shown is adConfig.name rather than a fixed label.
        if (adConfig != null && !TextUtils.isEmpty(adConfig.url)) {
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append(adConfig.name).append("</b></font>").append("<br>");
            sb.append("Banner mediationId id : ").append("<font color=\"#0000ff\"><b>").append(adConfig.url).append("</b></font>").append("<br>");
        }

        // Html.fromHtml turns the font, bold and line-break tags into styled text for the summary.
        parent.addView(new PreferenceView.Builder(this)
                .setTitleRes(titleRes)
                .setSummary(Html.fromHtml(sb.toString()))
                .setLayout(R.layout.pf_preference_long_view)
                .build()
        );
    }
}
