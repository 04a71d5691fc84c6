/*
 * Keeps a process-wide list of product GUIDs fetched from the server. fetchProducts starts an
 * asynchronous request and, on success, replaces the list on the main thread. getProducts returns
 * whatever list is current, which is the immutable empty list until a fetch succeeds.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GuidListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class PerfectColorProductHelper {

    private List<String> products = Collections.emptyList();

    private PerfectColorProductHelper() {

    }

    /**
     * The holder class delays creating the instance until getInstance is first called, and class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final PerfectColorProductHelper instance = new PerfectColorProductHelper();
    }

    public static PerfectColorProductHelper getInstance() {
        return InstanceHolder.instance;
    }

    public void fetchProducts() {
        io.reactivex.observers.DisposableSingleObserver<GuidListResponse> observer = new io.reactivex.observers.DisposableSingleObserver<GuidListResponse>() {
            @Override
            public void onSuccess(GuidListResponse guidListResponse) {
                setProducts(guidListResponse.getGuids());
            }

            @Override
            public void onError(Throwable e) {
                // A failed fetch is only logged, and the previous list stays in place.
                Log.e("GetProductForPerfectColorHelper", "GetProductForPerfectColorHelper " + e);
            }
        };
        new NetworkRequestFactory.GetProducts()
                .buildRequest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void setProducts(List<String> products) {
        this.products = products;
    }

    public List<String> getProducts() {
        return products;
    }

}
