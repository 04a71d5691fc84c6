/*
 * Decodes a bitmap from a file path through BitmapDecoder, using its default options unless
 * options are passed in. An out-of-memory error during decoding is logged and triggers a restart
 * request with a low-memory message.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.restart.RestartService;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.BitmapDecoder;

public class BitmapLoader
{
    public static Bitmap decodeBitmap(final Context context, final String path) {
        return decodeBitmap(context, path, BitmapDecoder.DEFAULT_OPTIONS);
    }
    
    public static Bitmap decodeBitmap(final Context context, final String path, final BitmapFactory.Options options) {
        // A null path returns null without attempting to decode.
        if (path == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapDecoder.decode(context, path, options);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            Log.e("BitmapUtilsWrapper", "", outOfMemoryError);
            // Only OutOfMemoryError is caught here. The restart is requested and null is returned,
            // because bitmap was never assigned.
            RestartService.restart(Globals.getAppContext(), R.string.memory_low_cannot_apply);
            return bitmap;
        }
        return bitmap;
    }
}
