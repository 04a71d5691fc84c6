/*
 * Loads the signed-in user's privacy settings, then builds one or two switches from them: message
 * requests, shown only when messaging is enabled, and auto-follow for new followers. Flipping a
 * switch sends only its own field to the server and passes null for the other. The switches are
 * added only after the load finishes, and the loading indicator shows in the meantime. The screen
 * reuses the notification-settings layout and paused-page name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.cyberlink.beautycircle.model.UserSetting;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import w.PreferenceView;

public class PrivacySettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification-settings layout is reused; the switches go into its
        // item_notify_linearLayout.
        setContentView(R.layout.activity_notification_settings);
        setTopBarTitle(R.string.setting_privacy);
        loadPrivacySettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    private final CompoundButton.OnCheckedChangeListener messageRequestListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // With no account token the call is skipped, so the change exists only on screen. The
            // null second argument leaves the follow setting out of the update.
            String accountId = AccountManager.getAccountToken();
            if (null != accountId) {
                NetworkUser.updatePrivacySetting(accountId, null, checked);
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener followListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            String accountId = AccountManager.getAccountToken();
            if (null != accountId) {
                // The null third argument leaves the message setting out of the update.
                NetworkUser.updatePrivacySetting(accountId, checked, null);
            }
        }
    };

    protected void loadPrivacySettings() {
        showLoading();
        new PromisedTask<Void, Void, UserSetting>() {
            @Override
            protected UserSetting run(Void aVoid) {
                // With no user id the task returns null, and both switches are built as off.
                Long accountId = AccountManager.getUserId();
                if (accountId != null) {
                    try {
                        // Blocks on the returned future until the settings arrive.
                        return NetworkUser.getUserSetting(accountId).get();
                    } catch (CancellationException | InterruptedException | ExecutionException e) {
                        // On failure, loading is hidden here and null is returned. onDone still
                        // builds both switches as off and hides loading again.
                        hideLoading();
                        Log.e("PrivacySettingsActivity", "", e);
                        return null;
                    }
                }
                return null;
            }
        }.execute(null).then(new PromisedTask.TaskCallback<UserSetting>() {
            @Override
            protected void onDone(UserSetting userSetting) {
                bindSettings(userSetting);
            }

            protected void bindSettings(UserSetting userSetting) {
                boolean messageNotFollowed = false;
                boolean autoFollow = false;
                if (null != userSetting) {
                    // Each missing field falls back to false on its own, so a partial setting
                    // object still binds.
                    messageNotFollowed = (userSetting.messageNotFollowed != null) ? userSetting.messageNotFollowed : messageNotFollowed;
                    autoFollow = (userSetting.autoFollow != null) ? userSetting.autoFollow : autoFollow;
                }
                LinearLayout list = (LinearLayout) findViewById(R.id.item_notify_linearLayout);
                // The message switch appears only when messaging is enabled; the follow switch is
                // always added.
                if (BcLib.isMessagingEnabled()) {
                    list.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                            .title(R.string.privacy_auto_accept_message_request)
                            .onCheckedChangeListener(messageRequestListener)
                            .checked(messageNotFollowed)
                            .build());
                }
                list.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                        .title(R.string.privacy_auto_follow_new_followers)
                        .onCheckedChangeListener(followListener)
                        .checked(autoFollow)
                        .build());
                hideLoading();
            }

            @Override
            protected void onError(int status) {
                // Hides the loading indicator before the superclass handles the status. No
                // switches are added on this path.
                hideLoading();
                super.onError(status);
            }
        });
    }

    @Override
    protected void setTopBarTitle(int resId) {
        // When the top bar fragment exists, its mode is set before the superclass applies the
        // title.
        TopBarFragment barFragment = getTopBarFragment();
        if (barFragment != null) {
            barFragment.setTopBarMode(2);
        }

        super.setTopBarTitle(resId);
    }
}
