/* Stand-in for the maker's build of the WebRTC video encoder. No call is ever connected here,
 * so nothing is encoded. */
package org.webrtc;

public class MediaCodecPfVideoEncoder {
}
