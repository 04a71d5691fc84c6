/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** The engine state kept with a face. */
public class VenusState {
    private final PointList featurePoints = new PointList();

    /** The face feature points the state was built on; the stand-in engine finds none. */
    public PointList getFeaturePoints() {
        return featurePoints;
    }
}
