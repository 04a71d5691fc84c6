/*
 * Turns the body's "itemList" array into ShopItem objects by handing the array's text to the
 * shared Gson instance with a List<ShopItem> type token.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shop items, read from the "itemList" array; each item is read with Gson.
 */
public class ShopItemListResponse extends JsonBaseResponse {
    private final List<ShopItem> shopItems = new ArrayList<>();

    public ShopItemListResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        JSONArray array = json.optJSONArray("itemList");
        // Without an "itemList" array the list of items stays empty.
        if (array != null) {
            // The anonymous TypeToken subclass keeps the generic element type that Gson needs to
            // build ShopItem entries.
            List<ShopItem> items = GsonResponse.GSON.fromJson(array.toString(), new TypeToken<List<ShopItem>>() {
            }.getType());
            shopItems.addAll(items);
        }
    }

    public List<ShopItem> getShopItems() {
        return shopItems;
    }
}
