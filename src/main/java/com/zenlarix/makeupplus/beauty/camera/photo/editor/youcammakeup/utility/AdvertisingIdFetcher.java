/*
 * Reads the device advertising ID on a background thread, stores it through
 * QuickLaunchPreferenceHelper and returns a future that completes with it. The future never fails
 * because of a lookup error; it completes with the default id instead.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

public final class AdvertisingIdFetcher
{
    public static ListenableFuture<String> fetchAdvertisingId() {
        final ListenableFutureTask<String> create = ListenableFutureTask.create((Callable<String>)new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The id starts out as an empty string. If the lookup fails or returns no info,
                // that value is what gets stored and returned.
                String id = "";
                try {
                    final AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(Globals.getAppContext());
                    if (advertisingIdInfo != null) {
                        id = advertisingIdInfo.getId();
                    }
                }
                catch (Throwable t) {
                    // Catching Throwable keeps any lookup error from failing the future, so
                    // callers only ever see a normal result.
                    Log.e("AdvertisingIdFetcher", "fetch", t);
                }
                // The id is stored on every run, including runs where the lookup failed.
                QuickLaunchPreferenceHelper.setAdvertisingId(id);
                return id;
            }
        });
        // The task starts right away on AsyncTask's shared pool, because getAdvertisingIdInfo
        // blocks and must not run on the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(create);
        return (ListenableFuture<String>)create;
    }
}
