/*
 * Reads a color resource through the app's Globals resources, choosing the getColor form that fits
 * the running API level.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.annotation.TargetApi;
import android.os.Build;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

public class ColorResourceHelper {

    /**
     * TargetApi keeps lint from flagging the two-argument getColor call, which takes a null theme
     * and runs only behind the API 23 check; older devices use the one-argument form.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int getColor(int id){

        int color = 0;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            color = Globals.getInstance().getResources().getColor(id, null);
        else
            color = Globals.getInstance().getResources().getColor(id);

        return color;
    }
}
