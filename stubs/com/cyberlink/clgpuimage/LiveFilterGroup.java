/* Stand-in for the maker's GPU image filter library: the GPU renderer is not rebuilt; plain stand-in that lets the code run (nothing is drawn). */
package com.cyberlink.clgpuimage;

/** The filter group of the live skin preview. */
public class LiveFilterGroup extends FilterGroup {
}
