/*
 * Shows a post screen that can enter the same camera try-on mode, driven by a LiveCameraPresenter
 * whose lifecycle follows the activity's. A gesture detector attached to the live panel turns
 * single taps into actions: close the product sheet, leave the floating window and camera mode, or
 * show the controls. On entering camera mode the intent flags choose sponsored cart mode, a docked
 * floating panel for broadcasts, or a hidden panel. Leaving camera mode releases the cart,
 * restores the panel and views, and drops the product sheet.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShoppingCartViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraModeListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraPresenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.DimensionUtils;

import ycl.livecore.pages.live.LiveEventListener;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraPostActivity extends PostActivity implements CameraModeListener, LiveEventListener {
    private View cameraPanelContainer;
    private View backButton;
    private ShoppingCartWidget shoppingCartWidget;
    private TextView cartIndicator;
    private View checkoutButton;
    private View productPurchaseContainer;
    private LiveCameraPresenter cameraController;
    private ProductsBottomBarFragment purchaseDialog;
    /**
     * Built at field initialisation with the application context and attached to the live panel in
     * initLivePanel.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // If the product sheet was slid out, the tap does nothing else. From a floating window
            // it restores the panel, returns the fragment to its previous UI mode, then exits
            // camera mode; otherwise it shows the controls. Returning true marks every single tap
            // as handled.
            if (!ShoppingCartViewUtils.slideOutView(CameraPostActivity.this.productPurchaseContainer)) {
                if (CameraPostActivity.this.audienceFragment.isFloatingWindow()) {
                    CameraPostActivity.this.restoreFromFloatingWindow();
                    CameraPostActivity.this.audienceFragment.setUIMode(CameraPostActivity.this.audienceFragment.getPreviousUIMode());
                    CameraPostActivity.this.onExitCameraMode();
                } else {
                    CameraPostActivity.this.showControls(true);
                }
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Reports each down event as handled, so the detector treats the touch as consumed
            // from its start.
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so Activity.onCreate restores no saved
        // fragment or view state.
        super.onCreate(null);
        this.initCameraController();
        this.findViewById(R.id.CameraArea).setOnClickListener(this::onCameraAreaClicked);
        this.productPurchaseContainer = this.findViewById(R.id.product_purchase_container);
        this.cartIndicator = (TextView)this.findViewById(R.id.live_cam_checkout_cart_indicator);
        this.checkoutButton = this.findViewById(R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = this.findViewById(R.id.cameraPanelContainer);
        this.backButton = this.findViewById(R.id.backButton);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(this::onBackButtonClicked);
    }

    private void onCameraAreaClicked(View v) {
        ShoppingCartViewUtils.slideOutView(this.productPurchaseContainer);
    }

    private void onBackButtonClicked(View v) {
        this.handleBack();
    }

    private void initCameraController() {
        this.cameraController = new LiveCameraPresenter(this, this.findViewById(R.id.camera_layout));
        this.cameraController.init();
    }

    @Override
    protected void initLivePanel() {
        // The superclass sets up livePanel first, which the next line needs.
        super.initLivePanel();
        this.livePanel.setGestureDetector(this.gestureDetector);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.cameraController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the paused-page marker set in onPause and records this screen as the current
        // page.
        this.cameraController.onResume();
        Globals.getInstance().setPausedPage(null);
        StatusManager.getInstance().setPageName("cameraView");
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the superclass, and "cameraView" is recorded as the
        // paused page.
        this.cameraController.onPause();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.cameraController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean handleBack() {
        // When slideOutView reports true, the back press only closes the sheet. Otherwise the
        // badge is hidden and the superclass handles back.
        if (ShoppingCartViewUtils.slideOutView(this.productPurchaseContainer)) {
            return true;
        } else {
            ShoppingCartViewUtils.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
            return super.handleBack();
        }
    }

    @Override
    public void onEnterCameraMode(Intent intent) {
        // Unlike the live audience screen, the live overlay is left as it is; only the controls
        // are hidden. The presenter reads the intent before applyIntentExtras applies the flags.
        this.audienceFragment.setControlsVisible(false);
        this.audienceFragment.setInCameraMode(true);
        this.cameraController.handleIntent(intent);
        this.applyIntentExtras(intent);
        if (this.getMainFragment() != null && this.getMainFragment().getView() != null) {
            this.getMainFragment().getView().setVisibility(View.GONE);
        }

    }

    private void applyIntentExtras(Intent intent) {
        // Each flag defaults to false when absent from the intent.
        this.isSponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        this.isLiveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        this.isLiveBroadcast = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean isShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean isPipEnabled = intent.getBooleanExtra("extra_enable_pip", false);
        if (this.isSponsoredMode) {
            this.initShoppingCart();
            // The live panel stays visible in sponsored mode only when picture-in-picture is
            // enabled.
            ShoppingCartViewUtils.setLivePanelVisible(this.livePanel, isPipEnabled);
        } else {
            // Only a broadcast docks the panel here; no earlier sponsored session is remembered.
            if (this.isLiveBroadcast) {
                this.audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                // Dock the shrunk panel to the bottom-right corner
                int parentWidth = this.livePanel.getWidth();
                int parentHeight = this.livePanel.getHeight();
                int childWidth = (int)(this.livePanel.getWidth() * this.livePanel.getXScaleRatio());
                int childHeight = (int)(this.livePanel.getHeight() * this.livePanel.getYScaleRatio());
                int RIGHT_MARGIN = DimensionUtils.getDimensionPixelSize(R.dimen.t12dp);
                int BOTTOM_MARGIN = DimensionUtils.getDimensionPixelSize(R.dimen.t12dp);
                // Example: a 1080×1920 panel scaled by 0.3 is 324×576. With 36 px margins and a
                // 144 px back button, LEFT = 720 and TOP = 1920−576−36−144 = 1164.
                int LEFT = parentWidth - childWidth - RIGHT_MARGIN;
                int TOP = parentHeight - childHeight - BOTTOM_MARGIN - this.backButton.getHeight();
                this.livePanel.moveTo(LEFT, TOP);
            } else {
                this.livePanel.setVisibility(View.GONE);
            }

            this.cameraPanelContainer.setVisibility(View.GONE);
        }

        // The badge shows only when the intent reports a cart and sponsored mode is on.
        ShoppingCartViewUtils.updateCartBadge(isShoppingCart && this.isSponsoredMode, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
    }

    private void initShoppingCart() {
        // Does nothing when either view is missing. Otherwise it creates and wires the widget once
        // and shares it with the presenter, then refreshes it on later calls.
        if (this.checkoutButton != null && this.cartIndicator != null) {
            if (this.shoppingCartWidget == null) {
                this.shoppingCartWidget = ShoppingCartViewUtils.createShoppingCartWidget(this, this.checkoutButton, this.cartIndicator, view -> this.onCheckoutClicked(view));
                this.cameraController.setShoppingCart(this.shoppingCartWidget);
            } else {
                this.shoppingCartWidget.refresh();
            }
        }
    }

    private void onCheckoutClicked(View v) {
        // Sends the cart items and account token to requestCheckout, and on success opens the
        // returned targetUrl. The failure handler is empty, so a failed request leaves the screen
        // unchanged.
        FutureHelper.addCallback(this.requestCheckout(this.shoppingCartWidget.getItems(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback() {
            @Override
            public void onSuccess(Object o) {
                this.onCheckoutResponse((CheckoutResponse)o);
            }

            public void onCheckoutResponse(CheckoutResponse response) {
                CameraPostActivity.this.linkHandler.openUrl(response.targetUrl);
            }

            @Override
            public void onFailure(Throwable th) {
            }
        });
    }

    @Override
    public void onExitCameraMode() {
        // Controls come back before the cart is released. The released widget is kept for a later
        // refresh.
        this.audienceFragment.setControlsVisible(true);
        if (this.shoppingCartWidget != null) {
            this.shoppingCartWidget.release();
        }

        this.cameraController.onCameraStopped();
        if (this.getMainFragment() != null && this.getMainFragment().getView() != null) {
            this.getMainFragment().getView().setVisibility(View.VISIBLE);
        }

        ShoppingCartViewUtils.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        // A broadcast restores the panel from its floating window; otherwise the panel is simply
        // made visible.
        if (this.isLiveBroadcast) {
            this.restoreFromFloatingWindow();
        } else {
            this.livePanel.setVisibility(View.VISIBLE);
        }

        this.cameraPanelContainer.setVisibility(View.VISIBLE);
        // Unhooks the widget from the sheet and forgets the sheet so the next session builds a new
        // one.
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget((ShoppingCartWidget)null);
            this.purchaseDialog = null;
        }

    }

    @Override
    public void onShowProducts(Bundle bundle) {
        // Created once per camera session; later calls only slide the existing sheet in and ignore
        // the new bundle.
        if (this.purchaseDialog == null) {
            this.purchaseDialog = ShoppingCartViewUtils.showCartDialog(this, R.id.product_purchase_container, this.shoppingCartWidget, bundle);
        }

        ShoppingCartViewUtils.slideInView(this, this.productPurchaseContainer);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_camera_post;
    }
}
