/* Stand-in for the maker's live makeup camera library: the type of a hair dye effect registered for the live camera; the renderer is not rebuilt, no effect drawn. */
package com.pf.makeupcam.camera;

/** A hair dye effect registered for the live camera. Callers only test for and hand on this type. */
public class HairDyeEffect {
}
