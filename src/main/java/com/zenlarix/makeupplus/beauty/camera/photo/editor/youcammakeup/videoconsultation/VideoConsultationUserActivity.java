/*
 * Runs the user side of one-on-one video consultation: a screen showing either a single title or
 * two tabs of advisor fragments, above a bottom bar with credit balance, rating and shopping cart.
 * Each onResume picks a path. A guest who needs an age check gets a blocking dialog that leaves
 * the feature, other guests load brands only, and signed-in users chain stats, brand and
 * called-advisor queries. Both loaders fill a ConsultationState, which applyViewState turns into
 * UI. Balance and tab setup run once per needsCreditRefresh reset, while cart, balance refresh and
 * rating are reapplied on every load.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs.GiftClaimDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.AppFlags;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import w.dialogs.AlertDialog;

/**
 * Extends BaseActivity, which supplies the busy indicator, handleBackPressed and the
 * defaultBehaviorEnabled field used below.
 */
public class VideoConsultationUserActivity extends BaseActivity {
    private static final String LOG_TAG = "VideoConsultationUserActivity";

    /**
     * Click handlers are created in the constructor so they already exist when onCreate attaches
     * them to views.
     */
    private View.OnClickListener balanceClickListener;
    private TextView titleText;
    private View bottomDivider;
    private View titleDivider;
    /**
     * Becomes true only at the end of setupTabs. It gates applyStateAndRefresh, and it decides
     * whether showing the balance area also reveals the bottom shadow.
     */
    private boolean brandTabsEnabled;
    private TextView balanceText;
    private View balanceArea;
    /**
     * Sum of credit and timeLimitCoin shown in balanceText. It is recomputed in maybeInitBalance
     * and after each successful user-info refresh.
     */
    private long credits;
    /**
     * True when the default brand has type 0 or the test config asks to hide the balance.
     * refreshUserInfo then keeps the balance area hidden and skips its network query.
     */
    private boolean balanceHidden;
    /**
     * Starts true so the first applyViewState computes credits and builds the tabs.
     * checkBAAndProceed sets it again to force that work on the next load.
     */
    private boolean needsCreditRefresh = true;
    /**
     * Groups the balance, rating and cart areas and the shadow so hideBottomBar can hide all four
     * in one call.
     */
    private ViewUtils bottomBarGroup;
    private View ratingScoreArea;
    private View.OnClickListener ratingClickListener;
    private TextView userRateText;
    private View checkoutCartArea;
    private View checkoutCart;
    private TextView checkoutCartIndicator;
    private View bottomBarShadow;
    private View.OnClickListener backClickListener;
    /**
     * The same list object is handed to TabPagerAdapter, so the pager's page count and titles
     * follow whatever setupTabs puts here.
     */
    private final List<String> tabTitles = new ArrayList<>();
    private ViewPager userPager;
    private TabLayout tabLayout;
    /**
     * Null until the first setupTabs. While it is null, loads show a busy indicator whose cancel
     * takes the back path.
     */
    TabPagerAdapter pagerAdapter;
    /**
     * Current signed-in user. It is null on the guest path and replaced whenever refreshUserInfo
     * gets a non-null response.
     */
    private UserInfo userInfo;
    private View shoppingCartPrompt;
    /**
     * Both listeners are kept so setupTabListeners can remove the previous ones before adding new
     * ones; otherwise each rebuild would add another callback.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    private View.OnLayoutChangeListener tabLayoutChangeListener;

    /**
     * Builds the three click listeners as method references so the same instances are attached in
     * onCreate.
     */
    public VideoConsultationUserActivity() {
        balanceClickListener = v -> onBalanceClick(v);
        ratingClickListener = v -> onRatingClick(v);
        backClickListener = v -> onBackClick(v);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The account is reread on every resume, so returning here after sign-in moves from the
        // guest path to the full query chain.
        userInfo = AccountManager.getCurrentUserInfo();
        if (userInfo == null) {
            // A guest who needs the age check never loads any data; the dialog's only button
            // leaves the feature.
            if (VideoConsultationUtility.isAgeCheckRequired()) {
                showLegalAgeDialog(this);
            } else {
                // Guests get no balance, rating or cart, so the whole bottom bar is hidden before
                // brands load.
                hideBottomBar();
                loadInitialData();
            }
        } else {
            loadUserAndBrands();
        }
    }

    /**
     * Shows the dialog only when PermissionChecker passes for the activity. It is not cancelable,
     * so the OK button is the only way to close it.
     */
    private static void showLegalAgeDialog(Activity context) {
        if(PermissionChecker.of(context).pass()) {
            new AlertDialog.AlertDialogBuilder(context)
                    .setNoTitle()
                    .setMessage(R.string.legal_age_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onLegalAgeConfirmed(context, dialog, which))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Dismisses the dialog, hands off to IntentHelper.leaveVideoConsultation and finishes this
     * activity so it does not stay behind.
     */
    private static void onLegalAgeConfirmed(Activity context, DialogInterface dialog, int which) {
        dialog.dismiss();
        IntentHelper.leaveVideoConsultation(context);
        context.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only binds views and listeners here; no data loads until onResume, which runs after
        // this.
        this.setContentView(R.layout.activity_video_consultation_user);

        defaultBehaviorEnabled = false;
        final ImageView btnBack = (ImageView) findViewById(R.id.btnChatMenuBack);
        titleText = (TextView) findViewById(R.id.title);
        titleDivider = findViewById(R.id.dividerForTitle);
        bottomDivider = findViewById(R.id.divider);

        userRateText = (TextView) findViewById(R.id.userRate);

        balanceText = (TextView) findViewById(R.id.balance);
        balanceArea = findViewById(R.id.balanceArea);
        balanceArea.setOnClickListener(balanceClickListener);

        ratingScoreArea = findViewById(R.id.ratingScoreArea);
        ratingScoreArea.setOnClickListener(ratingClickListener);

        checkoutCartArea = findViewById(R.id.checkoutCartArea);
        checkoutCart = findViewById(R.id.checkoutCart);
        checkoutCartIndicator = (TextView) findViewById(R.id.checkoutCartIndicatorText);

        bottomBarShadow = findViewById(R.id.bottomBarShadow);
        // Collected once so hideBottomBar can change all four views together.
        bottomBarGroup = ViewUtils.group(
                balanceArea,
                ratingScoreArea,
                checkoutCartArea,
                bottomBarShadow
        );

        shoppingCartPrompt = findViewById(R.id.shoppingCartPopupPrompt);

        btnBack.setOnClickListener(backClickListener);
        userPager = (ViewPager) findViewById(R.id.userPageViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The cart widget needs both checkoutCart and its indicator text, so it is built only
        // after they are found.
        setupShoppingCart();

        // Notifies VideoConsultationUtility once per activity creation, not on each resume.
        VideoConsultationUtility.onUserPageCreated();
    }

    /**
     * Attaches a ShoppingCartWidget to the cart view. A tap logs SHOP_CART and hides the prompt,
     * and a successful checkout callback opens the checkout page for the returned URL string.
     */
    private void setupShoppingCart() {
        new ShoppingCartWidget.Builder(this, checkoutCart)
                .setIndicator(checkoutCartIndicator)
                .setOnClickListener(v -> onShoppingCartPromptClick(v))
                .setCheckoutCallback(new FutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        showCheckoutCart((String) result);
                    }

                    private void showCheckoutCart(String checkoutCartUrl){
                        // The server's URL goes through UriBuilder before use, so the page opens
                        // with the builder's output rather than the raw string.
                        checkoutCartUrl = new UriBuilder(checkoutCartUrl).build();

                        Log.info("VideoConsultationUserActivity", "OnCheckoutCartCallback: " + checkoutCartUrl);
                        ShoppingCartWidget.openCheckoutPage(VideoConsultationUserActivity.this, checkoutCartUrl,
                                1,
                                0L, AppContext.getContext().getString(R.string.ycs_shopping_cart_title));

                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed checkout response is only logged; no dialog appears and the
                        // cart stays as it was.
                        Log.e("VideoConsultationUserActivity", "shoppingCartWidget checkout cart server response error.", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();

    }

    /**
     * Sends SHOP_CART tagged with the current tab, then removes the prompt that
     * updateCartVisibility may have animated in.
     */
    private void onShoppingCartPromptClick(View view) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.SHOP_CART)
                .setTab(getCurrentTabTag())
                .send();
        // The animation is cleared before hiding because an Android View with an active animation
        // can keep drawing after being set to GONE.
        shoppingCartPrompt.clearAnimation();
        shoppingCartPrompt.setVisibility(View.GONE);
    }

    /**
     * Reaches the tab strip as the TabLayout's first child and then the tab view at index 1,
     * toggling the badge inside its custom view. It relies on the recents tab existing at index 1,
     * which is true only in the two-tab layout.
     */
    private void setTabBadgeVisible(boolean visible) {
        View dv = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        dv.findViewById(R.id.badge).setVisibility(!visible ? View.GONE : View.VISIBLE );
    }

    /**
     * Logs BALANCE with the current tab and opens the balance screen through
     * VideoConsultationUtility.
     */
    private void onBalanceClick(View v)
    {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BALANCE)
                .setTab(getCurrentTabTag())
                .send();
        VideoConsultationUtility.openBalance(this);
    }

    /**
     * Logs RATING and shows an informational dialog whose OK button has no listener, so it only
     * closes.
     */
    private void onRatingClick(View v)
    {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RATING)
                .setTab(getCurrentTabTag())
                .send();
        new AlertDialog.AlertDialogBuilder(this)
                .setTitle(R.string.your_rating)
                .setMessage(R.string.rating_prompt)
                .setPositiveButton(R.string.skin_care_detect_result_ok, null)
                .show();
    }

    /**
     * Maps the selected tab to the analytics tab name: position 0 gives CALL and 1 gives
     * RECENT_SHOW. Any other value, such as -1 when no tab is selected, gives an empty string.
     */
    private String getCurrentTabTag() {
        String tab;

        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                tab = YMKOneToOneConsultationEvent.Tab.CALL.getName();
                break;
            case 1:
                tab = YMKOneToOneConsultationEvent.Tab.RECENT_SHOW.getName();
                break;
            default:
                tab = "";
        }

        return tab;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Runs BaseActivity's back handling first, then logs BACK with the current tab, and always
     * reports the press as handled. Every error, no-network and cancel exit on this screen comes
     * through here, so each one also sends BACK.
     */
    @Override
    public boolean handleBackPressed() {
        super.handleBackPressed();

        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BACK)
                .setTab(getCurrentTabTag())
                .send();
        return true;
    }

    /**
     * Starts LauncherActivity with a slide transition and finishes this screen so back does not
     * return to it.
     */
    private void navigateToLauncher() {
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    private void onBackClick(View v)
    {
        // Logs the tap time under the onBackSlow tag, then takes the shared back path.
        Log.info("onBackSlow", "Click back button in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    /**
     * Mutable holder that each load creates fresh, fills step by step and passes to
     * applyViewState. stats is set only on the signed-in path, so for guests it stays null and the
     * rating area is hidden.
     */
    private static class ConsultationState {
        private DoNetworkUser.Stats stats;
        private DoNetworkBrand.BrandResult brandResult;
        private int advisorCount;
        /**
         * True when the user has called at least one advisor. This chooses between one title and
         * two tabs, and decides whether the cart appears.
         */
        private boolean hasAdvisors;
        /**
         * Passed to TabPagerAdapter as its history mode; true makes the first page a
         * CallingBrandWallFragment.
         */
        private boolean multiBrand;

        void setStats(DoNetworkUser.Stats stats) {
            this.stats = stats;
        }

        DoNetworkBrand.BrandResult getBrandResult() {
            return brandResult;
        }

        boolean getHasAdvisors() {
            return hasAdvisors;
        }

        void setBrandResult(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        void setHasAdvisors(boolean hasAdvisors) {
            this.hasAdvisors = hasAdvisors;
        }

        int getAdvisorCount() {
            return advisorCount;
        }

        void setAdvisorCount(int advisorCount) {
            this.advisorCount = advisorCount;
        }

        boolean isMultiBrand() {
            return multiBrand;
        }

        void setMultiBrand(boolean multiBrand) {
            this.multiBrand = multiBrand;
        }
    }


    private void hideBottomBar() {
        bottomBarGroup.setVisibility(View.GONE);
    }

    private void setRatingAreaVisible(boolean isVisible) {
        ratingScoreArea.setVisibility(isVisible? View.VISIBLE: View.GONE);
    }

    /**
     * Showing the balance also reveals the bottom shadow, but only once tabs exist and only if the
     * shadow was gone. Hiding the balance never hides the shadow.
     */
    private void setBalanceAreaVisible(boolean isVisible) {
        if (bottomBarShadow.getVisibility() ==  View.GONE && isVisible && brandTabsEnabled) {
            bottomBarShadow.setVisibility(View.VISIBLE);
        }
        balanceArea.setVisibility(isVisible? View.VISIBLE: View.GONE);
    }

    /**
     * Guest load: checks connectivity, shows the busy indicator and requests the brand list.
     * RxJava delivers the result on the main thread through AndroidSchedulers, to applyBrandResult
     * or handleBrandError.
     */
    private void loadInitialData() {
        // Without a network, the no-network dialog's button takes the back path and nothing is
        // requested.
        if (!YMKNetworkAPI.isNetworkConnected()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (dialog, which) -> onNoNetworkDialogExit(dialog, which));
            return;
        }
        // Only the first load, before any adapter exists, gets a cancel listener that leaves the
        // screen; later loads pass null.
        DialogInterface.OnCancelListener listener = (pagerAdapter == null) ? (dialogInterface) -> onInitCancelled(dialogInterface) : null;
        showBusyIndicator(listener);
        DoNetworkManager.getInstance().logInfo(LOG_TAG, "open BusyIndicator");
        // A new state per load keeps values from an earlier resume out of this one.
        ConsultationState state = new ConsultationState();
        // toSingle turns the brand request into an RxJava Single whose success and error go to the
        // two handlers below.
        DoNetworkBrand.listBrands(AccountManager.getQueryKey(), 0L, 2).toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((DoNetworkBrand.ListBrandResult result) -> applyBrandResult(state, result),
                        (Throwable t) -> handleBrandError((Throwable) t));
    }

    private void onNoNetworkDialogExit(DialogInterface dialog, int which) {
        Log.info("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onInitCancelled(DialogInterface dialogInterface) {
        handleBackPressed();
    }

    /**
     * Copies the default brand and the online advisor count into the state and marks no advisors,
     * since guests have no call history, then applies the view. The finally block closes the busy
     * indicator even if applying throws.
     */
    private void applyBrandResult(ConsultationState state, DoNetworkBrand.ListBrandResult result) throws Exception {
        try {
            //setup tabs
            state.setBrandResult(result.getDefaultBrand());
            state.setAdvisorCount(result.getOnlineCount());
            // A non-empty brand list whose size is not exactly one sets multiBrand false; a single
            // brand or an empty list sets it true. Example: three brands give false, so the first
            // page becomes CallingBrandWallFragment2.
            if (!CollectionUtils.isEmpty(result.getBrands()) && (result.getBrands().size() != 1)) {
                state.setMultiBrand(false);
            } else {
                state.setMultiBrand(true);
            }

            state.setHasAdvisors(false);
            // The view is touched only when PermissionChecker passes for this activity.
            if(PermissionChecker.of(this).pass()) {
                applyViewState(state);
            }
        }
        finally {
            DoNetworkManager.getInstance().logInfo(LOG_TAG, "close BusyIndicator");
            hideBusyIndicator();
        }
    }

    private void showBrandErrorDialog(){
        VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> onBrandErrorDialogExit(dialog, which));
    }

    /**
     * Posts both the error dialog and the indicator hide to the UI thread. The finally block still
     * posts the hide if posting the dialog throws.
     */
    private void handleBrandError(Throwable t) throws Exception
    {
        try {
            Globals.runOnUiThread(() -> showBrandErrorDialog());
        } finally {
            DoNetworkManager.getInstance().logInfo(LOG_TAG, "close BusyIndicator");
            Globals.runOnUiThread(() -> onBrandErrorRecovered());
        }
    }

    private void onBrandErrorDialogExit(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    private void onBrandErrorRecovered() {
        hideBusyIndicator();
    }

    /**
     * Signed-in load: a PromisedTask chain queries the user's stats, then the brand list, then the
     * advisors the user has called. Each step blocks on its request with get and writes into the
     * shared state. The final callback applies the state or shows an error dialog.
     */
    private void loadUserAndBrands() {
        if (!YMKNetworkAPI.isNetworkConnected()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (dialog, which) -> onNoNetworkExit(dialog, which));
            return;
        }
        DialogInterface.OnCancelListener listener = (pagerAdapter == null) ? (dialogInterface) -> onLoadCancelled(dialogInterface) : null;
        showBusyIndicator(listener);
        DoNetworkManager.getInstance().logInfo(LOG_TAG, "open BusyIndicator");
        ConsultationState state = new ConsultationState();
        // userInfo is non-null here because onResume takes this path only after finding a
        // signed-in account.
        DoNetworkUser.queryStats(userInfo.id)
                .then(new PromisedTask<DoNetworkUser.Result<DoNetworkUser.Stats>, Object, DoNetworkBrand.ListBrandResult>() {
                    @Override
                    protected DoNetworkBrand.ListBrandResult run(DoNetworkUser.Result<DoNetworkUser.Stats> result) {
                        // A null response leaves stats null, which only hides the rating; the
                        // chain still continues.
                        DoNetworkUser.Stats stats = result != null ? result.getResults() : null;
                        state.setStats(stats);
                        //try query brands
                        try {
                            return DoNetworkBrand.listBrands(AccountManager.getQueryKey(), 0L, 2).get();
                        } catch (Throwable t) {
                            // A failure marks the task failed and returns null. The next step
                            // turns that null into another failure, so the chain ends in onError.
                            fail(new PromisedTask.TaskError(t));
                            VideoConsultationUtility.VideoConsultationLog.error(LOG_TAG, "something wrong when listBrands: " + t);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkBrand.ListBrandResult, Object, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> run(DoNetworkBrand.ListBrandResult result) {
                        // A null here comes from a failed brand query; failing again carries the
                        // error on to onError.
                        if (result == null) {
                            fail(new PromisedTask.TaskError().withMessage("listBrandResult is null"));
                            return null;
                        }
                        //setup tabs
                        state.setBrandResult(result.getDefaultBrand());
                        state.setAdvisorCount(result.getOnlineCount());
                        // Same rule as the guest path: a single brand or an empty list gives
                        // multiBrand true, any other count gives false.
                        if (!CollectionUtils.isEmpty(result.getBrands()) && (result.getBrands().size() != 1)) {
                            state.setMultiBrand(false);
                        } else {
                            state.setMultiBrand(true);
                        }
                        //query if users having Advisors
                        try {
                            // Only whether this result is empty matters in the next step.
                            return DoNetworkUser.listCalledBA(userInfo.id, 1, null, false).get();
                        } catch (Throwable t) {
                            fail(new PromisedTask.TaskError(t));
                            VideoConsultationUtility.VideoConsultationLog.error(LOG_TAG, "something wrong when listCalledBA: " + t);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>, Object, ConsultationState>() {
                    @Override
                    protected ConsultationState run(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> result) {
                        if (result == null) {
                            fail(new PromisedTask.TaskError().withMessage("listCalledBAResult is null"));
                            return null;
                        }
                        // Any called advisor switches the screen to two tabs and shows the cart.
                        state.setHasAdvisors(!CollectionUtils.isEmpty(result.getResults()));
                        return state;
                    }
                })
                .done(new PromisedTask.Callback() {
                    @Override
                    protected void onDone(Object o) {
                        finishLoading((ConsultationState) o);
                    }

                    // Applies the state only when PermissionChecker passes, and hides the busy
                    // indicator in finally whatever happens.
                    protected void finishLoading(ConsultationState state) {
                        try {
                            if(PermissionChecker.of(VideoConsultationUserActivity.this).pass()) {
                                applyViewState(state);
                            }
                        } finally {
                            DoNetworkManager.getInstance().logInfo(LOG_TAG, "close BusyIndicator");
                            hideBusyIndicator();
                        }
                    }

                    // Shows the error dialog through onUserLoadError when the check passes. The
                    // indicator hide is posted to the UI thread here, while finishLoading hides it
                    // directly.
                    @Override
                    protected void onError(PromisedTask.TaskError err) {
                        try {
                            if(PermissionChecker.of(VideoConsultationUserActivity.this).pass()) {
                                onUserLoadError(err);
                            }
                        } finally {
                            DoNetworkManager.getInstance().logInfo(LOG_TAG, "close BusyIndicator");
                            Globals.runOnUiThread(() -> closeBusyIndicator());
                        }
                    }

                    private void closeBusyIndicator() {
                        hideBusyIndicator();
                    }
                });
    }

    private void onNoNetworkExit(DialogInterface dialog, int which) {
        Log.info("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onLoadCancelled(DialogInterface dialogInterface) {
        handleBackPressed();
    }

    /**
     * Logs the error and posts the error dialog to the UI thread; closing the dialog takes the
     * back path.
     */
    private void onUserLoadError(PromisedTask.TaskError error) {
        DoNetworkManager.getInstance().logError(LOG_TAG, "[onError] initUI listBrands (get default brand): " + error);
        Globals.runOnUiThread(() -> showUserLoadErrorDialog());
    }

    private void showUserLoadErrorDialog() {
        VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> onUserLoadErrorExit(dialog, which));
    }

    private void onUserLoadErrorExit(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * Turns a loaded state into UI. A missing default brand shows an error dialog and stops there.
     * Otherwise the balance and tabs are built once per needsCreditRefresh reset, then cart,
     * balance and rating are refreshed, and the visible tab is reported.
     */
    private void applyViewState(ConsultationState state) {
        if (state.getBrandResult() == null) {
            VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> onErrorDialogExit(dialog, which));
            return;
        }
        maybeInitBalance(state);

        // True after the first setupTabs, so on later resumes this refresh still runs even though
        // maybeInitBalance skips its setup.
        if (brandTabsEnabled) {
            applyStateAndRefresh(state);
        }

        // Reports the tab that is selected once setup is done.
        reportTabShown(state);
    }

    private void onErrorDialogExit(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * Rebuilds the titles and pager from scratch. With advisors there are two tabs, history and
     * recents, and the plain title is hidden. Without advisors there is one page, a visible title
     * and no tab bar. The adapter reads the same title list, so its count is 2 or 1.
     */
    private void setupTabs(ConsultationState state) {
        tabTitles.clear();
        if (state.getHasAdvisors()) {
            titleText.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            titleDivider.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.VISIBLE);
            tabTitles.add(this.getString(R.string.history_call));
            tabTitles.add(this.getString(R.string.recents_call));
        } else {
            tabTitles.add(this.getString(R.string.beauty_advisor_one_on_one));
            titleText.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            titleText.setText(R.string.beauty_advisor_one_on_one);
            titleDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
        }
        // Each call creates a new adapter with an empty fragment cache, so getCachedFragment
        // returns null until the pager instantiates that page.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, state.isMultiBrand());
        userPager.setAdapter(pagerAdapter);
        setupTabListeners(state);
        // Set only after the adapter and listeners exist; other methods read this flag as the sign
        // that the tabs are ready.
        brandTabsEnabled = true;
    }

    /**
     * Detaches earlier listeners so a rebuild does not fire each callback twice, links the tab bar
     * to the pager, then installs custom tab views colored by selection.
     */
    private void setupTabListeners(ConsultationState state) {
        if (tabSelectedListener != null) {
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }
        if (tabLayoutChangeListener != null) {
            tabLayout.removeOnLayoutChangeListener(tabLayoutChangeListener);
        }
        // setupWithViewPager recreates the tabs from the adapter's titles, so the custom views in
        // the loop below have to be set after it.
        tabLayout.setupWithViewPager(userPager);
        tabSelectedListener =
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // The first page fragment is looked up on every selection and may be null
                        // if the pager has not created it yet.
                        CallingBaseFragment fragment = (CallingBaseFragment) pagerAdapter.getCachedFragment(0);
                        switch (tab.getPosition()) {
                            case 0:
                                // Tab 0 reports SHOW when at least one advisor is online and
                                // NO_ONLINE_SHOW when the count is 0.
                                new YMKOneToOneConsultationEvent.Builder(state.getAdvisorCount() > 0 ?
                                        YMKOneToOneConsultationEvent.Operation.SHOW :
                                        YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW)
                                        .send();
                                if (fragment != null) {
                                    fragment.onTabSelected();
                                }
                                break;
                            case 1:
                                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW)
                                        .send();

                                // Opening recents clears this user's stored badge flag and hides
                                // the badge; this reads userInfo.id.
                                PreferenceHelper.setRecentBadge(userInfo.id, false);
                                setTabBadgeVisible(false);
                                break;
                            default:
                                break;
                        }
                        // Recolors after the switch, so any selected position gets the selected
                        // color, including ones with no case above.
                        setTabTextColor(true, tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        setTabTextColor(false, tab.getPosition());
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        tabLayoutChangeListener = (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            onTabLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        };
        tabLayout.addOnLayoutChangeListener(tabLayoutChangeListener);

        // Each tab gets the adapter's inflated title view, then a text color for its current
        // selection state.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(this, i));

                setTabTextColor(tab.isSelected(), tab.getPosition());
            }
        }
    }

    /**
     * Runs on every layout pass of the tab bar. When the recents tab exists, it syncs the badge
     * with the stored per-user flag, so a flag changed elsewhere shows up after the next layout.
     */
    private void onTabLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (tabTitles.contains(getString(R.string.recents_call))) {
            setTabBadgeVisible(PreferenceHelper.hasRecentBadge(userInfo.id));
        }
    }

    /**
     * Uses the same event choice as onTabSelected, but for the tab selected when loading finishes;
     * positions other than 0 and 1 send nothing.
     */
    private void reportTabShown(ConsultationState state) {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                new YMKOneToOneConsultationEvent.Builder(state.getAdvisorCount() > 0? YMKOneToOneConsultationEvent.Operation.SHOW : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW)
                        .send();
                break;
            case 1:
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW)
                        .send();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the tab view by position inside the tab strip and colors its title: the main style
     * color when selected, the black panel color otherwise. A view without a tabTitle is left
     * unchanged.
     */
    private void setTabTextColor(boolean selected, int position) {
        View dv = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position);
        TextView text = (TextView) dv.findViewById(R.id.tabTitle);
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(this, selected ? R.color.main_style_color_ex : R.color.call_panel_text_color_black));
        }
    }

    /**
     * Runs only while needsCreditRefresh is set, then clears it. It computes credits from the
     * loaded userInfo, sets balance visibility from the default brand type, and builds the tabs.
     * Example: credit 5 and timeLimitCoin 10 give 15; a guest or a missing credit gives 0.
     */
    private void maybeInitBalance(ConsultationState state) {
        if (needsCreditRefresh)
        {
            needsCreditRefresh = false;
            credits = (userInfo != null && userInfo.credit != null) ? (AppFlags.toLong(userInfo.credit.credit) + AppFlags.toLong(userInfo.credit.timeLimitCoin)) : 0;
            // A default brand of type 0 counts as the main brand and hides the balance.
            updateBalanceUi(state.getBrandResult().getType() == 0);
            setupTabs(state);
        }
    }

    /**
     * Writes the current credits and hides the balance area for the main brand or under the test
     * config. It then starts the gift check for a signed-in user unless the intent's NO_SHOW_POU
     * extra is true.
     */
    private void updateBalanceUi(boolean inMainBrand) {
        this.balanceHidden = inMainBrand || TestConfigHelper.getInstance().shouldHideBalance();

        balanceText.setText(String.valueOf(credits));
        balanceArea.setVisibility(this.balanceHidden ? View.GONE : View.VISIBLE);

        final Long loginUserId = AccountManager.getUserId();
        if (loginUserId != null && getIntent().getBooleanExtra("NO_SHOW_POU", false) == false) {
            loadGiftAndPou(loginUserId);
        }
    }

    /**
     * Searches the gift groups for one whose condition type and on value both match
     * POU_ENTER_CONSULTATION. It fetches that group's detail for the user, and showGiftDetail
     * decides from the stored enter count whether a gift claim dialog appears.
     */
    private void loadGiftAndPou(final Long loginUserId) {
        DoNetworkUser.listGiftGroup()
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>>,Void,DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> run(DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>> result) {
                        if (result != null && result.getResults() != null) {
                            for (DoNetworkUser.GiftGroup giftGroup : result.getResults()) {
                                if (giftGroup.getCondition() != null && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getType().equals(giftGroup.getCondition().getType())
                                        && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getOn().equals(giftGroup.getCondition().getOn())) {
                                    try {
                                        VideoConsultationUtility.VideoConsultationLog.info(LOG_TAG, "listGiftGroup result - type: " + giftGroup.getCondition().getType() + " on: " + giftGroup.getCondition().getOn());
                                        // Returns the first matching group's detail; groups after
                                        // it are not examined.
                                        return DoNetworkUser.getGiftDetail(giftGroup.getGroupId(), loginUserId).get();
                                    } catch (Throwable t) {
                                        fail(new PromisedTask.TaskError(t));
                                        VideoConsultationUtility.VideoConsultationLog.error(LOG_TAG, "something wrong when listGiftGroup: " + t);
                                    }
                                }
                            }
                        } else {
                            VideoConsultationUtility.VideoConsultationLog.error(LOG_TAG, "listGiftGroup result is null");
                        }

                        // showGiftDetail receives null when no group matches, and it then just
                        // counts the visit.
                        return null;
                    }
                })
                .done(new PromisedTask.Callback() {
                    @Override
                    protected void onDone(Object o) {
                        showGiftDetail((DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>) o);
                    }

                    // Stops if PermissionChecker fails. Otherwise it compares the stored enter
                    // count with each detail's enterTimes, and the first unreceived match opens
                    // the dialog. Example: stored count 2 and an unclaimed detail requiring 2 show
                    // the dialog, and the count rises only when its callback runs; with no match
                    // the count rises at once.
                    protected void showGiftDetail(DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> result){
                        VideoConsultationUtility.VideoConsultationLog.info(LOG_TAG, "Times of entering VC user page: " + PreferenceHelper.getUserPageEnterTimes(loginUserId));

                        if(!PermissionChecker.of(VideoConsultationUserActivity.this).pass()) {
                            VideoConsultationUtility.VideoConsultationLog.info(LOG_TAG, "Already leave VideoConsultationUserActivity when GiftDetail result get");
                            return;
                        }

                        if (result != null && result.getResults() != null) {

                            for (DoNetworkUser.GiftDetail giftDetail : result.getResults()) {
                                if (giftDetail.getCondition() != null && PreferenceHelper.getUserPageEnterTimes(loginUserId) == giftDetail.getCondition().getEnterTimes() && !giftDetail.isReceived()) {
                                    VideoConsultationUtility.VideoConsultationLog.info(LOG_TAG, "Call POUDialog");
                                    new GiftClaimDialog.Builder(VideoConsultationUserActivity.this, giftDetail).
                                            setCallback(() -> onGiftFlowDone(loginUserId))
                                            .setShowPrompt(true)
                                            .show();
                                    return;
                                }
                            }

                            VideoConsultationUtility.VideoConsultationLog.info(LOG_TAG, "Didn't fit conditions of calling POUDialog");
                            PreferenceHelper.updateUserPageEnterTimes(loginUserId);
                        } else {
                            VideoConsultationUtility.VideoConsultationLog.error(LOG_TAG, "getGiftDetail result is null");
                            PreferenceHelper.updateUserPageEnterTimes(loginUserId);
                        }
                    }

                    // After the dialog's callback, counts the visit, refreshes the balance and
                    // asks the first page fragment, if created, to refresh.
                    private void onGiftFlowDone(Long loginUserId) {
                        PreferenceHelper.updateUserPageEnterTimes(loginUserId);
                        refreshUserInfo();
                        CallingBaseFragment fragment = (CallingBaseFragment) pagerAdapter.getCachedFragment(0);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                    }

                    // Errors are only logged, and the enter count is not updated on this path.
                    @Override
                    protected void onError(PromisedTask.TaskError err) {
                        VideoConsultationUtility.VideoConsultationLog.error(LOG_TAG, "listGiftGroup fail, task error: " + err);
                    }
                });
    }

    /**
     * For a guest, or when balanceHidden is set, this only hides the balance area. Otherwise it
     * shows the area and queries fresh user info, saving it to the account and rewriting credits
     * and the balance text. A null response changes nothing.
     */
    public void refreshUserInfo() {
        final Long loginUserId = AccountManager.getUserId();

        if (loginUserId == null || this.balanceHidden) {
            setBalanceAreaVisible(false);
            return;
        }

        setBalanceAreaVisible(true);

        final String loginAccessToken = AccountManager.getAccessToken();
        NetworkUser.queryUserInfo(loginUserId, loginUserId, loginAccessToken).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object o) {
                applyUserInfo((UserInfo) o);
            }

            protected void applyUserInfo(UserInfo userInfo) {
                if (userInfo != null) {
                    VideoConsultationUserActivity.this.userInfo = userInfo;
                    AccountManager.updateAccount(loginAccessToken, userInfo, false);
                    // Same sum as maybeInitBalance; a missing credit gives 0.
                    VideoConsultationUserActivity.this.credits = (userInfo.credit != null) ? (AppFlags.toLong(userInfo.credit.credit) + AppFlags.toLong(userInfo.credit.timeLimitCoin)) : 0;
                    VideoConsultationUserActivity.this.balanceText.setText(String.valueOf(VideoConsultationUserActivity.this.credits));
                }
            }
        });
    }

    /**
     * Needs at least 3 ratings, otherwise the area is hidden. The average is total divided by
     * count, shown with at most one fraction digit in the default locale's number format. Example:
     * total 14 over 3 ratings is 4.666…, shown as 4.7.
     */
    private void showRating(DoNetworkUser.Stats stats) {
        if(stats == null || stats.getRatingCount() < 3) {
            setRatingAreaVisible(false);
            return;
        }
        setRatingAreaVisible(true);
        float rate = stats.getRatingTotal() / (float)stats.getRatingCount();
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(1);
        userRateText.setText(String.valueOf(format.format(rate)));
    }

    /**
     * The cart and its shadow show only for users with advisors. The INTENT_KEY_CHECK_OUT_CART
     * extra is removed once read, so the animated prompt appears on the first apply and not on
     * every resume.
     */
    private void updateCartVisibility(ConsultationState state) {
        if(state != null && state.getHasAdvisors()) {
            checkoutCartArea.setVisibility(View.VISIBLE);
            bottomBarShadow.setVisibility(View.VISIBLE);
            if(getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
                getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
                shoppingCartPrompt.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(Globals.getAppContext(), R.anim.shopping_cart_prompt);
                shoppingCartPrompt.startAnimation(anim);
            }
        } else {
            checkoutCartArea.setVisibility(View.GONE);
            bottomBarShadow.setVisibility(View.GONE);
        }
    }

    /**
     * Runs whenever tabs exist: cart visibility first, then the balance refresh, then the rating
     * from the state's stats.
     */
    private void applyStateAndRefresh(ConsultationState state) {
        updateCartVisibility(state);
        refreshUserInfo();
        showRating(state.stats);
    }

    /**
     * Pager adapter whose page count is the size of the shared title list, so one or two pages
     * here. Page 0 is a brand wall fragment and page 1 an advisors list.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Caches each fragment as instantiateItem returns it. This includes fragments
         * FragmentPagerAdapter reuses from the FragmentManager without calling getItem, so the
         * activity can reach the live pages.
         */
        private final SparseArray<Fragment> fragments = new SparseArray<>();
        private final List<String> tabTitleList;
        private final boolean historyMode;

        TabPagerAdapter(FragmentManager fm, List<String> tabList, boolean multiBrandsHistory) {
            super(fm);
            tabTitleList = tabList;
            historyMode = multiBrandsHistory;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // History mode picks CallingBrandWallFragment. Otherwise the page is a
                    // CallingBrandWallFragment2 with ONLY_DEFAULT_BRAND false.
                    if (historyMode) {
                        return new CallingBrandWallFragment();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ONLY_DEFAULT_BRAND", false);
                        CallingBrandWallFragment2 fragment = new CallingBrandWallFragment2();
                        fragment.setArguments(bundle);
                        return fragment;
                    }
                case 1:
                    return AdvisorsFragment.newInstance(AdvisorsFragment.Page.ONE_ON_ONE_TAB.getValue());
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        Fragment getCachedFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabTitleList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitleList.get(position);
        }

        /**
         * Builds the custom tab view for one position and labels it from the same title list that
         * getPageTitle uses.
         */
        View createTabView(Activity activity, int position) {
            LayoutInflater li = LayoutInflater.from(activity);
            // Inflated with no parent, so the layout's root parameters are not applied until
            // TabLayout adds the view.
            View v = li.inflate(R.layout.vc_user_tab_title_layout, null);
            TextView tabText = (TextView) v.findViewById(R.id.tabTitle);
            tabText.setText(tabTitleList.get(position));
            return v;
        }
    }

    /**
     * Acts only on the one request and result code pair checked here; every other result is passed
     * to the superclass and nothing more.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==48144 && resultCode==48256)
         {
            checkBAAndProceed();
         }
    }

    /**
     * Without a signed-in user, returns to the launcher. Otherwise it reloads userInfo, flags
     * credits and tabs for rebuilding on the next load, and asks whether the user is a BA.
     */
    private void checkBAAndProceed()
    {
        final Long loginUserId = AccountManager.getUserId();
        if(loginUserId==null) {
            navigateToLauncher();
            return;
        }
        userInfo = AccountManager.getCurrentUserInfo();
        needsCreditRefresh = true;
        DoNetworkBA.isBA(loginUserId)
                .done(new PromisedTask.Callback() {
                    @Override
                    protected void onDone(Object obj) {
                        handleBaResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) obj);
                    }

                    protected void handleBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result){
                        // Any non-null BA result sends the user to the launcher; a null result
                        // keeps this screen. An error shows a dialog whose button also leads to
                        // the launcher.
                        if(result != null && result.getResult() != null) {
                            navigateToLauncher();
                            return;
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        DoNetworkManager.getInstance().logError(LOG_TAG, "[onError]isBA:" + error);
                        VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this, (dialog, which) -> onBaDialogExit(dialog, which));
                    }

                    private void onBaDialogExit(DialogInterface dialog, int which) {
                        navigateToLauncher();
                    }
                });
    }
}
