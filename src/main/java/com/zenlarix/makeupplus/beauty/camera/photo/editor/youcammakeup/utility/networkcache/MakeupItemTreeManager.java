package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MKCategoryV2Status;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.pf.common.cache.provider.JsonPreferenceCacheProvider;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the makeup item tree of each display type as last built from the server's tree: its
 * categories and items with their versions (last-modified times). The status times a tree was
 * built against are kept in preferences, so whether the stored tree is still current survives a
 * restart; the tree itself is rebuilt from the stored tree JSON when it is not in memory.
 */
public enum MakeupItemTreeManager {
    INSTANCE;

    /**
     * Which tree to show: the full one, the one for photo editing or the one for the live camera.
     * Each has its own stored tree.
     */
    public enum DisplayMakeupType {
        All,
        Edit,
        Live;

        JsonPreferenceCacheProvider getTreeCache() {
            switch (this) {
                case Edit:
                    return CacheProviders.JSONCacheProviders.INSTANCE.editTree;
                case Live:
                    return CacheProviders.JSONCacheProviders.INSTANCE.liveTree;
                default:
                    return CacheProviders.JSONCacheProviders.INSTANCE.fullTree;
            }
        }
    }

    /**
     * An item of the tree: its id and its version (last-modified time).
     */
    public static final class TreeItem {
        public final long id;
        public final long version;

        TreeItem(long id, long version) {
            this.id = id;
            this.version = version;
        }
    }

    /**
     * A category of the tree, at any depth: its id and its version (last-modified time).
     */
    public static final class CategoryItem {
        public final long id;
        public final long version;

        CategoryItem(long id, long version) {
            this.id = id;
            this.version = version;
        }
    }

    /**
     * The categories and items of one built tree. skuL3Items maps each item that sits in a
     * third-level category (top categories are level one) to that category's id.
     */
    private static final class Tree {
        final List<CategoryItem> categories = new ArrayList<>();
        final List<TreeItem> items = new ArrayList<>();
        final Map<Long, Long> skuL3Items = new HashMap<>();
    }

    private static final String TREE_TIMESTAMP = "_TREE_TIMESTAMP";
    private static final String CATEGORY_LAST_MODIFIED = "_CATEGORY_LAST_MODIFIED";

    private final Map<DisplayMakeupType, Tree> trees = new EnumMap<>(DisplayMakeupType.class);
    private PreferenceStore stamps;

    private synchronized PreferenceStore stamps() {
        if (stamps == null) {
            stamps = new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager");
        }
        return stamps;
    }

    /**
     * Builds the tree of the given type from the server's tree, stores the tree JSON in the
     * type's tree cache under "tree" (where the tree helper reads it back) and records the status
     * times it was built against. A status without tree or category times records 0 for them.
     */
    public synchronized void buildTree(DisplayMakeupType type, CacheStatus status, TreeResponse.MakeupItemTree makeupItemTree) throws org.json.JSONException {
        trees.put(type, parse(makeupItemTree));
        if (makeupItemTree != null && makeupItemTree.getJson() != null) {
            type.getTreeCache().putJson(new JSONObject().put("tree", makeupItemTree.getJson()));
        }
        CacheStatus.MKTreeStatus treeStatus = status != null ? status.getTreeStatus() : null;
        MKCategoryV2Status categoryStatus = status != null ? status.getCategoryV2Status() : null;
        stamps().putLong(type.name() + TREE_TIMESTAMP, treeStatus != null ? treeStatus.getTimestamp() : 0L);
        stamps().putLong(type.name() + CATEGORY_LAST_MODIFIED, categoryStatus != null ? categoryStatus.getLastModified() : 0L);
    }

    /**
     * True when a tree of this type has been built against status times at least as new as the
     * given ones.
     */
    public synchronized boolean isTreeUpToDate(DisplayMakeupType type, long categoryLastModified, long treeTimestamp) {
        String treeKey = type.name() + TREE_TIMESTAMP;
        String categoryKey = type.name() + CATEGORY_LAST_MODIFIED;
        if (!stamps().contains(treeKey) || !stamps().contains(categoryKey)) {
            return false;
        }
        return stamps().getLong(treeKey, 0L) >= treeTimestamp && stamps().getLong(categoryKey, 0L) >= categoryLastModified;
    }

    /**
     * Every item of the held trees mapped to its version.
     */
    public synchronized Map<Long, Long> getItemVersions() {
        Map<Long, Long> versions = new HashMap<>();
        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            Tree tree = tree(type);
            if (tree != null) {
                for (TreeItem item : tree.items) {
                    versions.put(item.id, item.version);
                }
            }
        }
        return versions;
    }

    /**
     * The items of the full tree that sit in third-level categories, mapped to their category.
     */
    public synchronized Map<Long, Long> getSkuL3Items() {
        Tree tree = tree(DisplayMakeupType.All);
        return tree != null ? new HashMap<>(tree.skuL3Items) : Collections.<Long, Long>emptyMap();
    }

    /**
     * Drops the trees held in memory; they are rebuilt from the stored trees when next needed.
     */
    public synchronized void clear() {
        trees.clear();
    }

    /**
     * Drops the trees held in memory, the stored trees and the status, and the recorded status
     * times, so the next request builds every tree from the network.
     */
    public synchronized void clearCache() {
        trees.clear();
        stamps().edit().clear().apply();
        CacheProviders.clearTreeCaches();
    }

    private Tree tree(DisplayMakeupType type) {
        Tree tree = trees.get(type);
        if (tree == null) {
            try {
                JSONObject json = type.getTreeCache().getJson();
                if (json != null) {
                    tree = parse(new TreeResponse.MakeupItemTree(json.getJSONObject("tree")));
                    trees.put(type, tree);
                }
            } catch (Throwable t) {
                return null;
            }
        }
        return tree;
    }

    private static Tree parse(TreeResponse.MakeupItemTree makeupItemTree) {
        Tree tree = new Tree();
        if (makeupItemTree != null && makeupItemTree.getCategories() != null) {
            addCategories(tree, makeupItemTree.getCategories(), 1);
        }
        return tree;
    }

    private static void addCategories(Tree tree, List<TreeResponse.MakeupItemCategory> categories, int level) {
        for (TreeResponse.MakeupItemCategory category : categories) {
            // Entries that failed to parse stand as null in the lists.
            if (category == null) {
                continue;
            }
            tree.categories.add(new CategoryItem(category.getCategoryId(), category.getLastModified()));
            if (category.getItems() != null) {
                for (TreeResponse.MakeupItem item : category.getItems()) {
                    if (item != null) {
                        tree.items.add(new TreeItem(item.getMkId(), item.getLastModified()));
                        if (level == 3) {
                            tree.skuL3Items.put(item.getMkId(), category.getCategoryId());
                        }
                    }
                }
            }
            if (category.getSubCategories() != null) {
                addCategories(tree, category.getSubCategories(), level + 1);
            }
        }
    }
}
