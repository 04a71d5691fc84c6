package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;

/**
 * Camera opened from the shop for the product the intent names: the product's panel is shown
 * alone, so the menu row and the category strip are hidden. It keeps the shop's cart, which the
 * product panel's add-to-cart fills.
 */
public class ShopCameraCtrl extends CameraCtrl {
    private ShoppingCartWidget shoppingCart;

    public ShopCameraCtrl(FragmentActivity activity, ActivityHost baseSupport,
                          BaseFragmentActivity.FragmentActivityNavigator accountHoldSupport, View rootView,
                          GPUImageCameraView cameraGLSurfaceView, Listener cameraCtrlListener) {
        super(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener);
    }

    @Override
    protected void initViews() {
        super.initViews();
        ViewUtils.select(rootView, visibilityState, visibilityTarget).hide();
        final View cart = findView(R.id.shoppingCartContainer);
        final TextView count = findView(R.id.shopCartCount);
        if (cart != null && count != null) {
            shoppingCart = new ShoppingCartWidget.Builder(activity, cart).setCountView(count)
                    .setSourceType(ShoppingCartWidget.SourceType.SHOPCART_CAM).build();
        }
    }

    @Override
    public ShoppingCartWidget getShoppingCart() {
        return shoppingCart;
    }
}
