/*
 * Tracks a Custom Tabs browser session for analytics. Shown and hidden events move a session
 * counter: the first show registers this callback, the hide that brings the count to zero
 * unregisters it, and each hide logs an analytics event one second later on the main thread. Page
 * loading and loaded events update the optional browser callback's status and, when a start
 * timestamp was given, create ad timing events. If the Custom Tabs service disconnects, the
 * counter is unwound so that every open session is logged as hidden.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.controller.clflurry.BeautyCircleAdEvents;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.pf.common.customtabs.CustomTabsHelper;
import com.pf.common.utility.Log;

public class TabSessionCallback extends CustomTabsHelper.NavigationCallback {
    private final String tag = "BaseCallback";

    /**
     * Bound to the main looper, so the delayed hide log runs on the main thread whatever thread
     * delivers the navigation events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean reported;
    private int sessionCount;
    private YMKClickFeatureRoomPromotionButtonEvent.BrowserCallback browserCallback;
    private long startTimestamp = 0;

    public TabSessionCallback(YMKClickFeatureRoomPromotionButtonEvent.BrowserCallback callback, long startTimestamp) {
        browserCallback = callback;
        this.startTimestamp = startTimestamp;
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        switch (navigationEvent) {
            case 5: // tab shown
                Log.debug(tag, "TAB_SHOWN");
                ++sessionCount;
                if (sessionCount == 1) {
                    register(this);
                }
                CLFlurryAgentHelper.logTabShown(getContext());
                // Marks that a show was logged, which stops reportOnce from logging.
                reported = true;
                break;

            case 6: // tab hidden
                Log.debug(tag, "TAB_HIDDEN");
                onTabHidden();
                break;

            case 1: // page loading
                // Skips the update when the status is already LOADING, so repeated loading events
                // write the status only once.
                if (null != browserCallback &&
                        browserCallback.getStatus() != YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING){
                    browserCallback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserCallback.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING)
                            .update().apply();
                }

                // A zero start timestamp means no ad timing is wanted; the event object is only
                // constructed and not kept.
                if (0 != startTimestamp) {
                    new BeautyCircleAdEvents(BeautyCircleAdEvents.toEventTime(System.currentTimeMillis()), startTimestamp,
                            "loading");
                }

                break;
            case 2: // page loaded
                if (null != browserCallback) {
                    browserCallback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserCallback.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED)
                            .update().apply();
                    // Cleared after the loaded status is written, so later loading or loaded
                    // events leave the browser callback untouched.
                    browserCallback = null;
                }

                if (0 != startTimestamp) {
                    new BeautyCircleAdEvents(BeautyCircleAdEvents.toEventTime(System.currentTimeMillis()), startTimestamp,
                            "loaded");
                }
                break;

            default:
                break;
        }
    }

    private void onTabHidden() {
        // Ignores a hide with no matching show, so the counter never goes below zero.
        if (sessionCount <= 0) {
            return;
        }

        --sessionCount;
        if (sessionCount == 0) {
            unregister(this);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CLFlurryAgentHelper.logTabHidden(getContext());
            }
        }, 1000);
    }

    private Context getContext() {
        return Globals.getContext();
    }

    @Override
    protected void onServiceDisconnected() {
        if (sessionCount <= 0) {
            return;
        }

        Log.warn(tag, "Service lost. Recover the session counter. (counter=" + sessionCount + ")");
        // Example: a count of 3 logs two hides at once and leaves 1; onTabHidden then drops the
        // count to 0, unregisters and posts the last hide log one second later.
        while (sessionCount > 1) {
            CLFlurryAgentHelper.logTabHidden(getContext());
            --sessionCount;
        }
        onTabHidden();
        reportOnce();
    }

    /**
     * Logs one hide with the application context, but only if no show was ever recorded.
     */
    private void reportOnce() {
        if (!reported) {
            reported = true;
            CLFlurryAgentHelper.logTabHidden(Globals.getContext().getApplicationContext());
        }
    }
}
