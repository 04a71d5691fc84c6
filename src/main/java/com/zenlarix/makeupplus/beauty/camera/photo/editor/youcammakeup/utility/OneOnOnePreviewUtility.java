/*
 * Enters a preview video consultation for the signed-in user after asking the server, through
 * isBA, about that account. A positive answer starts a preview meeting with the brand id as its
 * note and finishes the activity. No account, or an answer without a result, shows an error dialog
 * whose button sends the user home. A server error is logged, and when permissions pass, the busy
 * session is closed and the user is sent home. openConsultation starts the same kind of preview
 * meeting from an MXID instead.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.content.DialogInterface;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

public class OneOnOnePreviewUtility {

    public static void checkBaAndEnter(final BaseFragmentActivity activity) {
        final UserInfo userInfo = AccountManager.getAccountInfo();
        // Without an account, no busy session or request is started and the error dialog is shown
        // directly.
        if (userInfo == null) {
            showPreviewModeError(activity);
            return;
        }
        final BusySession busySession = activity.createDefaultSession();
        DoNetworkBA.isBA(userInfo.id, true).addCallback(new PromisedTask.Callback() {
            @Override
            protected void onError(PromisedTask.TaskError taskError) {
                try {
                    // Putting the navigation in the finally block means the home navigation is
                    // still attempted if logging throws.
                    DoNetworkManager.getInstance().e("OneOnOnePreviewUtility", "[onError]isBA:" + taskError);
                } finally {
                    if (PermissionChecker.check(activity).pass()) {
                        // Permissions are checked again on the UI thread before the session is
                        // closed and the activity is left.
                        activity.runOnUiThread(() -> finishAfterPermissionCheck(activity, busySession));
                    }
                }
            }

            private void finishAfterPermissionCheck(final BaseFragmentActivity activity, BusySession busySession) {
                if (PermissionChecker.check(activity).pass()) {
                    busySession.close();
                    IntentHelper.startHome(activity);
                    activity.finish();
                }
            }

            @Override
            protected void onDone(Object result) {
                handleResult((DoNetworkBA.Result) result);
            }

            protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                try {
                    // Only a non-null result with a non-null inner result counts as success, and
                    // its brand id becomes a string note.
                    if (result != null) {
                        if (result.getResult() != null) {
                            openConsultationWithNote(activity, String.valueOf(result.getResult().getBrandId()));
                            activity.finish();
                            return;
                        }
                    }
                    showPreviewModeError(activity);
                } finally {
                    // Runs on every path through handleResult, so the busy session closes after
                    // both a successful start and the error dialog.
                    busySession.close();
                }
            }
        });
    }

    private static void showPreviewModeError(final BaseFragmentActivity activity) {
        VideoConsultationUtility.showMessageDialog(activity, AppContext.get().getString(R.string.enter_preview_mode_error_message),
                (dialogInterface, i) -> finishAfterDismiss(activity, dialogInterface, i));
    }

    /**
     * The dialog arguments are ignored; any click goes home and finishes the activity.
     */
    private static void finishAfterDismiss(final BaseFragmentActivity activity, DialogInterface dialogInterface, int i) {
        IntentHelper.startHome(activity);
        activity.finish();
    }

    private static void openConsultationWithNote(final Activity activity, String note) {
        VideoConsultationUtility.startMeeting(activity, new MeetingInfo.MeetingInfoBuilder()
                .preview(true)
                .launchFrom(2)
                .note(note)
                .build(), true);
    }

    /**
     * Builds the same preview meeting with the same launchFrom value as openConsultationWithNote,
     * but it is identified by MXID instead of a note.
     */
    public static void openConsultation(Activity activity, String MXID) {
        VideoConsultationUtility.startMeeting(activity, new MeetingInfo.MeetingInfoBuilder()
                .preview(true)
                .launchFrom(2)
                .mxId(MXID)
                .build(), true);
    }
}
