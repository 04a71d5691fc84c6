/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** Parameters of the engine's color blender. */
public class ColorBlenderParams {
}
