/*
 * Parses a result-pages reply into action groups of article items. It can also be stored as a
 * Cache entry. The cache key combines the current user id with the action codes. Those codes are
 * not in the reply, so setActCodes must be called before getCacheId or toCache for the key to
 * include them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class GetResultPagesResponse extends JsonBaseResponse implements Cache.Cacheable {
    private List<ResultListItem> resultItems;
    private Iterable<String> actCodes;

    public GetResultPagesResponse(String json) throws IOException, JSONException {
        super(json);

        // For any status other than OK, resultItems stays null.
        if (status != YMKNetworkAPI.ResponseStatus.OK)
            return;

        // Throws JSONException if "resultList" is absent.
        resultItems = Model.parseList(ResultListItem.class, this.json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultItems() {
        return resultItems;
    }

    /**
     * Stores the reference as given; the codes are iterated later, when the cache id is built.
     */
    public void setActCodes(Iterable<String> actCodes) {
        this.actCodes = actCodes;
    }

    @Override
    public String getCacheId() {
        return buildId(actCodes);
    }

    /**
     * Example: user id 42 with codes ["a","b"] gives "ListPostByLookAct_42_a_b". Null or empty
     * codes give "ListPostByLookAct_42".
     */
    public static String buildId(Iterable<String> actCodes) {
        final StringBuilder builder = new StringBuilder("ListPostByLookAct_");

        // The user id is read at call time. The same codes therefore give different keys for
        // different signed-in users.
        builder.append(AccountManager.getUserId());

        if (actCodes != null) {
            for (String actCode : actCodes) {
                builder.append("_").append(actCode);
            }
        }

        return builder.toString();
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();

        cache.id = getCacheId();
        cache.type = getClass().getName();
        // Records when the cache entry was created, not when the server produced the content.
        cache.lastModified = new Date();
        // The cached payload is this object's toString(), as defined by the superclass.
        cache.data = toString();

        return cache;
    }

    public static class ResultListItem extends Model {
        public String action;
        public String actionTip;
        public ArrayList<ArticleItem> items;
    }

    public static class ArticleItem extends Model {
        public Uri deeplink;
        public Uri avatar;
        public Uri url;
        public String description;
        public String userName;
        public String title;
    }
}
