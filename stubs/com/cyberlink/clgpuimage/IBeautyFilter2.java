/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** The beauty filter's settings. */
public class IBeautyFilter2 {
    /** A color effect of the filter. */
    public enum EffectMode {
    }
}
