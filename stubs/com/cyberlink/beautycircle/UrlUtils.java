/* Stand-in for the maker's social-network library: url helpers. */
package com.cyberlink.beautycircle;

import android.net.Uri;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * The url a web page is opened with. With no source to add it is the url itself; given a
     * source type and id they are appended as query parameters.
     */
    public static String buildRedirectUrl(String url, Uri uri, String sourceType, String sourceId) {
        if (url == null) {
            return null;
        }
        if (sourceType == null && sourceId == null) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (sourceType != null) {
            builder.appendQueryParameter("SourceType", sourceType);
        }
        if (sourceId != null) {
            builder.appendQueryParameter("SourceId", sourceId);
        }
        return builder.build().toString();
    }
}
