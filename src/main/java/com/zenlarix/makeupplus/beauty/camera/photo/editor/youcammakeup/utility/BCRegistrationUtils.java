/*
 * Gates an action behind account registration. runOrRegister runs the given Runnable at once when
 * its Condition allows it or an account token exists. Otherwise it opens the registration screen
 * and parks the Runnable in one static weak slot. runPendingAction later posts that parked
 * Runnable, runs it if it is still reachable and empties the slot.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.content.Context;
import android.content.Intent;

import com.cyberlink.beautycircle.controller.clflurry.RegistrationEvent;
import com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BCRegisterActivity;
import com.pf.common.utility.References;
import com.pf.common.utility.TimeUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

public class BCRegistrationUtils {

    /**
     * Holds at most one parked action. Being weak, it does not keep the Runnable alive, so a
     * Runnable with no other strong reference may be collected before runPendingAction reaches it.
     */
    private static Reference<Runnable> pendingAction = References.empty();

    public static void runOrRegister(Context context, Runnable runnable, Condition condition) {
        // The condition is checked first and on every call, so its side effects (DOWNLOAD_LOOK
        // counts downloads) happen even for signed-in users.
        if (condition.isSatisfied()) {
            runnable.run();
            return;
        }

        if (AccountManager.getAccountToken() != null){
            runnable.run();
        } else if (context != null) {
            RegistrationEvent.source = "look_store_popup";
            context.startActivity(new Intent(context, BCRegisterActivity.class));
            // Parked after the activity starts, and it replaces any action parked earlier.
            pendingAction = new WeakReference<>(runnable);
        }
    }

    public static void runPendingAction() {
        Globals.post(new Runnable() {
            @Override
            public void run() {
                Runnable runnable = pendingAction.get();
                if (runnable != null) {
                    runnable.run();
                    // The slot is cleared only after a run; if the referent was already collected,
                    // nothing runs and the slot is left as it is.
                    pendingAction = References.empty();
                }
            }
        });
    }

    public enum Condition {
        // no registration needed in consultation mode; otherwise only every fifth download asks for it
        DOWNLOAD_LOOK {
            @Override
            boolean isSatisfied() {
                // The count is raised before it is read, so this download is included. Downloads 1
                // to 4 pass, and the 5th gives 5 % 5 == 0 and asks for registration, as do the
                // 10th and 15th, unless consultation mode is on.
                PreferenceHelper.increaseInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0);

                return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationMode() ||
                        PreferenceHelper.getInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0) % 5 != 0;
            }
        },

        // no registration needed when pushed or when the last shown time is not today
        DAILY_HOROSCOPE {
            @Override
            boolean isSatisfied() {
                return HoroscopeFragment.hasActivityPush() || !TimeUtils.isToday(new Date(HoroscopeFragment.getLastShownTime()));
            }
        };

        abstract boolean isSatisfied();
    }

}
