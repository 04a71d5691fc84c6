/*
 * Drives an ad on the launcher screen. create returns a no-op controller unless banners are
 * enabled; otherwise it returns one that wraps an AdController. Callers subscribe through
 * observeResult, attach the layout with attachView, call onShow and onHide as visibility changes,
 * and call release last. The active variant keeps readiness and visibility flags and uses one
 * static 30-second PeriodicRunner, whose task each new instance replaces.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.PeriodicRunner;
import com.pf.common.utility.PermissionChecker;
import com.pfAD.AdInfo;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

public abstract class LauncherAdController
{
    /**
     * observeResult returns null rather than an observable here, so callers must check for null.
     */
    private static class NoopLauncherAd extends LauncherAdController
    {
        @Override
        public void attachView(final View view)
        {
        }

        @Override
        public Observable<Boolean> observeResult()
        {
            return null;
        }

        @Override
        public void onShow()
        {

        }

        @Override
        public void onHide()
        {

        }

        @Override
        public void release()
        {

        }
    }

    private static class ActiveLauncherAd extends LauncherAdController
    {
        private final Fragment fragment;
        /**
         * The runner is static, so all instances share it: the most recent constructor sets its
         * task, and any release clears it.
         */
        private static final PeriodicRunner refreshThrottle = new PeriodicRunner(30 * 1000L);
        private AdController adController = new AdController();
        private boolean adReady;
        private boolean reloadPending;
        private boolean pendingLoad;
        private boolean shown;
        /**
         * Keeps only the last value and replays it to late subscribers, so a false emitted before
         * subscribing is still delivered.
         */
        private final ReplaySubject<Boolean> resultSubject = ReplaySubject.createWithSize(1);

        private final AdCallback callback = new AdCallback()
        {

        };

        public ActiveLauncherAd(final Fragment fragment)
        {
            this.fragment = fragment;

            // refreshTask is already set here, because field initializers run before the
            // constructor body.
            refreshThrottle.setTask(refreshTask);
        }

        @Override
        public Observable<Boolean> observeResult()
        {
            // init runs on every call with a null activity. The callback is removed straight away
            // and is added again only by attachView or onShow.
            adController.init(null, callback, AdParams.getInterstitialParams(), false);
            adController.removeCallback(callback);
            AdInfo adInfo = adController.getAdInfo();
            // A ready ad sets adReady and emits nothing. Otherwise false is emitted unless ads are
            // blocked.
            if( adInfo != null && adInfo.isReady() )
            {
                adReady = true;
            }
            else if( !AdController.isAdBlocked() )
            {
                resultSubject.onNext(false);
            }

            return resultSubject;
        }

        @Override
        public void attachView(final View view)
        {
            // The view with this id must be a ViewGroup, or the cast throws.
            ViewGroup adContainer = (ViewGroup) view.findViewById(R.id.SimpleNativeAdContainer);

            if( AdController.isBannerEnabled() )
            {
                if( adController != null )
                {
                    adController.attachAd(adContainer, view, 0);

                    // The callback is added again only when observeResult found a ready ad.
                    if( adReady )
                    {
                        adController.addCallback(callback);
                    }
                }
            }
        }

        @Override
        public void onShow()
        {
            logEvent("Launcher Show");
            shown = true;
            // After release the controller is null, so only the shown flag changes.
            if( adController == null )
            {
                return;
            }

            // A pending reload comes first: the throttle is reset and the refresh runs at once
            // instead of waiting for the next 30-second tick.
            if( reloadPending )
            {
                reloadPending = false;
                refreshThrottle.reset();
                refreshTask.run();
            }
            else
            {
                if( pendingLoad )
                {
                    refreshIfNeeded();
                }
                else
                {
                    adController.addCallback(callback);
                }
            }
        }

        /**
         * Starts the periodic refresh only while the screen is visible and a load is pending.
         */
        private void refreshIfNeeded()
        {
            if( shown && pendingLoad )
            {
                refreshThrottle.start();
            }
        }

        private static void logEvent(final String event)
        {

        }

        @Override
        public void onHide()
        {
            shown = false;
            logEvent("Launcher Hide");
            // Stopping the shared runner stops refreshes for every instance.
            refreshThrottle.stop();
        }

        private final Runnable refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Pauses the controller only while it still exists and the fragment passes the
                // permission check.
                if( adController != null && PermissionChecker.check(fragment).pass() )
                {
                    adController.pause();
                }
            }
        };

        @Override
        public void release()
        {
            if( adController != null )
            {
                adController.release((Activity) null);
                // Setting the field to null makes onShow, attachView and refreshTask skip ad work
                // afterwards.
                adController = null;
            }

            refreshThrottle.setTask(null);
        }
    }

    public static LauncherAdController create(final Fragment fragment)
    {
        // The choice is made once, at creation. Because isBannerEnabled returns false, this
        // returns NoopLauncherAd.
        if( !AdController.isBannerEnabled() )
        {
            return new NoopLauncherAd();
        }
        else
        {
            return new ActiveLauncherAd(fragment);
        }
    }

    public abstract Observable<Boolean> observeResult();

    public abstract void attachView(final View view);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void release();
}
