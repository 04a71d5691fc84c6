/*
 * Camera screen that, after state restore, swaps in the last saved SKU and look selection from
 * preferences when the launching intent names neither a SKU nor a look.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyberlink.beautycircle.BeautyCirclePreferences;

public class LiveCameraActivity extends CameraActivity {

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Intent intent = getIntent();
        // Both extras must be null or empty for the swap; a null intent is left as is.
        if (intent != null
                && TextUtils.isEmpty(intent.getStringExtra("extra_sku_guid"))
                && TextUtils.isEmpty(intent.getStringExtra("extra_look_guid"))  ) {
            // A fresh intent, so every other extra of the original is dropped; an unset preference
            // yields a null extra.
            Intent newIntent = new Intent();
            // Only rebuilt intents carry LiveCameraMode set to true.
            newIntent.putExtra("LiveCameraMode",true);
            newIntent.putExtra("extra_sku_guid", BeautyCirclePreferences.get().getString("PREF_SKU_GUID", null));
            newIntent.putExtra("extra_sku_pattern_guid", BeautyCirclePreferences.get().getString("PREF_SKU_PATTERN_GUID", null));
            newIntent.putExtra("extra_sku_type", BeautyCirclePreferences.get().getString("PREF_SKU_TYPE", null));
            newIntent.putExtra("extra_sku_item_guid", BeautyCirclePreferences.get().getString("PREF_SKU_ITEM_GUID", null));
            newIntent.putExtra("extra_history_sku_list", BeautyCirclePreferences.get().getString("PREF_HISTORY_SKU_INFO", null));
            newIntent.putExtra("extra_look_guid", BeautyCirclePreferences.get().getString("PREF_LOOK_GUID", null));
            newIntent.putExtra("extra_download_url", BeautyCirclePreferences.get().getString("PREF_LOOK_DOWNLOAD_URL", null));
            setIntent(newIntent);
        }
    }
}
