/*
 * Parses a response body and, when its status is OK, builds a map from event id to EventUnit.Event
 * out of the results array. Any other status leaves the map empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsResponse extends JsonBaseResponse {
    private final Map<String, EventUnit.Event> events = new HashMap<>();

    public EventsResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        events.putAll(parseEvents(json));
    }

    public Map<String, EventUnit.Event> getEvents() {
        return events;
    }

    private static Map<String, EventUnit.Event> parseEvents(JSONObject obj) {
        Map<String, EventUnit.Event> eventUnits = new HashMap<>();

        try {
            JSONArray eventList = obj.getJSONArray("results");
            for (int i = 0; i < eventList.length(); i++) {
                EventUnit.Event eventUnit = new EventUnit.Event((JSONObject) eventList.get(i));
                // Events sharing an id overwrite each other, so the last one in the array wins;
                // for ids a, b, a the map holds two entries.
                eventUnits.put(eventUnit.getId(), eventUnit);
            }
        } catch (JSONException e) {
            // If results is missing, this logs and returns an empty map; a JSONException partway
            // through keeps the events mapped so far.
            Log.e("GetEventsResponse", "parse json exception", e);
        }

        return eventUnits;
    }
}
