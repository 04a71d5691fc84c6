/*
 * Stand-in for the maker's common library: paths of the form "assets://dir/file" or
 * "file:///android_asset/dir/file" name files in the app's assets; other paths are files.
 */
package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetUtils {

    private static final String ASSET_PREFIX = "assets://";
    private static final String ANDROID_ASSET_URI = "file:///android_asset/";

    private AssetUtils() {
    }

    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith(ASSET_PREFIX);
    }

    /**
     * The uri that loads the asset through the file scheme, e.g. file:///android_asset/dir/file.
     */
    public static String toAssetUri(String path) {
        return isAssetPath(path) ? ANDROID_ASSET_URI + path.substring(ASSET_PREFIX.length()) : path;
    }

    public static String assetsToFileScheme(String path) {
        return toAssetUri(path);
    }

    public static InputStream openStream(String path) throws IOException {
        if (isAssetPath(path)) {
            return AppContextHolder.get().getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        if (path.startsWith(ANDROID_ASSET_URI)) {
            return AppContextHolder.get().getAssets().open(path.substring(ANDROID_ASSET_URI.length()));
        }
        return new FileInputStream(path);
    }

    /**
     * Decodes the image at an asset or file path; null when it cannot be read.
     */
    public static Bitmap getBitmap(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = openStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d("AssetUtils", "getBitmap " + path, e);
            return null;
        }
    }

    public static Bitmap b(String path) {
        return getBitmap(path);
    }
}
