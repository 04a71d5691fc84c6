package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;

/**
 * The download page of extra content of one category (accessories, face paint, SKU packs). The
 * panels start it with the category's id, name and type; with "back to main" set, leaving the
 * page returns to the launcher.
 */
public class ExtraDownloadActivity extends BaseFragmentActivity {
    static final String KEY_CATEGORY_ID = "KEY_EXTRA_DOWNLOAD_CATEGORY_ID";
    static final String KEY_CATEGORY_NAME = "KEY_EXTRA_DOWNLOAD_CATEGORY_NAME";
    static final String KEY_CATEGORY_TYPE = "KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE";
    static final String KEY_BACK_TO_MAIN = "KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN";
    static final String KEY_HIDE_TOP_NEW_TAB = "KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB";

    protected long categoryId;
    protected CategoryType categoryType;
    protected boolean hideTopNewTab;
    private boolean backToMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        categoryId = intent.getLongExtra(KEY_CATEGORY_ID, -1L);
        categoryType = (CategoryType) intent.getSerializableExtra(KEY_CATEGORY_TYPE);
        backToMain = intent.getBooleanExtra(KEY_BACK_TO_MAIN, false);
        hideTopNewTab = intent.getBooleanExtra(KEY_HIDE_TOP_NEW_TAB, false);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        title.setText(intent.getStringExtra(KEY_CATEGORY_NAME));
        title.setTextSize(20f);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        if (backToMain) {
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }
}
