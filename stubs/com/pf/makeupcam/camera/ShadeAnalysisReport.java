/* Stand-in for the maker's live makeup camera library: the live makeup renderer is not rebuilt; this plain stand-in lets the code run (no frames, no effect drawn). */
package com.pf.makeupcam.camera;

public class ShadeAnalysisReport {
}
