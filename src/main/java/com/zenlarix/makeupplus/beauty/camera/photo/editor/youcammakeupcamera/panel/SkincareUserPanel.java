/*
 * Shows the skincare product the advisor picked in a single centered, padded TextView built in
 * code. showProduct looks up that product through VideoConsultationUtility, using the id held by
 * BeautyEffectRegistry, and writes its brand and name into the view. It runs once the activity
 * exists and again on each new intent. The panel is tied to no beauty mode and ignores flings.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;

/**
 * Skincare panel of the user in a video consultation: shows the skincare product the beauty
 * advisor picked. A new skincare message reloads it.
 */
public class SkincareUserPanel extends BaseMakeupPanel {
    private TextView productView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout resource is inflated; this one view is the whole content, and getContentView
        // returns it.
        productView = new TextView(inflater.getContext());
        productView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        productView.setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels: a density of 2.0 gives 24 px, and 1.5 gives 18 px.
        final int padding = Math.round(12 * inflater.getContext().getResources().getDisplayMetrics().density);
        productView.setPadding(padding, padding, padding, padding);
        return productView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showProduct();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that later showProduct calls return early instead of touching a
        // detached view.
        productView = null;
        super.onDestroyView();
    }

    @Override
    public void onNewIntentReceived() {
        showProduct();
    }

    private void showProduct() {
        // Guards calls that arrive before onCreateView or after onDestroyView.
        if (productView == null) {
            return;
        }
        final QueryProductBySkuResponse product = VideoConsultationUtility.getInstance()
                .getProduct(BeautyEffectRegistry.getInstance().getSkinCareProductId());
        // An unknown product clears earlier text rather than leaving a stale name.
        if (product == null) {
            productView.setText("");
            return;
        }
        // With a brand the text has two lines, the brand above the product name; an empty or null
        // brand shows the name alone.
        productView.setText(TextUtils.isEmpty(product.brandName) ? product.productName
                : product.brandName + "\n" + product.productName);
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
        // Null after onDestroyView.
        return productView;
    }

    @Override
    public String getScreenName() {
        return "LiveSkincareUser";
    }
}
