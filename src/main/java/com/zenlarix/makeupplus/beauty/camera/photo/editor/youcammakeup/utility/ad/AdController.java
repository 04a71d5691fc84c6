/*
 * Ad controller in which every method does nothing. Queries return false, createController,
 * getAdInfo and getAdView return null, and getAdConfig returns the shared
 * AdParams.AdConfig.defaultConfig. Callers therefore see ads as unavailable and must handle those
 * nulls.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pfAD.AdInfo;
import com.pfAD.PFADInitParam;

public class AdController
{
    /**
     * Options for setAnimation, which ignores them.
     */
    public enum AnimationType
    {
        SCALE,
        FADE_IN,
        NONE
    }

    /**
     * Returns false, so LauncherAdController.observeResult emits false whenever no ready ad is
     * found.
     */
    public static boolean isAdBlocked()
    {
        return false;
    }

    /**
     * Returns false, so LauncherAdController.create returns its no-op variant.
     */
    public static boolean isBannerEnabled()
    {
        return false;
    }

    /**
     * The banner name is ignored; the result is false for any name.
     */
    public static boolean isEnabled(String afBannerName)
    {
        return false;
    }

    public static boolean isInterstitialReady()
    {
        return false;
    }

    /**
     * Returns null, so callers must check the result before using it.
     */
    public static AdController createController(Activity activity)
    {
        return null;
    }

    public static void runInBackground(Runnable runnable)
    {
    }

    public void loadAd()
    {
    }

    public void init(Activity activity, AdParams.AdInitListener adInitListener, PFADInitParam viewParamInput, boolean hideWhenInit)
    {
    }

    /**
     * Returns the same shared instance for any key, so writing to its fields changes the config
     * that every caller sees.
     */
    public static AdParams.AdConfig getAdConfig(String key)
    {
        return AdParams.AdConfig.defaultConfig;
    }

    public void attachContainer(ViewGroup viewGroup, int index)
    {
    }

    public void attachAd(ViewGroup viewGroup, View viewParent, int index)
    {
    }

    public void setAnimation(AnimationType animation)
    {
    }

    public void setup(AdParams.AdInitListener adInitListener, PFADInitParam input, Activity activity)
    {
    }

    public void addCallback(AdCallback callback)
    {
    }

    public void setEnabled(boolean enabled)
    {
    }

    public void pause()
    {
    }

    /**
     * No ad view is ever loaded, so there is nothing to destroy.
     */
    public void destroyAd(Activity activity)
    {
    }

    public void release(Activity activity)
    {
    }

    public void removeCallback(AdCallback callback)
    {
    }

    public void resume()
    {
    }

    public AdInfo getAdInfo()
    {
        return null;
    }

    public void refresh()
    {
    }

    public View getAdView()
    {
        return null;
    }

    public void show()
    {
    }

    public void hide()
    {
    }
}
