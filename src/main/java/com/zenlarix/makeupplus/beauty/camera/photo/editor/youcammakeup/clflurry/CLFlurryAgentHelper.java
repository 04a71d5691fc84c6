package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.content.Context;
import android.util.Log;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Where every FlurryEvent ends up. Events are written to the device log with their full name and
 * params; nothing is sent to an analytics service.
 */
public final class CLFlurryAgentHelper {

    private static final String TAG = "CLFlurryAgentHelper";

    /**
     * One background thread for building and logging events, so they keep their order and stay off
     * the UI thread.
     */
    public static final Scheduler SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Read by FlurryEvent.getFullEventName: true adds the "BrandMode_" prefix.
     */
    static volatile boolean brandModeEnabled;

    private static int tabSessions;

    private CLFlurryAgentHelper() {
    }

    /**
     * Brand mode follows the quick launch (consultation) setting at the time of the call.
     */
    public static void updateApiKey() {
        brandModeEnabled = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled();
        Log.d(TAG, "updateApiKey: brand mode " + (brandModeEnabled ? "on" : "off"));
    }

    static void send(FlurryEvent event) {
        log(event);
    }

    static void sendImmediately(FlurryEvent event) {
        log(event);
    }

    static void sendBackground(final FlurryEvent event) {
        SCHEDULER.scheduleDirect(new Runnable() {
            @Override
            public void run() {
                log(event);
            }
        });
    }

    /**
     * Counts the custom tabs shown; each call logs the new count.
     */
    public static synchronized void logTabShown(Context context) {
        ++tabSessions;
        Log.d(TAG, "tab shown, open tabs: " + tabSessions);
    }

    /**
     * The count never goes below zero.
     */
    public static synchronized void logTabHidden(Context context) {
        if (tabSessions > 0) {
            --tabSessions;
        }
        Log.d(TAG, "tab hidden, open tabs: " + tabSessions);
    }

    /**
     * The common params of buildParams come first; the event's own params overwrite same-named
     * keys.
     */
    private static void log(FlurryEvent event) {
        final Map<String, String> all = new TreeMap<>(event.buildParams());
        final Map<String, String> own = event.getParams();
        if (own != null) {
            all.putAll(own);
        }
        Log.i(TAG, event.getFullEventName() + " " + all);
    }
}
