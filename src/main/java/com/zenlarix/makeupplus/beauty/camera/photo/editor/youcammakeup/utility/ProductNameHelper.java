/*
 * Holds a process-wide list of product category items and derives brand name lists from it.
 * fetchItems only returns the request, observed on the main thread, and nothing here stores its
 * response. The items change only through setItems, and until then both name lists are empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductNameHelper {
    private List<CategoryResponse.CategoryItem> items = Collections.emptyList();

    private ProductNameHelper () {}

    private static class InstanceHolder {
        private static final ProductNameHelper instance = new ProductNameHelper();
    }

    public static ProductNameHelper getInstance() {
        return InstanceHolder.instance;
    }

    public static io.reactivex.Single<CategoryResponse> fetchItems() {
        return new NetworkRequestFactory.CategoryRequest()
                .buildRequest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * items must not be null, since both name methods iterate over it.
     */
    public void setItems(List<CategoryResponse.CategoryItem> items) {
        this.items = items;
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        // Keeps each brand once, in order of first appearance; items with brands A, B, A give [A,
        // B].
        for (CategoryResponse.CategoryItem item : items) {
            if (!names.contains(item.getBrand())) {
                names.add(item.getBrand());
            }
        }
        return names;
    }

    public List<String> getEnabledNames() {
        List<String> names = new ArrayList<>();
        // Lists the brand of every luxury item without removing duplicates, so two luxury items of
        // brand A give [A, A].
        for (CategoryResponse.CategoryItem item : items) {
            if (item.isLuxury()) {
                names.add(item.getBrand());
            }
        }
        return names;
    }

}
