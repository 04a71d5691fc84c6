/*
 * Base type for replies that Gson deserializes into objects, with a shared Gson instance. It turns
 * the reply's status text into a YMKNetworkAPI.ResponseStatus value.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.Log;

import java.util.Locale;

@KeepAnnotation
public class GsonResponse {
    public static final Gson GSON = new GsonBuilder().create();
    /**
     * Starts as the OK name, so a reply whose JSON never sets status reads as OK.
     */
    private final String status = YMKNetworkAPI.ResponseStatus.OK.name();

    /**
     * Upper-cases the status with Locale.US before calling valueOf, so the device's language
     * cannot change the letters; for example "ok" becomes "OK" and maps to OK. Empty text gives
     * ERROR, and any name that matches no constant is logged and gives UNKNOWN_STATUS.
     */
    public final YMKNetworkAPI.ResponseStatus getStatus() {
        if (TextUtils.isEmpty(status)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }

        String upperStatus = status.toUpperCase(Locale.US);
        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(upperStatus);
        } catch (Throwable tr) {
            Log.e("GsonBaseResponse", "get enum for status: " + status + " error: ", tr);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }
}
