/* Stand-in for the maker's common library: a content: uri for a file: uri, to hand to other apps. */
package com.pf.common.utility;

import android.net.Uri;

public final class UriHelper {

    private UriHelper() {
    }

    public static Uri toContentUri(Uri uri) {
        return UriUtils.toShareUri(uri);
    }
}
