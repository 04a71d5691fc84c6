/*
 * Shows the consultation customer list by reusing the calling-history layout with a different
 * title and hosting a CustomerListFragment in its container. Both the on-screen back button and
 * the system back key go to the fragment's goBack. Only when no fragment exists does back start
 * the launcher and close this screen. onPause records this page's name in Globals.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;

public class CustomerListActivity extends BaseFragmentActivity {
    private CustomerListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the calling-history layout, so the title view, back button and fragment_container
        // ids come from that layout.
        setContentView(R.layout.activity_calling_history);

        ((TextView)findViewById(R.id.title)).setText(R.string.consultation_customer_list);
        findViewById(R.id.history_back_button).setOnClickListener(this::onBackButtonClick);

        setupFragment();
    }

    @SuppressWarnings("unused")
    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        // Records the page name in Globals before the superclass pause runs.
        Globals.getInstance().setPausedPage("CUSTOMER_LIST_ACTIVITY");

        super.onPause();
    }

    private void setupFragment() {
        listFragment = new CustomerListFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, listFragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        if (listFragment != null) {
            listFragment.goBack();
        } else {
            // This fallback starts the launcher without task flags, unlike the history screen's
            // launcher path, which clears the task.
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
        }
    }
}
