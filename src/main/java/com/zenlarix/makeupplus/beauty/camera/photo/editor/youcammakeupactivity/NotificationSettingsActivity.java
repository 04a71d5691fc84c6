/*
 * Adds a push-notification switch to a notification-settings screen and saves a change only after
 * a server opt-in request succeeds. onCreate sets the layout resource before the superclass builds
 * the screen. addPushPreference puts the switch ahead of whatever the superclass adds. The
 * switch's listener sends the request; on success it stores the value in three places, and on
 * failure it flips the switch back. The latest subscription is held in disposable, which onDestroy
 * disposes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.cyberlink.beautycircle.controller.activity.EditNotificationActivity;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.StoreProvider;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import w.PreferenceView;
import w.dialogs.AlertDialog;

public class NotificationSettingsActivity extends EditNotificationActivity {

    /**
     * Starts as an already-disposed handle, so onDestroy can call dispose even when no request was
     * ever made. Each switch change replaces it with the newest subscription.
     */
    private Disposable disposable = Disposables.disposed();
    /**
     * Kept so the error handler can return the switch to its previous state.
     */
    private PreferenceView preferenceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so any use of layoutResId during the superclass's
        // creation sees this layout.
        layoutResId = R.layout.activity_notification_settings;
        super.onCreate(savedInstanceState);
        // Cleared after super.onCreate, so it overrides any value the superclass set while
        // creating the screen.
        editEnabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        // Records this screen in Globals under notificationsSettingPage while paused; onResume
        // clears it back to null.
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any request still in flight, so its callbacks do not touch the views of a
        // destroyed activity.
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void addPushPreference() {
        // The switch starts from the stored push flag and is added before the superclass's own
        // preferences.
        itemContainer.addView(preferenceView = new PreferenceView.Builder(this)
                .title(R.string.push_notifications_events_and_version_updates)
                .onCheckedChangeListener(checkedChangeListener)
                .checked(PreferenceHelper.isPushEnabled())
                .build());
        super.addPushPreference();
    }

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
            // Skips when the switch already matches the stored flag. This keeps the revert in the
            // error handler from sending a second request: if setChecked(!checked) fires this
            // listener, !checked equals the stored value, so isChanged returns false.
            if (!isChanged(checked)) {
                return;
            }

            disposable = requestOptIn(checked)
                    .map(new Function<BaseResponse, BaseResponse>() {
                        @Override
                        public BaseResponse apply(BaseResponse response) throws Exception {
                            if (response.getStatus() == YMKNetworkAPI.ResponseStatus.ERROR) {
                                // an ERROR status goes to the error handler
                                throw new YMKNetworkAPI.StatusErrorException();
                            }
                            return response;
                        }
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BaseResponse>() {
                           @Override
                           public void accept(BaseResponse response) throws Exception {
                               // Runs on the main thread after any response whose status is not
                               // ERROR. It stores the flag, disables rule notifications when push
                               // is off, and sets the push manager to match.
                               PreferenceHelper.setPushEnabled(checked);
                               com.perfectcorp.rulenotification.RuleNotification.setDisabled(!checked);
                               com.pf.common.push.PushManager.setEnabled(checked);
                           }
                       },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // Every failure shows the same dialog, whether it is a network
                                    // error or the StatusErrorException thrown for an ERROR
                                    // status.
                                    new AlertDialog.AlertDialogBuilder(NotificationSettingsActivity.this)
                                            .simpleStyle()
                                            .message(errorMessageRes(throwable))
                                            .positiveButton(R.string.dialog_Ok, null)
                                            .build()
                                            .show();
                                    // Nothing was saved, so the switch goes back to the value it
                                    // had before the tap.
                                    preferenceView.setChecked(!checked);
                                }

                                private int errorMessageRes(Throwable throwable) {
                                    // Ignores the throwable and returns a single message for all
                                    // errors.
                                    return R.string.network_not_available;
                                }
                            });
        }

        private boolean isChanged(boolean newValue) {
            // Compares against the stored flag, not the switch's previous state on screen.
            return PreferenceHelper.isPushEnabled() != newValue;
        }

        private Single<BaseResponse> requestOptIn(boolean optIn) {
            // In the China store no request is sent. A new empty BaseResponse goes through the
            // same map step and subscriber instead.
            if (StoreProvider.CURRENT.isChina()) {
                return Single.just(new BaseResponse());
            }
            // Otherwise builds the opt-in request for the new value and runs it with the network
            // schedulers and the io scheduler.
            return RequestBuilderHelper.pushNotificationRequest(optIn)
                    .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io());
        }
    };

    @Override
    protected void setTopBarTitle(int resId) {
        TopBarFragment barFragment = getTopBarFragment();
        if (barFragment != null) {
            // When the top bar fragment exists, its mode is set before the superclass applies the
            // title.
            barFragment.setTopBarMode(2);
        }

        super.setTopBarTitle(resId);
    }
}
