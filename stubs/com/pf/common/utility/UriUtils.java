/*
 * Stand-in for the maker's common library: uris to hand to other apps. A file: uri is turned into
 * a content: uri through the app's FileProvider (authority "<package>.fileprovider"); without such
 * a provider the uri is handed on as it is.
 */
package com.pf.common.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class UriUtils {

    private UriUtils() {
    }

    public static Uri toShareUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        Context context = AppContextHolder.get();
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
        } catch (IllegalArgumentException e) {
            Log.w("UriUtils", "No FileProvider serves " + uri, e);
            return uri;
        }
    }

    public static Uri getContentUri(Uri uri) {
        return toShareUri(uri);
    }
}
