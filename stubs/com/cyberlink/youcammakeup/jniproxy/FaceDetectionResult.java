/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** What a face detection hands on; the feature point set of a face is one. */
public interface FaceDetectionResult {
}
