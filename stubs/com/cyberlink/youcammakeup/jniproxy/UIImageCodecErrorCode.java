/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** Results of the image codec. */
public enum UIImageCodecErrorCode {
    UIIMGCODEC_NOERROR,
    UIIMGCODEC_DISK_FULL,
    UIIMGCODEC_FILE_NOT_FOUND
}
