/* Stand-in for the maker's utility library: splits a deep link such as ybc://post/123 into its
 * parts. */
package com.perfectcorp.utility;

import android.net.Uri;

import java.util.List;

public final class UriParser {

    private static final String HOST_POST = "post";

    private UriParser() {
    }

    /**
     * A null uri gives a ParsedUri whose fields are all null.
     */
    public static ParsedUri parse(Uri uri) {
        ParsedUri parsed = new ParsedUri();
        if (uri == null) {
            return parsed;
        }
        parsed.host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        if (segments != null && !segments.isEmpty()) {
            parsed.path = segments.get(0);
            parsed.id = toLong(segments.get(0));
        }
        if (HOST_POST.equalsIgnoreCase(parsed.host)) {
            parsed.postId = parsed.id;
        }
        return parsed;
    }

    private static Long toLong(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static final class ParsedUri {
        /** The host, as in "post" of ybc://post/123. */
        public String host;
        /** The first path segment, as in "123" of ybc://post/123. */
        public String path;
        /** The first path segment as a number, or null when it is not one. */
        public Long id;
        /** The id of a post link, or null for any other link. */
        public Long postId;
    }
}
