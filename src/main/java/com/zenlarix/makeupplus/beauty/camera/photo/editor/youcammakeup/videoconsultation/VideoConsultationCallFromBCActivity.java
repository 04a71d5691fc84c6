/*
 * Transparent activity that offers a one-to-one video call with a brand or a single BA and leaves
 * with a fade-out when the user declines or taps outside. onCreate fetches the remote settings and
 * stops early if an app update is required or the logged-in user is under the minimum age;
 * otherwise readIntentExtras picks the call target and shows either the call dialog or a
 * nobody-online prompt. Pressing call requires a logged-in user, then permissions, then a credit
 * check against the per-minute fee. Only then is a call id requested and the meeting started.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.cyberlink.beautycircle.controller.clflurry.LoginSourceEvent;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.BrandCallDialog;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AppFlags;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.Date;

import w.dialogs.AlertDialog;

public class VideoConsultationCallFromBCActivity extends BaseFragmentActivity {

    /**
     * Created only in showCallDialog, so startCall and the login callback rely on the call dialog
     * having been shown first.
     */
    private BrandCallDialog brandCallDialog;

    /**
     * BA when the extras carry a non-empty BAId, otherwise BRAND; noOneOnlineStringRes and the
     * caller name and avatar keys follow the same choice.
     */
    private BrandCallDialog.CallFromWhere callFromWhere;

    private String callerAvatar;
    private String callerName;

    private String brandId;
    private String baId;
    private String feePerMin;
    private boolean isFree;
    private String brandServiceHour;
    private String minimumAppVersion;
    private String previousPage;

    /**
     * Stays 0 until the settings callback reads it, so with incomplete settings the later age
     * check in requestLogin compares against 0.
     */
    private int minAge;

    /**
     * String resource for the offline prompt; it must contain a format placeholder, since
     * showNobodyOnlinePrompt inserts callerName there and colours it.
     */
    private int noOneOnlineStringRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);

        final View itemOutside = findViewById(R.id.itemOutside);
        if (itemOutside != null) {
            itemOutside.setOnClickListener(this::onOutsideClick);
        }
        // Every step after the settings fetch runs inside this callback, so the activity shows
        // only its transparent layout until the fetch completes.
        DoNetworkManager.fetchInstance().addCallback(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object result) {
                final DoNetworkManager config = (DoNetworkManager) result;

                // Missing settings skip the version and age gates entirely rather than blocking
                // the call.
                if (config == null ||
                        config.settings == null ||
                        config.settings.misc == null ||
                        config.settings.misc.appVer == null) {

                    readIntentExtras();
                    return;
                }

                minimumAppVersion = config.settings.misc.appVer.minimum;
                minAge = config.settings.misc.minAge;

                if (VideoConsultationUtility.isUpdateRequired(minimumAppVersion)) {
                    VideoConsultationUtility.showUpdateDialog(VideoConsultationCallFromBCActivity.this, this::finishOnCancel);
                    return;
                }

                // The age gate applies only to a user who is already logged in; a guest passes
                // here and is checked again after logging in.
                if (AccountManager.getCurrentUserInfo() != null && AccountManager.getUserAge(new Date()) < minAge) {
                    VideoConsultationUtility.showMessageDialog(VideoConsultationCallFromBCActivity.this, String.format(getString(R.string.min_age_prompt), minAge), this::finishOnOk);
                    return;
                }

                readIntentExtras();
            }

            private void finishOnCancel(DialogInterface dialogInterface, int i) {
                finishActivity();
            }

            private void finishOnOk(DialogInterface dialogInterface, int i) {
                finishActivity();
            }
        });
    }

    private void onOutsideClick(View view) {
        finishActivity();
    }

    private void readIntentExtras() {
        final Bundle bundle = getIntent().getExtras();
        // With no extras nothing is shown and the activity stays open until the user taps outside.
        if (bundle != null) {
            brandId = bundle.getString("BrandId", "");
            // The value is read but not stored.
            bundle.getString("BrandServerId", "");
            String brandActiveBA = bundle.getString("BrandActiveBA", "0");
            brandServiceHour = bundle.getString("BrandServiceHour", "");
            baId = bundle.getString("BAId", null);
            String baIsActive = bundle.getString("BAIsActive", "");
            feePerMin = bundle.getString("FeePerMin", "0");
            previousPage = bundle.getString("PreviousPage", "");


            callFromWhere = TextUtils.isEmpty(baId) ? BrandCallDialog.CallFromWhere.BRAND : BrandCallDialog.CallFromWhere.BA;
            noOneOnlineStringRes = TextUtils.isEmpty(baId) ? R.string.brand_ba_nobody_online : R.string.ba_is_not_online;

            callerName = bundle.getString(TextUtils.isEmpty(baId) ? "BrandName" : "BAName", "");
            callerAvatar = bundle.getString(TextUtils.isEmpty(baId) ? "BrandAvatar" : "BAAvatar", "");
            // feePerMin must parse as a decimal integer; a missing extra defaults to "0", which
            // makes the call free.
            isFree = TestConfigHelper.getInstance().isFreeCall() || Integer.valueOf(feePerMin) == 0;

            // Either signal is enough: a brand count above zero, or "true" (case-insensitive) for
            // the BA. The defaults "0" and "" both count as offline.
            final boolean somebodyOnline = Integer.valueOf(brandActiveBA) > 0 || Boolean.valueOf(baIsActive);
            if (somebodyOnline) {
                showCallDialog();
            } else {
                showNobodyOnlinePrompt();
            }
        }
    }

    /**
     * Sums the regular credit and the time-limited coins; returns 0 when no user is logged in or
     * the user has no credit record.
     */
    private static long getTotalCredit() {
        final UserInfo userInfo = AccountManager.getCurrentUserInfo();
        return userInfo != null && userInfo.credit != null ? AppFlags.toLong(userInfo.credit.credit) + AppFlags.toLong(userInfo.credit.timeLimitCoin) : 0;
    }

    private void showCallDialog() {
        brandCallDialog = new BrandCallDialog.Builder(this, isFree, callerName, callFromWhere)
                .setFeePerMin(Integer.valueOf(feePerMin))
                .setOnCallClickListener(this::startCall)
                .setCancelable(true)
                .setOnCancelClickListener(this::onCancelClick)
                .show();
    }

    /**
     * A user counts as logged in only with a non-zero id and a non-empty display name; otherwise
     * the dialog stays open and login is requested.
     */
    private void startCall(View view) {
        final int costPerMin = Integer.valueOf(feePerMin);
        final UserInfo userInfo = AccountManager.getCurrentUserInfo();

        if (userInfo != null && userInfo.id != 0 && !TextUtils.isEmpty(userInfo.displayName)) {
            // The dialog is closed before permissions are requested, so the permission prompt is
            // not stacked on top of it.
            brandCallDialog.dismiss();

            final PermissionFlow permissionFlow = VideoConsultationUtility.createPermissionBuilder(this).build();
            permissionFlow.request().subscribe(new CallPermissionCallback(permissionFlow, userInfo, costPerMin), RxSchedulers.LOG_ERROR);
        } else {
            requestLogin();
        }
    }

    private void onCancelClick(View view) {
        finishActivity();
    }

    private void startVideoCall(final UserInfo friend) {
        // The call id arrives off the main thread; observeOn moves the callback to the UI thread
        // before startMeeting runs. Errors are only logged, leaving the activity open.
        DoNetworkCall.getInstance().requestCallId().toSingle().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>()  {
            @Override
            public void accept(DoNetworkCall.GetCallIdResponse getCallIdResponse) throws Exception {
                // Set in a static field before the meeting starts so that call events can report
                // which page led here.
                YMKOneToOneCallingEvent.previousPage = previousPage;
                MeetingInfo meetingInfo = new MeetingInfo.MeetingInfoBuilder()
                        .callId(getCallIdResponse.getCallId())
                        .role(0)
                        .accountId(friend.id)
                        .accessToken(AccountManager.getAccountToken())
                        .displayName(friend.displayName)
                        .brandId(String.valueOf(brandId))
                        .meetingType(0)
                        .title(callerName)
                        .avatarUrl(callerAvatar)
                        .baId(baId)
                        .freeMode(isFree)
                        .build();
                VideoConsultationUtility.startMeeting(VideoConsultationCallFromBCActivity.this, meetingInfo, false);
            }
        }, RxSchedulers.LOG_ERROR);
    }

    private void showNobodyOnlinePrompt() {
        // When service hours are known, they are appended after a blank line below the offline
        // message.
        Spannable spannableMessage = new SpannableString(String.format(getResources().getString(noOneOnlineStringRes), callerName));
        if (!TextUtils.isEmpty(brandServiceHour)) {
            spannableMessage = new SpannableString(spannableMessage + "\n\n" + String.format(getResources().getString(R.string.service_hour), brandServiceHour));
        }
        // The highlight starts where the placeholder sits in the raw format string and spans the
        // caller name. For a format like "%s is offline" and the name "Ann", the span covers
        // characters 0 to 3. The placeholder therefore has to come before any other text that
        // changes length.
        int showBrandName = getResources().getString(noOneOnlineStringRes).indexOf("%");
        spannableMessage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.call_panel_text_color_pink)), showBrandName, showBrandName + callerName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialog.AlertDialogBuilder(this)
                .setNoTitle()
                .setMessage(spannableMessage)
                .setPositiveButton(R.string.dialog_Ok, this::onAlertOkClick)
                .show();
    }

    private void onAlertOkClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Finishes 250 ms after the dialog is dismissed instead of in the same step.
        AppContext.postDelayed(this::finishActivity, 250);
    }

    private void requestLogin() {
        // Set before the token request so that the login is attributed to this call flow.
        LoginSourceEvent.source = "1to1call";
        AccountManager.requestAccountToken(this, DimensionUtils.getString(R.string.login_to_call_ba), new AccountManager.AccountTokenCallback() {
            @Override
            public void onSuccess(String token) {
                ToastUtils.show("Get AccountToken Success");
                // The user may have just logged in, so the age gate skipped in onCreate is applied
                // here. A passing user sees the still-open call dialog refreshed instead of
                // closed.
                if (AccountManager.getUserAge(new Date()) < minAge) {
                    brandCallDialog.dismiss();
                    VideoConsultationUtility.showMessageDialog(VideoConsultationCallFromBCActivity.this, String.format(getString(R.string.min_age_prompt), minAge), this::finishOnCancel);
                } else {
                    brandCallDialog.refresh();
                }

            }

            private void finishOnCancel(DialogInterface dialogInterface, int i) {
                finishActivity();
            }

            @Override
            public void onTokenFailed() {
                // Failure and cancellation only show a toast; the call dialog stays open, so the
                // user can try again.
                ToastUtils.show("Get AccountToken Fail");
            }

            @Override
            public void onTokenCanceled() {
                ToastUtils.show("Get AccountToken Cancel");
            }
        });
    }

    /**
     * Every exit path funnels through here so that each one uses the same fade-out exit animation,
     * with no enter animation for the next screen.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(0, R.anim.fade_out_faster);
    }

    /**
     * Carries the logged-in user and the parsed fee from startCall to the point where permissions
     * are granted.
     */
    private class CallPermissionCallback extends PermissionFlow.PermissionCallback {
        UserInfo friend;
        int costPerMin;

        private CallPermissionCallback(PermissionFlow permissionFlow, UserInfo friend, int costPerMin) {
            super(permissionFlow);
            this.friend = friend;
            this.costPerMin = costPerMin;
        }

        @Override
        public void onGranted() {
            // Checks run in this order: free calls go straight through, then credit below one
            // minute is refused, then credit for fewer than five minutes gets a warning. Integer
            // division decides the last case. At 3 per minute, a credit of 2 is refused, 12 gives
            // 12/3 = 4 and a warning, and 15 gives 5 and starts the call directly.
            long totalCredit = getTotalCredit();
            if (costPerMin == 0 || isFree) {
                startVideoCall(friend);
            } else if (totalCredit < costPerMin) {
                VideoConsultationUtility.showInsufficientCreditDialog(VideoConsultationCallFromBCActivity.this, this::finishOnDecline, this::finishOnCancel);
            } else if (totalCredit / costPerMin < 5) {
                // Credit covers fewer than five minutes: warn before calling.
                VideoConsultationUtility.showLowCreditDialog(VideoConsultationCallFromBCActivity.this, this::finishOnOk, this::startCallAfterConfirm, totalCredit, costPerMin);
            } else {
                startVideoCall(friend);
            }
        }

        private void finishOnCancel(DialogInterface dialogInterface, int i) {
            finishActivity();
        }

        private void finishOnOk(DialogInterface dialogInterface, int i) {
            finishActivity();
        }

        private void finishOnDecline(DialogInterface dialogInterface, int i) {
            finishActivity();
        }

        /**
         * Runs when the user accepts the low-credit warning; the call id request is asynchronous,
         * so the meeting is started from its callback after finish has been requested.
         */
        private void startCallAfterConfirm(DialogInterface dialogInterface, int i) {
            finishActivity();
            startVideoCall(friend);
        }
    }
}
