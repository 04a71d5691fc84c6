/*
 * Parses a launcher feed reply into a list of card ids. The list is filled only when the
 * superclass reports an OK status.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class GetLauncherFeedResponse extends JsonBaseResponse {
    private List<ResultListItem> resultItems;

    public GetLauncherFeedResponse(String json) throws IOException, JSONException {
        super(json);

        // For any status other than OK, resultItems stays null, so callers of getResultItems must
        // handle null.
        if (status != YMKNetworkAPI.ResponseStatus.OK)
            return;

        // getJSONArray throws JSONException when "resultList" is missing, and that exception
        // propagates out of the constructor.
        resultItems = Model.parseList(ResultListItem.class, this.json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultItems() {
        return resultItems;
    }

    public static class ResultListItem extends Model {
        public String cardId;
    }
}
