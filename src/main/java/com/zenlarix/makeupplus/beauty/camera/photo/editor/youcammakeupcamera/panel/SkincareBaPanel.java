/*
 * Builds a horizontal RecyclerView in code and fills it with the consultation's skincare products.
 * loadProducts filters the product map held by VideoConsultationUtility and hands the result to
 * the inner adapter, both when the activity is created and when a new intent arrives. A tap
 * records the product in BeautyEffectRegistry, sends a try-skincare control message through
 * messageSink, and rebinds every row so the activated mark follows the registry. Flings over the
 * preview are turned off.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Skincare panel of the beauty advisor in a video consultation: lists the meeting's skincare
 * products. Picking one makes it the current skincare product and asks the user's side to try it.
 */
public class SkincareBaPanel extends BaseMakeupPanel {
    /**
     * Created with the fragment, so it outlives the view; each new RecyclerView gets the same
     * adapter, and its items stay until the next loadProducts.
     */
    private final ProductAdapter adapter = new ProductAdapter();
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout resource is inflated; this RecyclerView is the whole panel and is also what
        // getContentView returns.
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadProducts();
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes getContentView return null once the view is gone, instead
        // of a detached view.
        recyclerView = null;
        super.onDestroyView();
    }

    /**
     * Lists the products again, e.g. after a skincare message changed the current one.
     */
    @Override
    public void onNewIntentReceived() {
        loadProducts();
    }

    /**
     * Products whose skuType is empty are skipped before fromFeatureName is asked for a category.
     * Rows follow the iteration order of the product map's values, and an empty map leaves an
     * empty strip.
     */
    private void loadProducts() {
        final List<QueryProductBySkuResponse> products = new ArrayList<>();
        for (QueryProductBySkuResponse product : VideoConsultationUtility.getInstance().getProductMap().values()) {
            if (!TextUtils.isEmpty(product.skuType)
                    && LiveCategoryCtrl.LiveCategory.fromFeatureName(product.skuType) == LiveCategoryCtrl.LiveCategory.SKINCARE) {
                products.add(product);
            }
        }
        adapter.setItems(products);
    }

    private void onProductClicked(QueryProductBySkuResponse product) {
        BeautyEffectRegistry.getInstance().setSkinCareProduct(product.brandId, product.productId);
        messageSink.sendMessage(MessageHelper.newTrySkinCareMessage(MessageHelper.Action.CONTROL, product.productId));
        // Every row is rebound because the activated state is read from the registry at bind time;
        // without this the previously chosen product would stay marked.
        adapter.notifyDataSetChanged();
    }

    /**
     * The panel has no selection that a fling over the preview could step through.
     */
    @Override
    public boolean isFlingEnabled() {
        return false;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    public void onFlingReset() {
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getContentView() {
        return recyclerView;
    }

    @Override
    public String getScreenName() {
        return "LiveSkincareAdvisor";
    }

    private final class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<QueryProductBySkuResponse> items = new ArrayList<>();

        /**
         * The given list is copied into items, so later changes to the caller's list do not reach
         * the adapter.
         */
        void setItems(List<QueryProductBySkuResponse> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            // Converts 12 dp to pixels; at density 2.0 this gives 24 px on each side.
            final int padding = Math.round(12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final QueryProductBySkuResponse product = items.get(position);
            final TextView view = (TextView) holder.itemView;
            // With no brand name only the product name shows; otherwise the brand sits on the
            // first line and the product name on the second.
            view.setText(TextUtils.isEmpty(product.brandName) ? product.productName
                    : product.brandName + "\n" + product.productName);
            // The current skincare product is shown activated.
            view.setActivated(TextUtils.equals(product.productId, BeautyEffectRegistry.getInstance().getSkinCareProductId()));
            // Set on every bind because holders are reused, so the listener always captures the
            // product now at this position.
            view.setOnClickListener(v -> onProductClicked(product));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
