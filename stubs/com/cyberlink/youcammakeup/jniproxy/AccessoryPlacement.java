/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** Where an accessory is placed on the face, in pixels of the photo. */
public class AccessoryPlacement {
    /** The centre of the accessory on the photo. */
    public float centerX;
    public float centerY;
    /** Photo pixels per pixel of the accessory's image. */
    public float scale = 1f;
    /** Clockwise rotation, in degrees. */
    public float angle;
}
