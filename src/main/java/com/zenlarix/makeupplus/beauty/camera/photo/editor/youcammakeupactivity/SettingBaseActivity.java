package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SessionProvider;

/**
 * The base of the settings pages: lays out {@link #getLayoutId()}, has the page fill its rows in
 * {@link #populateMainLists()} and refresh them in {@link #bindBottomButtons()} on every resume.
 * It gives the pages a back listener, a feedback listener and busy sessions.
 */
public abstract class SettingBaseActivity extends BaseFragmentActivity {
    /** Busy sessions of this page. */
    protected final SessionProvider sessionProvider = new SessionProvider() {
        @Override
        public BusySession createSession(long id, int mode) {
            return SettingBaseActivity.this.createSession(id, mode);
        }

        @Override
        public BusySession createDefaultSession() {
            return SettingBaseActivity.this.createDefaultSession();
        }
    };

    protected final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Sends feedback: the user's mail or message app opens with the app version and the device
     * filled in, for the user to write and send.
     */
    protected final View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String about = getString(R.string.app_name) + " " + Globals.getVersionName()
                    + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n\n";
            final Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_feedback) + " - " + getString(R.string.app_name))
                    .putExtra(Intent.EXTRA_TEXT, about);
            try {
                startActivity(Intent.createChooser(send, getString(R.string.setting_feedback)));
            } catch (ActivityNotFoundException e) {
                Log.w(getPageTag(), "No app to send feedback", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        populateMainLists();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindBottomButtons();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage(getPageTag());
        super.onPause();
    }

    /** A busy session shown at once, closed by the caller. */
    protected BusySession startBusySession() {
        return createDefaultSession();
    }

    protected abstract int getLayoutId();

    /** The page's name, kept as the paused page. */
    protected abstract String getPageTag();

    /** Binds the rows of the page. */
    protected abstract void populateMainLists();

    /** Refreshes what the rows show (on every resume): the back button here. */
    protected void bindBottomButtons() {
        final View back = findViewById(R.id.btn_setting_back);
        if (back != null) {
            back.setOnClickListener(backListener);
        }
    }
}
