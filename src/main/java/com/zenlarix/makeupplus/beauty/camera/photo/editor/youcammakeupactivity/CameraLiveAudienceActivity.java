/*
 * Runs a live-stream audience screen that can switch into a camera try-on mode, with a
 * LiveCameraPresenter doing the camera work. onCreate binds the views and creates and initialises
 * the presenter, and each lifecycle callback then forwards to that presenter. onEnterCameraMode
 * hides the live UI, passes the intent to the presenter, and lets applyIntentExtras choose a
 * layout from the intent flags. In sponsored mode it sets up a shopping cart and may show the live
 * panel; otherwise it docks the panel as a floating window or hides it. onExitCameraMode undoes
 * those steps, and the cart widget and purchase dialog it touches are shared with the checkout and
 * product-sheet paths.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ShoppingCartViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraModeListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraPresenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;

import ycl.livecore.pages.live.LiveEventListener;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraLiveAudienceActivity extends LiveAudienceActivity implements CameraModeListener, LiveEventListener {
    private View cameraPanelContainer;
    private View backButton;
    private ShoppingCartWidget shoppingCartWidget;
    private TextView cartIndicator;
    private View checkoutButton;
    private View productPurchaseContainer;
    /**
     * Created in onCreate; every lifecycle override calls it without a null check, so it must
     * exist before onStart.
     */
    private LiveCameraPresenter cameraController;
    /**
     * Built lazily by onShowProducts and dropped in onExitCameraMode, so each camera session gets
     * its own product sheet.
     */
    private  ProductsBottomBarFragment purchaseDialog;
    protected final BaseFragmentActivity.Support fragmentSupport = new BaseFragmentActivity.Support(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so Activity.onCreate restores no saved
        // fragment or view state and the screen is rebuilt fresh after recreation.
        super.onCreate(null);
        // A tap on the camera preview closes the product sheet if it is open.
        this.findViewById(R.id.CameraArea).setOnClickListener(this::onCameraAreaClicked);
        this.productPurchaseContainer = this.findViewById(R.id.product_purchase_container);
        this.checkoutButton = this.findViewById(R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = this.findViewById(R.id.cameraPanelContainer);
        this.cartIndicator = (TextView)this.findViewById(R.id.live_cam_checkout_cart_indicator);
        // The presenter is given the camera_layout view and initialised at once, before any
        // lifecycle callback can reach it.
        this.cameraController = new LiveCameraPresenter(this, this.findViewById(R.id.camera_layout));
        this.cameraController.init();
        this.backButton = this.findViewById(R.id.backButton);
        // The back button is always shown on this screen.
        this.backButton.setVisibility(View.VISIBLE);
        // Routed through handleBack, so the button first closes the product sheet before leaving
        // the screen.
        this.backButton.setOnClickListener(this::onBackButtonClicked);
    }

    private void onCameraAreaClicked(View v) {
        ShoppingCartViewUtils.slideOutView(this.productPurchaseContainer);
    }

    private void onBackButtonClicked(View v) {
        this.handleBack();
    }

    /**
     * If the checkout button or indicator view is missing, nothing happens and shoppingCartWidget
     * stays null. On the first call it creates the widget over those two views, wires checkout
     * clicks and hands the widget to the presenter; later calls only refresh it.
     */
    private void initShoppingCart() {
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
        // Sends the cart's items and the account token to requestCheckout. On success the
        // response's targetUrl is opened through linkHandler; on failure the error is only logged.
        FutureHelper.addCallback(this.requestCheckout(this.shoppingCartWidget.getItems(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback() {
            @Override
            public void onSuccess(Object o) {
                this.onCheckoutResponse((CheckoutResponse)o);
            }

            // A plain helper inside the callback, not an override, reached only from onSuccess.
            public void onCheckoutResponse(CheckoutResponse response) {
                CameraLiveAudienceActivity.this.linkHandler.openUrl(response.targetUrl);
            }

            @Override
            public void onFailure(Throwable th) {
                Log.debug("CameraLiveAudienceActivity", "", th);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.debug("CameraLiveAudienceActivity", "onStart");
        super.onStart();
        // The superclass starts first and the presenter after it, the reverse of the teardown
        // order in onPause, onStop and onDestroy.
        this.cameraController.onStart();
    }

    @Override
    protected void onResume() {
        Log.debug("CameraLiveAudienceActivity", "onResume");
        super.onResume();
        this.cameraController.onResume();
        // Clears the paused-page marker that onPause sets, then records this screen as the current
        // page.
        Globals.getInstance().setPausedPage(null);
        StatusManager.getInstance().setPageName("cameraView");
    }

    @Override
    protected void onPause() {
        Log.debug("CameraLiveAudienceActivity", "onPause");
        // The presenter is paused before the superclass, and "cameraView" is recorded as the
        // paused page for onResume to clear.
        this.cameraController.onPause();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.debug("CameraLiveAudienceActivity", "onStop");
        this.cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.debug("CameraLiveAudienceActivity", "onDestroy");
        this.cameraController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after finish so that no exit animation plays.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onEnterCameraMode(Intent intent) {
        // Hides the live overlay and the audience controls before the presenter reads the intent.
        // applyIntentExtras runs after handleIntent, so it sees the presenter already set up.
        this.liveOverlayView.setVisibility(View.GONE);
        this.audienceFragment.setInCameraMode(true);
        this.audienceFragment.setControlsVisible(false);
        this.cameraController.handleIntent(intent);
        this.applyIntentExtras(intent);
        // The main fragment's view is hidden only when both the fragment and its view exist.
        if (this.getMainFragment() != null && this.getMainFragment().getView() != null) {
            this.getMainFragment().getView().setVisibility(View.GONE);
        }

    }

    @Override
    public void onExitCameraMode() {
        if (this.shoppingCartWidget != null) {
            // The widget is released but the field keeps it, so a later initShoppingCart refreshes
            // it instead of creating a new one.
            this.shoppingCartWidget.release();
        }

        this.audienceFragment.setInCameraMode(false);
        this.cameraController.onCameraStopped();
        if (this.getMainFragment() != null && this.getMainFragment().getView() != null) {
            this.getMainFragment().getView().setVisibility(View.VISIBLE);
        }

        // Passing false hides the cart badge whatever the cart holds.
        ShoppingCartViewUtils.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        // isLiveBroadcast is the value read by the last applyIntentExtras. A broadcast animates
        // the panel back to full size; otherwise the panel is simply made visible again.
        if (this.isLiveBroadcast) {
            this.startPanelAnimation();
        } else {
            this.livePanel.setVisibility(View.VISIBLE);
        }

        this.cameraPanelContainer.setVisibility(View.VISIBLE);
        // Detaches the widget from the product sheet and forgets the sheet, so the next
        // onShowProducts builds a new one.
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget((ShoppingCartWidget)null);
            this.purchaseDialog = null;
        }

    }

    private void applyIntentExtras(Intent intent) {
        // All five flags default to false when the intent lacks them.
        this.isSponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        this.isLiveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        this.isLiveBroadcast = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean isShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean isPipEnabled = intent.getBooleanExtra("extra_enable_pip", false);
        if (this.isSponsoredMode) {
            // Once set here, hasSponsoredSession is never cleared in this class. A later
            // non-sponsored entry therefore still docks the panel as a floating window even when
            // the stream is not a broadcast.
            this.hasSponsoredSession = true;
            this.initShoppingCart();
            // In sponsored mode the live panel stays visible only when picture-in-picture is
            // enabled.
            ShoppingCartViewUtils.setLivePanelVisible(this.livePanel, isPipEnabled);
        } else {
            if (this.isLiveBroadcast || this.hasSponsoredSession) {
                this.audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                // Dock the shrunk panel to the bottom-right corner
                int parentWidth = this.livePanel.getWidth();
                int parentHeight = this.livePanel.getHeight();
                int childWidth = (int)(this.livePanel.getWidth() * this.livePanel.getXScaleRatio());
                int childHeight = (int)(this.livePanel.getHeight() * this.livePanel.getYScaleRatio());
                int RIGHT_MARGIN = DimensionUtils.getDimensionPixelSize(R.dimen.t12dp);
                int BOTTOM_MARGIN = DimensionUtils.getDimensionPixelSize(R.dimen.t12dp);
                // Example: a 1080×1920 panel with scale ratios 0.3 gives a child of 324×576. With
                // 36 px margins and a 144 px back button, LEFT = 1080−324−36 = 720 and TOP =
                // 1920−576−36−144 = 1164. The panel's own size serves as the parent size, and the
                // back button's height is also subtracted from TOP.
                int LEFT = parentWidth - childWidth - RIGHT_MARGIN;
                int TOP = parentHeight - childHeight - BOTTOM_MARGIN - this.backButton.getHeight();
                this.livePanel.moveTo(LEFT, TOP);
            } else {
                this.livePanel.setVisibility(View.GONE);
            }

            // Outside sponsored mode the camera panel container is hidden in both branches.
            this.cameraPanelContainer.setVisibility(View.GONE);
        }

        // The badge shows only when the intent reports a cart and sponsored mode is on; a cart
        // flag of true with sponsored false gives false.
        ShoppingCartViewUtils.updateCartBadge(isShoppingCart && this.isSponsoredMode, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
    }

    @Override
    public void onShowProducts(Bundle bundle) {
        // The sheet is created once in product_purchase_container with the current widget, and
        // later calls reuse it and ignore the new bundle.
        if (this.purchaseDialog == null) {
            this.purchaseDialog = ShoppingCartViewUtils.showCartDialog(this, R.id.product_purchase_container, this.shoppingCartWidget, bundle);
        }

        ShoppingCartViewUtils.slideInView(this, this.productPurchaseContainer);
    }

    @Override
    protected boolean handleBack() {
        // When slideOutView reports true, the back press is consumed, so one press closes the
        // sheet and a second leaves. Otherwise the badge is hidden and the superclass handles
        // back.
        if (ShoppingCartViewUtils.slideOutView(this.productPurchaseContainer)) {
            return true;
        } else {
            ShoppingCartViewUtils.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
            return super.handleBack();
        }
    }

    private void startPanelAnimation() {
        if (this.livePanel != null) {
            if (this.audienceFragment != null) {
                // Restores the UI mode that was active before the floating window. The callback is
                // registered before maximize so that it fires when this animation ends.
                this.audienceFragment.setUIMode(this.audienceFragment.getPreviousUIMode());
                this.audienceFragment.onPanelAnimationStart();
            }

            this.livePanel.setAnimationCompleteCallback(this.animationCallback);
            this.livePanel.maximize();
        }
    }

    /**
     * On the end of the maximise animation it notifies the fragment and refreshes its layout. It
     * then unregisters itself, so it runs once for each startPanelAnimation.
     */
    private DraggableLivePanel.AnimationCompleteCallback animationCallback = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (CameraLiveAudienceActivity.this.audienceFragment != null) {
                CameraLiveAudienceActivity.this.audienceFragment.onPanelAnimationEnd();
                CameraLiveAudienceActivity.this.audienceFragment.refreshLayout();
            }

            if (CameraLiveAudienceActivity.this.livePanel != null) {
                CameraLiveAudienceActivity.this.livePanel.setAnimationCompleteCallback(null);
            }

        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_camera_live_audience;
    }
}
