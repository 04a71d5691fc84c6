/* Stand-in for the maker's common library: com.pf.common.restart.RestartService, restarts the app:
 * schedules its launch activity (carrying the reason message) through AlarmManager and ends the
 * process; the relaunched activity reads the message back with getRestartMessage. */
package com.pf.common.restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

public final class RestartService {
    private static final String EXTRA_MESSAGE = "com.pf.common.restart.MESSAGE";

    private RestartService() {
    }

    public static void restart(Context context, int messageResId) {
        restart(context, context.getText(messageResId));
    }

    public static void restart(Context context, CharSequence message) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(EXTRA_MESSAGE, message);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300, pending);
            }
        }
        Process.killProcess(Process.myPid());
    }

    /** The message a restart put in the relaunch intent, or null. */
    public static CharSequence getRestartMessage(Intent intent) {
        return intent == null ? null : intent.getCharSequenceExtra(EXTRA_MESSAGE);
    }
}
