/* Stand-in for the maker's live makeup camera utilities: decodes a bitmap from a file path or an asset path with Android's BitmapFactory. */
package com.pf.makeupcam.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Decodes bitmaps from a file path, or from the app's assets for "assets://" and "file:///android_asset/" paths. */
public class BitmapDecoder {
    private static final String[] ASSET_PREFIXES = {"assets://", "file:///android_asset/"};

    /** ARGB_8888, full size. */
    public static final BitmapFactory.Options DEFAULT_OPTIONS = defaultOptions();

    private static BitmapFactory.Options defaultOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /** The decoded bitmap, or null when the path is null, missing or not an image. */
    public static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        for (String prefix : ASSET_PREFIXES) {
            if (path.startsWith(prefix)) {
                if (context == null) {
                    return null;
                }
                try (InputStream in = context.getAssets().open(path.substring(prefix.length()))) {
                    return BitmapFactory.decodeStream(in, null, options);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
