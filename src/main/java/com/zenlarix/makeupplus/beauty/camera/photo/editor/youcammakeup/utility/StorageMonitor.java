/*
 * Watches for removable media being ejected and passes the ejected location to one listener. A
 * single instance registers itself with the application context for ACTION_MEDIA_EJECT broadcasts
 * on file URIs. onReceive then forwards the intent's data Uri to whichever listener was set last.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.pf.common.utility.StringUtils;

public class StorageMonitor extends BroadcastReceiver
{
    /**
     * Sole instance; the private constructor makes the registration guard and the listener shared
     * across the app.
     */
    private static final StorageMonitor INSTANCE = new StorageMonitor();
    private boolean registered = false;
    private static final MediaEjectListener NO_OP_LISTENER = new MediaEjectListener()
    {
        @Override
        public void onMediaEject(Uri uri) {}
    };
    private MediaEjectListener listener;

    private StorageMonitor()
    {
    }


    public static StorageMonitor getInstance()
    {
        return INSTANCE;
    }

    public synchronized void setListener(MediaEjectListener listener)
    {
        this.listener = listener;
    }

    public synchronized void clearListener(MediaEjectListener listener)
    {
        // Replaces the current listener with a no-op one only if it is the given listener, so later
        // broadcasts still have a target.
        if (this.listener == listener)
            this.listener = NO_OP_LISTENER;
    }

    @Override
    public void onReceive(Context context, Intent intent)  {

        try  {
            final String action = intent.getAction();

            // A null, empty or different action is ignored. Exceptions raised here, including the
            // listener's, are swallowed, so the broadcast ends quietly.
            if(!StringUtils.isNullOrEmpty(action) && action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0)   {
                Log.w("StorageMonitor", "onReceive: " + action);
                listener.onMediaEject(intent.getData());
            }
        }
        catch (Exception e) {

        }
    }

    public void register()
    {
        // The flag makes repeat calls no-ops, so this method never registers the receiver twice.
        if (registered)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // An intent that carries a data Uri matches only a filter that lists its scheme, so eject
        // broadcasts with file: Uris need this line.
        filter.addDataScheme("file");
        Globals.getInstance().getApplicationContext().registerReceiver(this, filter);
        registered = true;
    }

    public interface MediaEjectListener
    {
        void onMediaEject(Uri data);
    }
}
