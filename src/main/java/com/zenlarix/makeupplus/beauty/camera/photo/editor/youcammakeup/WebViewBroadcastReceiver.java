/*
 * On each broadcast it checks connectivity and tells the one registered listener whether the
 * device is connected or disconnected.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.ConnectionUtils;

public class WebViewBroadcastReceiver extends BroadcastReceiver {

    private NetworkListener listener;

    /**
     * Replaces any earlier listener, so only the latest one is notified.
     */
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set, or after it is cleared with null, are
        // ignored.
        if (listener== null)
            return;
        if(ConnectionUtils.isConnected(context)) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }

    public interface NetworkListener {
        void onDisconnected();
        void onConnected();
    }
}
