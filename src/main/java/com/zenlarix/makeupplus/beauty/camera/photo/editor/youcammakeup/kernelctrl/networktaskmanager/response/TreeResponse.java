/*
 * Parses a reply into a tree of makeup categories. A category holds makeup items and, recursively,
 * more categories. On an OK reply the constructor builds a MakeupItemTree from the whole JSON
 * object, and the tree keeps that raw JSON. Entries that fail to parse are kept as nulls rather
 * than removed, so every list matches the length of its JSON array.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeResponse extends JsonBaseResponse {

    private final String name = "GetTreeResponse";
    /**
     * Null until a tree is passed in or an OK reply is parsed.
     */
    private MakeupItemTree tree = null;

    /**
     * Leaves tree null.
     */
    public TreeResponse() {
    }

    public TreeResponse(MakeupItemTree tree) {
        super();

        this.tree = tree;
    }

    /**
     * For a non-OK status the tree stays null. For an OK status, a missing "makeupItemTree" array
     * makes MakeupItemTree throw JSONException out of this constructor.
     */
    public TreeResponse(String httpResponse) throws IOException, JSONException {
        super(httpResponse);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            tree = null;
            return;
        }
        tree = new MakeupItemTree(jsonObject);
    }

    public MakeupItemTree getTree() {
        return tree;
    }

    public static class MakeupItemTree {
        private static String TREE_KEY = "MakeupItemTree";
        JSONObject json = null;
        List<MakeupItemCategory> categories;

        /**
         * The "makeupItemTree" array is required. A category that throws is stored as null at its
         * own index, so categories.size() always equals the array length and callers must check
         * each element for null.
         */
        public MakeupItemTree(JSONObject json) throws JSONException {
            this.json = json;
            JSONArray categoryJsonArray = json.getJSONArray("makeupItemTree");
            final int categoryLen = categoryJsonArray.length();

            categories = new ArrayList<MakeupItemCategory>(categoryLen);
            for (int i = 0; i < categoryLen; i++) {
                MakeupItemCategory category = null;
                try {
                    category = new MakeupItemCategory(categoryJsonArray.getJSONObject(i));
                } catch (Exception e) {
                }

                categories.add(category);
            }
        }

        public List<MakeupItemCategory> getCategories() {
            return categories;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    public static class MakeupItemCategory {

        private static String CATEGORY_KEY = "MakeupItemCategory";
        private long categoryId;
        private long lastModified;
        private String internalName;
        private List<MakeupItem> items;
        private List<MakeupItemCategory> subCategories;

        /**
         * Placeholder category with id and lastModified set to -1 and empty, modifiable lists.
         */
        public MakeupItemCategory() {
            categoryId = -1;
            lastModified = -1;
            internalName = "";
            items = new ArrayList<MakeupItem>();
            subCategories = new ArrayList<MakeupItemCategory>();
        }

        /**
         * categoryId, lastModified and internalName are required. A missing key throws
         * JSONException, and text that is not a number makes Long.parseLong throw
         * NumberFormatException, so the caller records this category as null.
         */
        public MakeupItemCategory(JSONObject json) throws Exception {
            categoryId = Long.parseLong(json.getString("categoryId"));
            lastModified = Long.parseLong(json.getString("lastModified"));
            internalName = json.getString("internalName");

            // Without a "makeupItems" key, this constructor never assigns items, so getItems
            // returns null.
            if (json.has("makeupItems")) {
                JSONArray makeupItemJsonArray = json.getJSONArray("makeupItems");
                final int makeupItemLen = makeupItemJsonArray.length();

                items = new ArrayList<MakeupItem>(makeupItemLen);
                for (int i = 0; i < makeupItemLen; i++) {
                    MakeupItem item = null;
                    try {
                        item = new MakeupItem(makeupItemJsonArray.getJSONObject(i));
                    } catch (Exception e) {
                    }

                    items.add(item);
                }
            }

            // Subcategories use this same constructor, so nesting can go to any depth. A failed
            // subcategory becomes a null entry. Without a "subCategoryList" key, subCategories
            // stays null.
            if (json.has("subCategoryList")) {
                JSONArray categoryJsonArray = json.getJSONArray("subCategoryList");
                final int categoryLen = categoryJsonArray.length();

                subCategories = new ArrayList<MakeupItemCategory>(categoryLen);
                for (int i = 0; i < categoryLen; i++) {
                    MakeupItemCategory category = null;
                    try {
                        category = new MakeupItemCategory(categoryJsonArray.getJSONObject(i));
                    } catch (Exception e) {
                    }

                    subCategories.add(category);
                }
            }
        }


        public long getCategoryId() {
            return categoryId;
        }

        public long getLastModified() {
            return lastModified;
        }

        public List<MakeupItem> getItems() {
            return items;
        }

        public List<MakeupItemCategory> getSubCategories() {
            return subCategories;
        }

        /**
         * Replaces the subcategory list reference without copying it.
         */
        public void setSubCategories(List<MakeupItemCategory> subCategories) {
            this.subCategories = subCategories;
        }
    }

    public static class MakeupItem {
        private long mkId;
        private String guid;
        private long lastModified;

        /**
         * mkId and lastModified are required and throw when absent. A missing guid becomes the
         * empty string. A throw here becomes a null entry in the parent category's items.
         */
        public MakeupItem(JSONObject json) throws Exception {
            mkId = json.getLong("mkId");
            guid = json.optString("guid");
            lastModified = json.getLong("lastModified");
        }

        public long getMkId() {
            return mkId;
        }

        public String getGuid() {
            return guid;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

}
