package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches headset plugging for the accessibility mode of consultation brands. It registers once
 * with the application context and logs each change to the consultation log.
 */
public enum HeadsetMonitor {
    INSTANCE;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                ConsultationModeUnit.logEvent("HeadsetMonitor", "headset " + (intent.getIntExtra("state", 0) == 1 ? "plugged" : "unplugged"));
            }
        }
    };
    private boolean registered;

    /** Registers the receiver; a second call does nothing. */
    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registered = true;
    }
}
