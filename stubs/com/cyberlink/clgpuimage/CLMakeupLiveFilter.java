/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

import android.content.res.AssetManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * The live makeup filter's settings: frame size, color effect and which features run. The
 * renderer is not rebuilt, so the settings are only kept.
 */
public class CLMakeupLiveFilter {
    /** Features of the live filter that can be turned on and off. */
    public enum MakeupLiveFeatures {
        COLOR
    }

    private final Set<MakeupLiveFeatures> enabled = EnumSet.allOf(MakeupLiveFeatures.class);
    private int frameWidth;
    private int frameHeight;
    private boolean colorEffectEnabled;
    private IBeautyFilter2.EffectMode colorEffect;
    private Object config;
    private Object params;
    private float strength;
    private final java.util.concurrent.CopyOnWriteArrayList<GPUImage> outputs = new java.util.concurrent.CopyOnWriteArrayList<>();

    public synchronized void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    /** Same as {@link #setFrameSize(int, int)}. */
    public void c(int width, int height) {
        setFrameSize(width, height);
    }

    /** Turns the color effect on with the given mode, or off. The assets hold its tables. */
    public synchronized void setColorEffect(boolean enable, IBeautyFilter2.EffectMode mode, AssetManager assets) {
        colorEffectEnabled = enable && mode != null;
        colorEffect = colorEffectEnabled ? mode : null;
    }

    public synchronized void setFeatureEnabled(MakeupLiveFeatures feature, boolean enable) {
        if (enable) {
            enabled.add(feature);
        } else {
            enabled.remove(feature);
        }
    }

    public synchronized void setConfig(Object config) {
        this.config = config;
    }

    public synchronized void setParams(Object params) {
        this.params = params;
    }

    public synchronized void setStrength(float strength) {
        this.strength = strength;
    }

    /** Adds or drops a preview pipeline this filter is drawn on. */
    void setOutput(GPUImage output, boolean attach) {
        if (attach) {
            outputs.addIfAbsent(output);
        } else {
            outputs.remove(output);
        }
    }

    /** A frame was processed: each preview this filter is drawn on draws it (nothing is drawn). */
    public void onFrameProcessed() {
        for (GPUImage output : outputs) {
            output.drawFrame();
        }
    }
}
