/* Stand-in for the maker's social-network library: video helpers. */
package com.cyberlink.beautycircle.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

public final class VideoUtils {
    private VideoUtils() {
    }

    /** The first frame of the video, or null when it cannot be read. */
    public static Bitmap getVideoThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            Log.w("VideoUtils", "getVideoThumbnail " + uri, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }
}
