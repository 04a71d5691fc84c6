/* Stand-in for the maker's video-call library: result of a media switch (camera, microphone). */
package com.cyberlink.clrtc;

public interface RtcCallback {
    void onSuccess(Object result);

    void onFailure(Object error);
}
