package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the responses read with org.json. The body is parsed once; json and jsonObject name the
 * same object, and status is read from its "status" entry.
 */
public class JsonBaseResponse {
    protected JSONObject json;
    protected JSONObject jsonObject;
    protected YMKNetworkAPI.ResponseStatus status;

    /**
     * An empty response: no body, status ERROR.
     */
    public JsonBaseResponse() {
        json = new JSONObject();
        jsonObject = json;
        status = YMKNetworkAPI.ResponseStatus.ERROR;
    }

    public JsonBaseResponse(String responseBody) throws IOException, JSONException {
        // An empty body is a failed read rather than an empty object.
        if (TextUtils.isEmpty(responseBody)) {
            throw new IOException("empty response");
        }
        json = new JSONObject(responseBody);
        jsonObject = json;
        status = parseStatus(json.optString("status"));
    }

    /**
     * A missing or empty status counts as ERROR; an unknown one as UNKNOWN_STATUS.
     */
    private static YMKNetworkAPI.ResponseStatus parseStatus(String value) {
        if (TextUtils.isEmpty(value)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }
        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            Log.e("JsonBaseResponse", "unknown status: " + value);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }

    public YMKNetworkAPI.ResponseStatus getStatus() {
        return status;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * The body's "result" entry (a JSON object or array), or null when there is none.
     */
    public Object getResult() {
        return json.opt("result");
    }

    /**
     * The parsed body, for storing in a cache.
     */
    public JSONObject toJson() {
        return json;
    }

    /**
     * The body as received.
     */
    @Override
    public String toString() {
        return json.toString();
    }
}
