/* Stand-in for the maker's video-call library: holder of the call callback type. No remote
 * peer can be reached here. */
package com.cyberlink.clrtc;

import java.util.Map;

public final class PFRTCHandler {

    private PFRTCHandler() {
    }

    public interface Callback {
        void onRtcReady(String rtcUserId, String token);

        void onStreamingReady();

        void onLowBandwidth();

        void onRtcError(int err, String msg);

        void onStatInfo(Map<String, Integer> statInfo);

        void onQosInfo(Map<String, Integer> rtcQosInfo);
    }
}
