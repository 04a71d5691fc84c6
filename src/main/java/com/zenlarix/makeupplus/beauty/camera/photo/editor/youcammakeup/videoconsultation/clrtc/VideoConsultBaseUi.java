/*
 * Base UI for one side of a video consultation call. It binds the call screen's views from the
 * host activity, builds the brand's shopping cart widget, and routes product actions and checkout
 * into an in-app web view that mutes the call while open. Pages go through loadWebViewUrl, the
 * client from setupWebView and closeWebView, which share the webView, jsBridge and loadedPageUrls
 * fields. It also slides the products panel in and out, runs a one-second call timer, queries the
 * meeting's products, and saves captured photos and looks. Call state, muting, camera work and
 * messaging come from the abstract methods, and the constructor already calls some of them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.controller.fragment.YcsShopFragment;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartHelper;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.cart.CartInfo;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.JsUrlHandler;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.clgpuimage.CameraRenderer;
import com.cyberlink.clgpuimage.FrameSource;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneDuringTheCallEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.TopBarPresenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.ItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model.ServerMessage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit.LookSaver;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.AppInfoProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.utility.UriParser;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.FadeGroup;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringHelper;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.UrlUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import w.AutoResizeTextView;
import w.PfWebView;
import w.dialogs.AlertDialog;

/**
 * The ItemAction methods (shop, free sample, more info) all lead into openWebView, and the
 * community action does nothing.
 */
public abstract class VideoConsultBaseUi implements ItemAction, CallControl {

    /**
     * Held weakly, so this UI does not keep the camera controller reachable. Capture, camera
     * switching and the query flow check get() for null before they use it.
     */
    final WeakReference<CameraCtrl> cameraCtrlRef;

    final BaseFragmentActivity activity;
    /**
     * Built by PermissionChecker.a from the activity. Its pass() is checked before the products
     * panel is shown or hidden and before web navigation is handled.
     */
    final ActivityUtils.EffectTask lifecycleGate;

    final View webViewComponent;
    /**
     * Process-wide cookie store. closeWebView reads it for each page URL that the web view
     * finished loading.
     */
    private final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * Filled in onPageFinished. As a set it keeps each URL once, and this class never clears it,
     * so each close gathers cookies again from pages of earlier opens.
     */
    private final Collection<String> loadedPageUrls = new HashSet<>();
    private final TopBarPresenter topBarPresenter;
    private final ViewGroup webViewContainer;
    private final TextView customToast;
    /**
     * Replaced by a fresh PfWebView on each loadWebViewUrl and set to null in closeWebView.
     * setupWebView reads this field, so it must be assigned before that call.
     */
    WebView webView;
    /**
     * Bridge for the current webView. It is non-null only between loadWebViewUrl and closeWebView,
     * and that is what onResume and onPause test.
     */
    private JsBridge jsBridge;

    final View bottomContainer;
    final View cameraPanelContainer;
    /**
     * Group of bottomContainer and cameraPanelContainer built with ViewUtils.a. Its b() is called
     * at construction and again by updateBottomContainer while a page is shown.
     */
    final ViewUtils bottomViewGroup;

    final AutoResizeTextView teachingModeMessageText;
    final TextView messageNote;
    final TextView othersName;

    final ImageView switchCamButton;
    final TextView callDuration;
    final ImageView brandLogo;
    /**
     * Look names that storeLook appends, only when meetingInfo.isGuest is true.
     */
    final ArrayList<String> savedLookIds;
    final View captureButton;

    final View checkoutCartButton;

    final View hangupButtonWhenPanelOpen;

    final View backButton;
    final View previewModeText;
    final View tryOnMakeupIndicator;
    final View tryOnMakeup;
    final View muteButton;

    final View hangupCenterButton;
    final View noCamButton;
    final View hangupButton;

    final ViewGroup mainPreviewContainer;
    final ViewGroup mainPreviewOffMaskContainer;
    final ViewGroup mainBackPreviewOffMaskContainer;
    final View mainPreviewOffMask;
    final TextView mainPreviewMaskText;
    final View mainPreviewClickArea;

    final ViewGroup remoteViewPanel0;
    final ViewGroup remoteViewPanel1;
    final View subPreviewOffMask;

    private final View videoConsultationBackgroundMask;

    private ProductsBottomBarFragment productsFragment;

    final View subPreviewMuteIcon;
    final View subPreviewMuteOnlyIcon;
    final View subPreviewArea;
    final View normalOverlay;
    final View switchedOverlay;

    final TextView checkoutCartIndicatorText;
    final MeetingInfo meetingInfo;
    private final ImageView captureImage;
    private final View captureImageArea;
    final ViewUtils mainButtonGroup;
    final ViewUtils zoomAndFocusViews;
    final View videoConsultationProductsContainer;
    FadeGroup fadeViews;
    final View bothCameraOffView;
    final ImageView cameraOffOthersAvatar;
    final TextView cameraOffOthersName;
    private final TextView cameraOffCallDuration;
    final View preselectedInfo;

    /**
     * System.nanoTime() value from the last startCallTimer call, and 0 until then. Each timer tick
     * subtracts it to get the elapsed time.
     */
    private final AtomicLong callStartNanos = new AtomicLong(0);

    final ShoppingCartWidget shoppingCartWidget;
    final ShoppingCartHelper cartHelper;

    /**
     * The intent must carry a MEETING_INFO extra, because the cart builder below reads meetingInfo
     * at once. getBaAccountId() and initAutoHideViews() are called from this constructor, so subclass fields
     * set in the subclass constructor are not yet assigned when they run.
     */
    VideoConsultBaseUi(BaseFragmentActivity activity, CameraCtrl accessCtrl) {
        cameraCtrlRef = new WeakReference<>(accessCtrl);
        this.activity = activity;
        this.lifecycleGate = PermissionChecker.a(this.activity);
        meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");
        savedLookIds = new ArrayList<>();
        View webView = activity.findViewById(R.id.web_view_component);
        webViewComponent = webView;

        topBarPresenter = new TopBarPresenter(activity);
        webViewContainer = (ViewGroup) activity.findViewById(R.id.web_view_container);
        topBarPresenter.setOnBackAction(this::closeWebView);
        customToast = (TextView) findView(R.id.customToast);
        bottomContainer = findView(R.id.bottomContainer);
        cameraPanelContainer = findView(R.id.cameraPanelContainer);
        this.bottomViewGroup = ViewUtils.a(bottomContainer, cameraPanelContainer);
        this.bottomViewGroup.b();

        teachingModeMessageText = (AutoResizeTextView) findView(R.id.teaching_mode_message_text);
        messageNote = (TextView) findView(R.id.message_note);
        othersName = (TextView) findView(R.id.others_name);
        switchCamButton = (ImageView) findView(R.id.switch_cam_button);
        callDuration = (TextView) findView(R.id.call_duration);
        brandLogo = (ImageView) findView(R.id.brand_logo);
        captureButton = findView(R.id.capture_button);
        this.captureButton.setOnClickListener(this.activity.getClickListenerFactory().a(new CaptureClickListener()));
        // Only a device that reports exactly one camera loses the switch button. With zero
        // cameras, or with two or more, the listener is attached.
        if (Camera.getNumberOfCameras() == 1) {
            this.switchCamButton.setVisibility(View.GONE);
        } else {
            this.switchCamButton.setOnClickListener(this.activity.getClickListenerFactory().a(new SwitchCamClickListener()));
        }
        checkoutCartButton = findView(R.id.checkout_cart_button);
        checkoutCartIndicatorText = findView(R.id.checkout_cart_indicator_text);

        hangupButtonWhenPanelOpen = findView(R.id.hangup_button_when_panel_open);

        backButton = findView(R.id.back_button);
        previewModeText = findView(R.id.preview_mode_text);
        tryOnMakeupIndicator = findView(R.id.try_on_makeup_indicator);
        tryOnMakeup = findView(R.id.try_on_makeup);
        muteButton = findView(R.id.mute_button);
        hangupCenterButton = findView(R.id.hangup_center_button);

        noCamButton = findView(R.id.no_cam_button);
        hangupButton = findView(R.id.hangup_button);
        mainButtonGroup = ViewUtils.a(this.tryOnMakeup, this.muteButton, this.hangupCenterButton, this.hangupButton);

        mainPreviewContainer = (ViewGroup) findView(R.id.main_preview_container);

        mainPreviewOffMaskContainer = (ViewGroup) findView(R.id.main_fore_preview_off_mask_container);
        mainBackPreviewOffMaskContainer = (ViewGroup) findView(R.id.main_back_preview_off_mask_container);
        mainPreviewOffMask = findView(R.id.main_preview_off_mask);
        mainPreviewMaskText = (TextView) findView(R.id.main_preview_mask_text);
        mainPreviewClickArea = findView(R.id.main_preview_click_area);

        remoteViewPanel0 = (ViewGroup) findView(R.id.remoteViewPanel0);
        remoteViewPanel1 = (ViewGroup) findView(R.id.remoteViewPanel1);
        subPreviewOffMask = findView(R.id.sub_preview_off_mask);
        subPreviewMuteIcon = findView(R.id.sub_preview_mute_icon);
        subPreviewMuteOnlyIcon = findView(R.id.sub_preview_mute_only_icon);
        subPreviewArea = findView(R.id.sub_preview_area);
        normalOverlay = findView(R.id.normal_overlay);
        switchedOverlay = findView(R.id.switched_overlay);
        videoConsultationBackgroundMask = findView(R.id.video_consultation_background_mask);
        videoConsultationProductsContainer = findView(R.id.video_consultation_products_container);
        videoConsultationProductsContainer.setOnClickListener(this::onProductsContainerClick);
        captureImage = findView(R.id.imgCapture);
        captureImageArea = findView(R.id.imgCaptureArea);

        zoomAndFocusViews = ViewUtils.a(this.activity, R.id.cameraZoomView, R.id.focusAreaView);
        bothCameraOffView = findView(R.id.bothCameraOffView);
        cameraOffOthersAvatar = (ImageView) findView(R.id.cameraOffOthersAvatar);
        cameraOffOthersName = (TextView) findView(R.id.cameraOffOthersName);
        cameraOffCallDuration = (TextView) findView(R.id.cameraOffCallDuration);
        preselectedInfo = findView(R.id.preselectedInfo);


        // Cart widget for meetingInfo's brand, using the indicator text view. Its checkout
        // callback opens the returned URL in the in-app web view.
        shoppingCartWidget = new ShoppingCartWidget.Builder(activity, checkoutCartButton)
                .a(checkoutCartIndicatorText)
                .a(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String url) {
                        // The subclass hook runs first, then the top bar is reset, then the page
                        // loads.
                        onCheckoutCart();
                        topBarPresenter.configureDefaultTopBar();
                        UriBuilder uriBuilder = new UriBuilder(url);
                        // utm_campaign puts the brand id first and swaps the two account ids on
                        // isBa. With brand 5, accountId 7 and peer 9, it is 5@7@9 when isBa is
                        // true and 5@9@7 otherwise.
                        uriBuilder.a("utm_campaign", meetingInfo.getBrandId() + "@" +
                        (meetingInfo.isBa ? meetingInfo.accountId + "@" + meetingInfo.getPeerUserId()
                                : meetingInfo.getPeerUserId() + "@" + meetingInfo.accountId));
                        url = uriBuilder.p();
                        Log.b("VideoConsultBaseUI", "OnCheckoutCartCallback: " + url);
                        // Checkout uses the same load path as item pages, so it also mutes the
                        // call.
                        loadWebViewUrl(url);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.e("VideoConsultBaseUI", "shoppingCartWidget checkout cart server response error.", error);
                    }
                })
                .a(ShoppingCartWidget.SourceType.UNDEFINE)
                .a(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL)
                .a(meetingInfo.getBrandId())
                .a();
        // getBaAccountId() runs here, during construction, before the subclass constructor body.
        shoppingCartWidget.a(getBaAccountId());
        cartHelper = shoppingCartWidget.getHelper();

        // Last step, after every view field above is assigned, so the hook can use them.
        initAutoHideViews();
    }

    private void onProductsContainerClick(View view) {
        hideProductsPanel();
    }

    /**
     * Passed to the products fragment as KEY_IS_BA.
     */
    abstract boolean isBa();

    abstract void initAutoHideViews();

    abstract CameraRenderer getRenderer();

    public abstract void onProductListShown();

    public abstract boolean isBackBlocked();

    public abstract boolean isRemoteVideoOn();

    /**
     * Receives true when a page opens and false when closeWebView tears the page down.
     */
    abstract void setCallMuted(boolean isMuted);

    abstract void onCallReady();

    public abstract void onCheckoutCart();

    /**
     * Returns true only when it starts the hide animation. It returns false when the container is
     * missing, is not visible, or the lifecycle gate fails.
     */
    boolean hideProductsPanel() {
        if (videoConsultationProductsContainer != null &&
                videoConsultationProductsContainer.getVisibility() == View.VISIBLE &&
                lifecycleGate.pass()) {
            // slide down animation
            Animation slideDownAnim = AnimationUtils.loadAnimation(AppContext.c(), R.anim.slide_out_bottom);
            Animation fadeOutAnim = AnimationUtils.loadAnimation(AppContext.c(), R.anim.bc_fade_out);

            // The container becomes GONE only when the slide ends. Until then it stays VISIBLE, so
            // a second call during the animation passes the visibility check again.
            slideDownAnim.setAnimationListener(new ViewAnimationUtils.AnimationAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Visible products are reported as the panel starts to leave, while they are
                    // still on screen.
                    productsFragment.reportVisibleProducts();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    videoConsultationProductsContainer.setVisibility(View.GONE);
                }
            });

            fadeOutAnim.setAnimationListener(new ViewAnimationUtils.AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    videoConsultationBackgroundMask.setVisibility(View.GONE);
                }
            });
            videoConsultationProductsContainer.startAnimation(slideDownAnim);
            // Both animations start together, and each view is hidden by its own end listener.
            videoConsultationBackgroundMask.startAnimation(fadeOutAnim);
            return true;
        }
        return false;
    }

    abstract boolean isOneOnOneCall();

    /**
     * Only the hang-up choice runs hangUpAction, after it dismisses the dialog. The hang-up choice
     * sits on the negative button, and the positive button only dismisses.
     */
    void confirmHangUp(final Runnable hangUpAction) {
        new AlertDialog.AlertDialogBuilder(activity)
                .setDefaultStyle()
                .setNegativeButton(R.string.yes_hang_up, (dialog, which) -> {
                    VideoConsultationLog.debug("VideoConsultBaseUI", "hangUpWithConfirmDialog clicked");
                    dialog.dismiss();
                    hangUpAction.run();
                })
                .setPositiveButton(R.string.camera_live_preview_disable, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setMessage(R.string.end_this_call)
                .create().show();
    }

    void loadWebViewUrl(String url) {
        // A new web view is built on every call, and the previous one is removed from the
        // container below.
        webView = new PfWebView(activity);
        jsBridge = new JsBridge(webView);
        // closeWebView later calls YouCamEvent.c on this same bridge, and onResume/onPause repeat
        // b and c while a bridge exists.
        YouCamEvent.b(jsBridge);
        if (shoppingCartWidget != null) {
            // A null CartInfo skips this step. Otherwise its a() and b() values go to the page
            // through the bridge before the URL loads.
            final CartInfo cartInfo = shoppingCartWidget.a().b();
            if (cartInfo != null) {
                // send the cart state to the shop page
                YouCamEvent.a(jsBridge, cartInfo.a(), cartInfo.b());
            }
        }

        webViewContainer.removeAllViews();
        webViewContainer.addView(webView);
        // setupWebView reads the webView field, so it must run after the assignment above and
        // before loadUrl. Otherwise the first page would load without the client and settings.
        setupWebView();
        webView.loadUrl(url);
        // Call audio stays muted while a page is open, and closeWebView passes false to restore
        // it.
        setCallMuted(true);
    }

    boolean isWebViewShown() {
        // Depends on the web_view_component container's visibility, not on whether webView is
        // non-null. This class never changes that visibility itself.
        return webViewComponent.getVisibility() == View.VISIBLE;
    }

    void closeWebView() {
        // Both conditions must hold. If either fails, nothing is torn down and only an error is
        // logged.
        if (isWebViewShown() && webView != null) {
            YouCamEvent.c(jsBridge);

            webView.clearHistory();
            webView = null;
            jsBridge = null;
            webViewContainer.removeAllViews();
            // Cookies of every finished page URL are joined with "; ", and empty ones are skipped.
            // Cookies a=1 and b=2 give "a=1; b=2", and with no cookies an empty string is passed
            // on.
            final StringBuilder sb = new StringBuilder();
            for (String url : loadedPageUrls) {
                final String cookie = cookieManager.getCookie(url);
                if (!TextUtils.isEmpty(cookie)) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(cookie);
                }
            }
            // The joined cookie string is handed to shoppingCartWidget.a().b().
            shoppingCartWidget.a().b(sb.toString());
            setCallMuted(false);
        } else {
            Log.e("VideoConsultBaseUI", "closeWebView error, isWebViewOpened=" + isWebViewShown() + " mWebView=" + webView);
        }
    }

    @Override
    public void openShoppingCart(Activity activity, SkuUnit2.CachedItem<?> cachedItem) {
        openWebView(cachedItem.getShoppingUri(), cachedItem, YMK1To1TryoutEvent.Operation.SHOP_NOW);
    }

    @Override
    public void openFreeSample(Activity activity, SkuUnit2.CachedItem<?> cachedItem) {
        openWebView(cachedItem.getFreeSampleUri(), cachedItem, YMK1To1TryoutEvent.Operation.FREE_GIFT);
    }

    @Override
    public void openMoreInfo(Activity activity, SkuUnit2.CachedItem<?> cachedItem) {
        openWebView(cachedItem.getMoreInfoUri(), cachedItem, YMK1To1TryoutEvent.Operation.MORE_INFO);
    }

    @Override
    public void openCommunity(Activity activity, SkuUnit2.CachedItem<?> cachedItem) {

    }

    /**
     * Chooses the page URL from the item's URI, shows the titled top bar for it, and loads it with
     * hideTryItBtn=true. When no URL can be chosen, it logs and toasts the SKU id, the action name
     * and the URI instead.
     */
    private void openWebView(URI uri, SkuUnit2.CachedItem<?> cachedItem, YMK1To1TryoutEvent.Operation op) {

        String url = null;
        if (isValidUri(uri)) {
            final String query = uri.getQuery();
            // A URI with a query is read as a wrapper, whose RedirectUrl, HideTopBar and
            // ShowYMKTitle parameters drive the page and the top bar.
            if (!TextUtils.isEmpty(query)) {
                final UriBuilder uriBuilder = new UriBuilder(uri.toString());
                String redirectUrl = uriBuilder.b("RedirectUrl");
                final String hideTopBarStr = uriBuilder.b("HideTopBar");
                final String showYMKTitleStr = uriBuilder.b("ShowYMKTitle");
                if (TextUtils.isEmpty(redirectUrl)) {
                    // With no RedirectUrl parameter, the target falls back to
                    // StringHelper.a(UrlUtils.c(uri)). If that is empty too, url stays null and
                    // the failure branch runs.
                    redirectUrl = StringHelper.a(UrlUtils.c(uri.toString()));
                }
                if (!TextUtils.isEmpty(redirectUrl)) {
                    url = redirectUrl;
                    topBarPresenter.showTitledTopBar(url);
                    // The top bar fragment is made visible when HideTopBar is absent or parses as
                    // true. HideTopBar=false passes false.
                    topBarPresenter.setFragmentVisible(TextUtils.isEmpty(hideTopBarStr) || Boolean.valueOf(hideTopBarStr));
                    // The app name title shows only when ShowYMKTitle is present and equals true
                    // ignoring case, as Boolean.valueOf parses it.
                    topBarPresenter.showAppNameTitle(!TextUtils.isEmpty(showYMKTitleStr) && Boolean.valueOf(showYMKTitleStr));
                }
            } else {
                // A URI without a query is loaded as it is, unless ActionUrlHelper marks it as an
                // action URL, in which case url stays null.
                if (!ActionUrlHelper.isActionUrl(uri.toString())) {
                    url = uri.toString();
                    topBarPresenter.showTitledTopBar(url);
                    topBarPresenter.setFragmentVisible(true);
                }
            }
        }

        if (url != null) {
            // hideTryItBtn=true is appended to every URL loaded from an item action.
            loadWebViewUrl(ActionUrlHelper.appendQuery(url, "hideTryItBtn=true"));
        } else {
            final String log = "[openWebView] item action: open url failed, SKU ID:" + cachedItem.getSkuGuid() + ", action: " + op.name + ", url: " + uri;
            Log.b("VideoConsultBaseUI", log);
            ToastUtils.b(log);
        }
    }

    private static boolean isValidUri(URI uri) {
        // Null, or an empty string form, is invalid. No scheme or host check is made here.
        return uri != null && !uri.toString().isEmpty();
    }

    /**
     * True for any non-null, non-empty text, including text that is only whitespace.
     */
    static boolean isNotBlank(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Exposed to page JavaScript under the name _WebView by setupWebView.
     */
    private static class WebAppBridge {
        @JavascriptInterface
        public void notifyVideoEnd() {
            // JavaScript interface calls arrive off the main thread, so the handler is posted to
            // the main looper.
            new Handler(Looper.getMainLooper()).post(WebAppBridge::onVideoEnd);
        }

        private static void onVideoEnd() {
            // nothing to do when the page's video ends
        }
    }

    /**
     * Installs the navigation client and the settings on the current webView. When webView is null
     * it only logs an error.
     */
    private void setupWebView() {
        // Copied to a local so that all of the setup below applies to one instance.
        final WebView currentWebView = webView;
        if (currentWebView == null) {
            Log.e("VideoConsultBaseUI", "setupWebView, mWebView is null!");
            return;
        }
        currentWebView.setWebViewClient(new WebViewClient() {
            // Created on the first URI that no fixed host matches, then reused for this web view.
            private JsUrlHandler urlHandler;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished URL is recorded for the cookie gathering in closeWebView.
                loadedPageUrls.add(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uriString) {
                // When the lifecycle gate fails, false is returned and the web view loads the URL
                // itself.
                if (lifecycleGate.pass()) {
                    final Uri uri;
                    try {
                        Log.b("VideoConsultBaseUI", "WebView shouldOverrideUrlLoading:" + (uriString != null ? uriString : "null"));
                        uri = Uri.parse(uriString);
                        if (uri == null) {
                            return false;
                        }
                        // App hosts are checked before schemes and on any scheme, because only the
                        // host is compared.
                        if (handleAppUri(uri)) {
                            return true;
                        }
                        if (handleSchemeUri(uri)) {
                            return true;
                        }
                    } catch (NullPointerException e) {
                        return true;
                    }
                    // http(s) pages stay in the WebView
                    final String scheme = uri.getScheme();
                    // http and https return false and stay in the web view. Any other scheme
                    // returns what Intents.b(activity, uri) returns.
                    return !(!TextUtils.isEmpty(scheme) &&
                            ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
                            && Intents.b(activity, uri);
                }
                return false;
            }

            private boolean handleAppUri(Uri uri) {
                Log.c("VideoConsultBaseUI", "askShouldOverrideUrlLoading uri=" + uri);
                final String host = uri.getHost();
                if (host != null) {
                    // Hosts are compared with string resources in order. The first match wins and
                    // consumes the URL.
                    if (host.equals(DimensionUtils.e(R.string.bc_host_action_back))) {
                        closeWebView();
                        return true;
                    } else if (host.equals(DimensionUtils.e(R.string.bc_host_layout))) {
                        // discovertopbar=true hides the top bar fragment, and a missing parameter
                        // keeps it visible.
                        final boolean hideTopBar = uri.getBooleanQueryParameter("discovertopbar", false);
                        topBarPresenter.setFragmentVisible(!hideTopBar);
                        return true;
                    } else if (host.equals(DimensionUtils.e(R.string.bc_host_action_redirect))) {
                        // Redirect URIs are forwarded unchanged as the data of a DeepLinkActivity
                        // intent.
                        final Intent intent = new Intent()
                                .setClass(activity, DeepLinkActivity.class)
                                .setData(uri);
                        activity.startActivity(intent);
                        return true;
                    } else if (host.equals(DimensionUtils.e(R.string.host_web_ready))) {
                        // The web-ready host triggers jsBridge.a() on the current bridge.
                        jsBridge.a();
                        return true;
                    } else {
                        // The shop handler is built only when the cart widget exists, from the
                        // "ymk" tag and shoppingCartWidget.a(). The URL is consumed only if the
                        // handler's b(uri) returns true.
                        if (urlHandler == null && shoppingCartWidget != null) {
                            urlHandler = new YcsShopFragment.ShopUrlHandler("ymk", shoppingCartWidget.a());
                        }
                        if (urlHandler != null && urlHandler.b(uri)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            private boolean handleSchemeUri(Uri uri) {
                final String scheme = uri.getScheme();
                if (scheme != null) {
                    // Four schemes are tested through StringUtils.b, but only "ymk" starts an
                    // activity. The other three return false and go on to the scheme check in
                    // shouldOverrideUrlLoading.
                    if (StringUtils.b("ymk", scheme) ||
                            StringUtils.b("ycsbc", scheme) ||
                            StringUtils.b(DimensionUtils.e(R.string.bc_scheme), scheme) ||
                            StringUtils.b(DimensionUtils.e(R.string.bc_scheme_ybc), scheme)) {
                        final UriParser.ParsedUri puri = UriParser.parse(uri);
                        if (StringUtils.b("ymk", scheme)) {
                            // A ymk URI is sent as an ACTION_VIEW intent. When the parsed host is
                            // non-empty, the intent also carries BACK_TARGET_FINISH set to true.
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            if (!TextUtils.isEmpty(puri.host)) {
                                intent.putExtra(DimensionUtils.e(R.string.BACK_TARGET_FINISH), true);
                            }
                            activity.startActivity(intent);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        final WebSettings settings = currentWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages reach WebAppBridge.notifyVideoEnd through the _WebView name.
        currentWebView.addJavascriptInterface(new WebAppBridge(), "_WebView");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        // Mixed content mode exists from Lollipop on, so older versions skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // The user agent gets a suffix holding the package name, the version name and the UMA
        // unique id, separated by spaces and wrapped in parentheses.
        settings.setUserAgentString(settings.getUserAgentString() +
                " (" + Globals.getInstance().getPackageName() + " " +
                AppInfoProvider.getVersionName() +
                " " + UMAUniqueID.getId(AppContext.c()) + ")");
        settings.setDefaultTextEncodingName("utf-8");
        // cache
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // storage
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Web databases go under the app's private "database" directory.
        settings.setDatabasePath(AppContext.c().getDir("database", Context.MODE_PRIVATE).getPath());

        // The app cache path is set only when WebViewerActivity.a returns a non-null File.
        final File appCache = WebViewerActivity.a(Globals.getInstance());
        if (appCache != null) {
            settings.setAppCachePath(appCache.getPath());
        }
        // LOAD_CACHE_ELSE_NETWORK is set first, and setWebCacheMode may then replace it with
        // LOAD_DEFAULT.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        setWebCacheMode(settings, WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Swaps LOAD_CACHE_ELSE_NETWORK for LOAD_DEFAULT when ConnectionUtils.a() returns true. Other
     * modes pass through unchanged, and null settings are ignored.
     */
    private static void setWebCacheMode(WebSettings settings, int walleCacheMode) {
        if (settings != null) {
            if (walleCacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && ConnectionUtils.a()) {
                walleCacheMode = WebSettings.LOAD_DEFAULT;
            }
            Log.b("WebView updateCacheMode:" + walleCacheMode);
            settings.setCacheMode(walleCacheMode);
        }
    }

    abstract void releaseCamera();

    abstract void resumeCamera();

    void onLayoutChanged(int oldRight, int oldBottom) {
    }

    /**
     * Builds a new products fragment on each call, replacing whatever the container held, and
     * slides the panel in over a mask that fades in. It does nothing when the container is missing
     * or the gate fails.
     */
    public void showProductsInVideoConsultationPanel(String lookId, boolean isAutoDetected) {
        if (videoConsultationProductsContainer != null && lifecycleGate.pass()) {

            productsFragment = new ProductsBottomBarFragment();
            // The fragment gets this UI as its session, and hideProductsPanel later asks it to
            // report the visible products.
            productsFragment.setConsultationSession(this);
            final QueryProductByLookResponse lookInfo = VideoConsultationUtility.getInstance().getLookResponse(lookId);

            Bundle bundle = new Bundle();
            // A look id with no cached response passes an empty string as the look info.
            bundle.putString("KEY_LOOK_INFO", lookInfo == null ? "" : lookInfo.toString());
            bundle.putBoolean("KEY_IS_BA", isBa());
            bundle.putBoolean("KEY_SHOW_LOOK_SECTION", false);
            productsFragment.setArguments(bundle);
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.video_consultation_products_container, productsFragment).commitAllowingStateLoss();

            // slide up animation
            final Animation slideUpAnim = AnimationUtils.loadAnimation(AppContext.c(), R.anim.slide_in_bottom);
            final Animation fadeInAnim = AnimationUtils.loadAnimation(AppContext.c(), R.anim.bc_fade_in);
            // Each view is made visible before its animation starts, so both animate in from a
            // visible state.
            videoConsultationBackgroundMask.setVisibility(View.VISIBLE);
            videoConsultationBackgroundMask.startAnimation(fadeInAnim);
            videoConsultationProductsContainer.setVisibility(View.VISIBLE);
            videoConsultationProductsContainer.startAnimation(slideUpAnim);
        }
    }

    final Intent getBackTargetIntent() {
        // The extra key is the BACK_TARGET_INTENT string resource, and the result is null when the
        // intent lacks that extra.
        return activity.getIntent().getParcelableExtra(AppContext.c().getResources().getString(R.string.BACK_TARGET_INTENT));
    }

    public void showMessage(int text) {
        customToast.setText(text);
        // The text is set first, and then the view is passed to DialogUtils.a.
        DialogUtils.a(customToast);
    }

    /**
     * Returns the subscription, which the caller must keep and dispose. The stream ends on its own
     * only when isCallFinished() is true at a tick.
     */
    Disposable startCallTimer() {
        // Calling this again resets the start time, so the displayed duration restarts from zero.
        callStartNanos.set(System.nanoTime());

        // The first tick comes one second after the call, so both duration views keep their old
        // text until then.
        return Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .takeWhile(x -> !isCallFinished())
                .subscribe(x -> {
                    // Elapsed time is read from the clock, not counted from ticks, so late ticks
                    // do not drift. 65 s after the start, 65000 ms go to formatDuration.
                    final long elapsedTime = System.nanoTime() - callStartNanos.get();
                    final String time = VideoConsultationUtility.formatDuration(TimeUnit.NANOSECONDS.toMillis(elapsedTime));
                    callDuration.setText(time);
                    cameraOffCallDuration.setText(time);
                }, e -> ToastUtils.b(e.toString()));
    }

    /**
     * Checked on every timer tick, and true ends the timer stream.
     */
    abstract boolean isCallFinished();

    /**
     * Uses the available live categories to decide whether to show the bottom and camera panels
     * and whether to hand the category list to the controller.
     */
    void checkCategoriesAndShowMakeupPanel() {
        VideoConsultationLog.debug("VideoConsultBaseUI", "[checkProvidedCategoriesAndShowMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productPanelTypeHelper.getProductTypeEnumSet());
        final VideoConsultationUtility utility = VideoConsultationUtility.getInstance();
        final VideoConsultationUtility.ProductPanelTypeHelper productType = utility.productPanelTypeHelper;
        List<LiveCategoryCtrl.LiveCategory> providedCategories = VideoConsultationUtility.getInstance().getAvailableCategories();
        // With no categories nothing changes, not even the recycler visibility at the end.
        if (providedCategories.isEmpty()) {
            return;
        }
        if (providedCategories.size() == 1) {
            // A single category is skipped only when the helper contains ONLY_ONE_MAKEUP and the
            // consultation is not active. Otherwise the panels are shown, but the single category
            // is not passed to the controller.
            if (productType.contains(VideoConsultationUtility.ProductType.ONLY_ONE_MAKEUP) && !utility.isConsultationActive()) {
                return;
            } else {
                updateBottomContainer();
            }
        } else {
            updateBottomContainer();
            // Only with two or more categories does the controller receive the list.
            cameraCtrlRef.get().categoryCtrl.setLiveCategories(providedCategories);
        }

        // The category recycler is hidden while a page is open and shown otherwise.
        cameraCtrlRef.get().categoryCtrl.setRecyclerVisibility(isWebViewShown()? View.GONE : View.VISIBLE);
    }

    void updateBottomContainer() {
        VideoConsultationLog.debug("VideoConsultBaseUI", "[isOnlyPanelContainer] isWebViewOpened=" + isWebViewShown());
        // While a page is open, the panels are left to bottomViewGroup.b(). Otherwise the camera
        // panel is shown and bottomContainer follows the WITHOUT_BOTTOM_CONTAINER extra.
        if (isWebViewShown()) {
            bottomViewGroup.b();
        } else {
            bottomContainer.setVisibility(isNoBottomContainer() ? View.GONE : View.VISIBLE);
            cameraPanelContainer.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNoBottomContainer() {
        Bundle bundle = activity.getIntent().getExtras();
        // Missing extras, or a missing key, mean the bottom container is shown.
        return bundle != null && bundle.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);
    }

    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    <V extends View> V findView(int id) {
        // Returns null when the id is not in the activity's layout. The cast to V is unchecked, so
        // a mismatched type fails where the result is assigned.
        return activity.findViewById(id);
    }

    /**
     * fadeViews is not set in this class, so a subclass must assign it before this is called. An
     * empty indicator is hidden even when visible is true.
     */
    void setCheckoutCartVisible(boolean visible) {
        fadeViews.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(checkoutCartIndicatorText.getText())) {
            checkoutCartIndicatorText.setVisibility(View.GONE);
        }
    }

    /**
     * The products come from VideoConsultationUtility.queryProducts. After they arrive, the
     * stream either waits on productsReady or emits true at once. If the controller has been collected
     * by then, the finish path becomes an error.
     */
    final void doQueryFlow(BusySession busyRef) {
        final Single source = VideoConsultationUtility.getInstance().queryProducts(meetingInfo);
        // The subscription is handed to activity.addDisposable.
        activity.addDisposable(source
                .flatMapObservable(productObjects -> {
                    // With makeup products the flow waits on productsReady. Every value that
                    // productsReady emits reaches the subscriber, so onQueryFlowFinish runs once
                    // per emission.
                    if (VideoConsultationUtility.getInstance().productPanelTypeHelper.hasMakeup()) {
                        return VideoConsultationUtility.getInstance().productsReady;
                    } else {
                        return Observable.just(true);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doFinally(busyRef::close)
                .subscribe((io.reactivex.functions.Consumer<Boolean>) ignored -> {
                    final CameraCtrl accessCtrl = cameraCtrlRef.get();
                    if (accessCtrl != null) {
                        onQueryFlowFinish(accessCtrl);
                    } else {
                        // A collected controller is reported through the same error path as a
                        // failed query.
                        onQueryFlowError(new IllegalStateException("mCameraCtrl.get() is null"));
                    }
                }, (io.reactivex.functions.Consumer<Throwable>) this::onQueryFlowError)
        );
    }

    /**
     * The base version only logs to DoNetworkManager and to Log.
     */
    void onQueryFlowFinish(CameraCtrl accessCtrl) {
        DoNetworkManager.a().b("VideoConsultBaseUI", "doQueryFlow finish");
        Log.b("VideoConsultBaseUI", "doQueryFlow finish");
    }

    void onQueryFlowError(Throwable error) {
        DoNetworkManager.a().e("VideoConsultBaseUI", "doQueryFlow error: " + error);
        Log.e("VideoConsultBaseUI", "doQueryFlow error: ", error);
        // Only a NoConnectionException wrapped as the cause gets the no-network dialog. The same
        // exception thrown directly falls through to the generic branch.
        if (error.getCause() instanceof YMKNetworkAPI.NoConnectionException) {
            VideoConsultationUtility.showNoNetworkDialog(activity, VideoConsultBaseUi.this::onNetworkErrorRetry);
        } else {
            // The generic dialog shows only when AppContext.a() returns true, with the error text
            // appended on a new line.
            if (AppContext.a()) {
                VideoConsultationUtility.showErrorDialog(activity, AppContext.c().getResources().getString(R.string.more_error) + "\n" + error, VideoConsultBaseUi.this::onQueryErrorRetry);
            }
        }
    }


    private void onNetworkErrorRetry(DialogInterface dialog, int which) {
        VideoConsultBaseUi.this.isBackBlocked();
    }

    private void onQueryErrorRetry(DialogInterface dialog, int which) {
        VideoConsultBaseUi.this.isBackBlocked();
    }

    private class CaptureClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Capture is skipped when the controller has been collected.
            final CameraCtrl accessCtrl = cameraCtrlRef.get();
            if (accessCtrl == null) {
                return;
            }
            final ListenableFuture<LiveMakeupCtrl.CaptureResult> future = accessCtrl.capture();
            FutureHelper.a(future, new FutureCallback<LiveMakeupCtrl.CaptureResult>() {
                @Override
                public void onSuccess(LiveMakeupCtrl.CaptureResult result) {
                    onCaptured(result);
                }

                public void onCaptured(final LiveMakeupCtrl.CaptureResult capture) {
                    // The captured bitmap capture.c is shown as a preview, and hideCaptureArea is
                    // handed to AppContext.a along with 2000 ms.
                    captureImage.setImageBitmap(capture.c);
                    captureImageArea.setVisibility(View.VISIBLE);
                    AppContext.a(this::hideCaptureArea, TimeUnit.SECONDS.toMillis(2L));

                    ViewEngine.getInstance().setExportPaths(-7L, Exporter.ExportPaths.DEFAULT);
                    // The bitmap is exported to the paths that ViewEngine reports for the status
                    // manager's current image id.
                    final Exporter.ExportPaths exportPaths = ViewEngine.getInstance().getExportPaths(EditorFacade.statusManager.getImageId());
                    final ListenableFuture<Exporter.ExportResult> future = Exporter.exportBitmap(capture.c, exportPaths);
                    FutureHelper.a(future, new FutureCallbackAdapter<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult result) {
                            onExported(result);
                        }

                        public void onExported(Exporter.ExportResult result) {
                            DoNetworkManager.a().b("VideoConsultBaseUI", "Save image success");
                            Log.b("VideoConsultBaseUI", "Save image success");
                            // The look is handled only after the export succeeds. A failed export
                            // shows the save-failed message and skips look saving.
                            handleCapturedLook(capture);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            showMessage(R.string.camera_save_picture_faild);
                            DoNetworkManager.a().b("VideoConsultBaseUI", "Save image fail, Throwable: " + error);
                            Log.b("VideoConsultBaseUI", "Save image fail", error);
                        }


                    });
                }

                private void hideCaptureArea() {
                    captureImageArea.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable error) {
                    DoNetworkManager.a().b("VideoConsultBaseUI", "capture fail, Throwable: " + error);
                    Log.b("VideoConsultBaseUI", "capture fail", error);

                }
            });
        }
    }

    /**
     * The look is saved only when all four checks pass. Otherwise the photo-saved message is the
     * whole result of the capture.
     */
    private void handleCapturedLook(final LiveMakeupCtrl.CaptureResult capture) {
        if (!BeautyEffectRegistry.b().o() || BeautyEffectRegistry.b().h().isEmpty() || !capture.a ||
                CollectionUtils.a(capture.d)) {
            showMessage(R.string.photo_saved);
            return;
        }
        // capture.d is stored as the detected faces before the look is built. It is reset to an
        // empty list in onSettled or in onSaveLookError.
        StatusManager.getInstance().setDetectedFaces(capture.d);
        final DataEditCenter dataCenter = LiveMakeupDataFactory.buildMakeupLook();

        // The custom look id is created on an io thread, and saveLook runs there too.
        io.reactivex.Single.fromCallable(TemplateUtils::newCustomLookGuid)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe((io.reactivex.functions.Consumer<String>) lookName -> this.saveLook(dataCenter, capture, lookName),
                        (io.reactivex.functions.Consumer<Throwable>) VideoConsultBaseUi::onSaveLookError);
    }

    /**
     * Hands the data center, the captured bitmap and the new look name to LookSaver.saveLook. The
     * name that comes back is stored by a separate io task.
     */
    private void saveLook(final DataEditCenter dataCenter, final LiveMakeupCtrl.CaptureResult capture, final String lookName) throws Exception {
        final ListenableFuture<String> future = LookSaver.saveLook(
                dataCenter,
                capture.c,
                lookName,
                true
        );
        FutureHelper.a(future, new FutureCallbackAdapter<String>() {
            @Override
            public void onSuccess(String result) {
                onLookNameReady(result);
            }

            public void onLookNameReady(String lookName) {
                // storeLook runs on an io thread, and its errors go to RxSchedulers.a.
                io.reactivex.Completable.fromAction(() -> storeLook(lookName))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.a);
            }

            private void storeLook(String lookName) throws Exception {
                VideoConsultationLog.info("VideoConsultBaseUI", "[saveLook] look saved.");

                final long baId = getBaAccountId();
                // A zero BA id or an empty look name leaves the registry, the history and
                // savedLookIds unchanged, and only logs.
                if (baId != 0 && !TextUtils.isEmpty(lookName)) {
                    BeautyEffectRegistry.getInstance().setLookName(lookName);
                    BeautyEffectRegistry.getInstance().setLookEffects(PanelDataCenter.getLookEffects(lookName));
                    BeautyEffectRegistry.getInstance().setLookModified(false);
                    // Binds the saved look to this BA account id in the look history store.
                    PreferenceHelper.LookHistoryStore.bindLook(baId, lookName);
                    if (meetingInfo.isGuest) {
                        savedLookIds.add(lookName);
                    }
                    AppContext.a(this::notifyLookSaved);
                } else {
                    VideoConsultationLog.info("VideoConsultBaseUI", "[saveLook] invalid BA ID, saved look map not updated.");
                }
            }

            private void notifyLookSaved() {
                showMessage(R.string.look_saved);
            }

            @Override
            public void onFailure(Throwable t) {
                ToastUtils.a("error:" + t);
                Log.e("VideoConsultBaseUI", "[saveLook] failed", t);
            }

            @Override
            public void onSettled() {
                // Clears the faces that handleCapturedLook set.
                StatusManager.getInstance().setDetectedFaces(Collections.emptyList());
            }
        }, CallingThread.ANY);
    }

    /**
     * Error path of the look-id step. It clears the faces itself, because saveLook and its
     * onSettled never run.
     */
    private static void onSaveLookError(Throwable e) throws Exception {
        StatusManager.getInstance().setDetectedFaces(Collections.emptyList());
        ToastUtils.a("error:" + e);
        VideoConsultationLog.error("VideoConsultBaseUI", "[saveLook] generateOneOnOneLookName failed. " + e);
    }

    private class SwitchCamClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final CameraCtrl accessCtrl = cameraCtrlRef.get();
            if (accessCtrl == null) {
                return;
            }
            // Restarts live makeup on the controller, then reports the SWITCH_CAM operation.
            accessCtrl.restartLiveMakeup();
            onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_CAM);
        }
    }

    public abstract void onAddToCart(String lookId);

    public abstract void onProductShown(String lookId);

    public void init() {
        Log.b("VideoConsultBaseUI", "onCreate");
    }

    public void onStart() {
        Log.b("VideoConsultBaseUI", "onStart");
    }

    public void onResume() {
        Log.b("VideoConsultBaseUI", "onResume");
        // Matches loadWebViewUrl and closeWebView: while a page is open, the bridge gets
        // YouCamEvent.b on resume and YouCamEvent.c on pause.
        if (jsBridge != null) {
            YouCamEvent.b(jsBridge);
        }
    }

    public void onPause() {
        Log.b("VideoConsultBaseUI", "onPause");
        if (jsBridge != null) {
            YouCamEvent.c(jsBridge);
        }
    }

    public void onDestroy() {
        Log.b("VideoConsultBaseUI", "onDestroy");
        // Only the top bar listener is released here.
        topBarPresenter.unregisterListener();
    }

    /**
     * Receives in-call operations, such as SWITCH_CAM from the switch-camera button.
     */
    abstract void onCallOperation(final YMKOneToOneDuringTheCallEvent.Operation op);

    abstract void showProductAction(SkuUnit2 sku, int action);

    abstract void registerMessageHandler(Class<? extends ServerMessage> type,
                                         MessageHelper.MessageListener<? extends ServerMessage> listener);

    abstract void unregisterMessageHandler(Class<? extends ServerMessage> type,
                                           MessageHelper.MessageListener<? extends ServerMessage> listener);

    abstract ListenableFuture<Void> onMessage(ServerMessage msg);

    abstract ListenableFuture<Void> onSendAck(MessageHelper.Error errMsg);

    abstract boolean isInTeachMode();

    /**
     * Read in the constructor for the cart widget and in storeLook, where zero skips the look
     * history binding.
     */
    abstract long getBaAccountId();

    abstract FrameSource.Listener<? super FrameSource.Frame> getFrameListener();

    /**
     * Shows the brand logo from a brand lookup. Empty ids are ignored, and any other id must parse
     * as a long, or Long.parseLong throws NumberFormatException.
     */
    void loadBrandLogo(final String brandId) {
        if (TextUtils.isEmpty(brandId)) {
            return;
        }
        DoNetworkBrand.a(Long.parseLong(brandId)).a(new PromisedTask.Callback<DoNetworkBrand.Result>() {
            @Override
            protected void a_(DoNetworkBrand.Result result) {
                showBrandLogo(result);
            }

            protected void showBrandLogo(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                // Each level of the result may be null. The logo changes only when the final
                // string is non-empty, and that string is parsed as a Uri for setImageURI.
                if (result != null
                        && result.b() != null
                        && result.b().b() != null
                        && !TextUtils.isEmpty(result.b().b().b())) {
                    brandLogo.setImageURI(Uri.parse(result.b().b().b()));
                }
            }
        });
    }


}
