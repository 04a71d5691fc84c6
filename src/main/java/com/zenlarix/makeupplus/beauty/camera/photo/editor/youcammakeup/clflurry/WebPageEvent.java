/*
 * Turns a JSON string from a web page into an analytics event. The input is an array whose first
 * element is the event name and whose optional second element is a JSON object string of
 * parameters. Gson reads that object into a string map, which becomes the event's params before
 * sending. Parse failures are logged and send nothing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonHolder;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class WebPageEvent extends FlurryEvent {

    private WebPageEvent(String eventName, Map<String, String> params) {
        super(eventName);
        setParams(params);
    }

    /**
     * Parses the input and sends the event; a null or empty input only logs an error. For example,
     * ["open_page", "{\"tab\":\"home\"}"] sends open_page with tab=home.
     */
    public static void setSessionSourceId(String params) {
        if (TextUtils.isEmpty(params)) {
            Log.e("YMKWebPageEvent", "event params is null!", new Throwable());
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(params);
            // getString throws JSONException when the array has no first element, whereas
            // optString yields an empty string for a missing second one.
            String eventName = jsonArray.getString(0);
            String sessionSource = jsonArray.optString(1);
            Map<String, String> param;
            try {
                param = setSessionSource(sessionSource);
            } catch (RuntimeException e) {
                Log.e("YMKWebPageEvent", "parse event failed!", e);
                return;
            }
            // If Gson returns null, as it does for an empty string, setParams returns early and
            // the event is sent with no params.
            new WebPageEvent(eventName, param).send();
        } catch (JSONException e) {
            Log.e("YMKWebPageEvent", "parse event failed!", e);
        }
    }

    /**
     * Converts a JSON object string to a Map<String, String> with the shared Gson instance.
     */
    private static Map<String, String> setSessionSource(String params) {
        Type mapClass = new TypeToken<Map<String, String>>() {
        }.getType();
        try {
            return JsonHolder.GSON.fromJson(params, mapClass);
        } catch (Throwable throwable) {
            // Parse errors leave unchecked, so the caller catches them apart from its
            // JSONException catch.
            throw ThrowableUtils.propagate(throwable);
        }
    }
}
