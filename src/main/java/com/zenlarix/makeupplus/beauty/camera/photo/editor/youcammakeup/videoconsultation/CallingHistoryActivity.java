/*
 * Shows the calling history screen: a history fragment that receives this activity's intent
 * extras, plus an optional shopping cart and an optional register panel for guest calls. onCreate
 * loads the layout and builds the fragment through initFragment, which also sets up the cart when
 * a BAInfo extra is present. When all three guest extras are present, it stores the guest call
 * data and fades in the register panel. A result from another screen with codes 48144/48256 runs
 * handleUserIntent. That method checks the minimum age, binds the guest call and its saved looks
 * to the account off the main thread, then hides the panel and refreshes the fragment on the main
 * thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.clflurry.ConsultationSourceEvent;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper.LookHistoryStore;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.history.CallingHistoryFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.ViewAnimationUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallingHistoryActivity extends BaseFragmentActivity {
    private CallingHistoryFragment historyFragment;
    private ShoppingCartWidget shoppingCartWidget;
    private TextView checkoutCartIndicatorText;
    private View checkoutCartView;
    private View shoppingCartPrompt;

    /**
     * Stays null unless guest mode is entered in onCreate, which is why the bind success handler
     * checks it before hiding the panel.
     */
    private RegisterPanelController registerPanel;
    /**
     * Empty until onCreate sees all three guest extras; these two values are sent to bindGuestCall
     * together with the account token.
     */
    private String guestCallId = "";
    private String guestAccessToken = "";
    /**
     * Filled from the GuestSavedLook extra in guest mode; each entry is bound to baInfoId only
     * after the guest call has been bound.
     */
    private final List<String> guestSavedLooks = new ArrayList<>();
    /**
     * -1 means no id: it stays -1 when there is no BAInfo extra or when decoding or parsing fails,
     * and looks are bound only when it is not -1.
     */
    private long baInfoId = -1;

    private void setupRegisterPanel() {
        // This local View shadows the registerPanel field, which holds the controller built from
        // it below.
        View registerPanel = findViewById(R.id.register_bc_panel);
        ((TextView)registerPanel.findViewById(R.id.textview_register_desc_save_product)).setText(Html.fromHtml(String.format(DimensionUtils.getString(R.string.call_history_register_desc_save_product))));
        ((TextView)registerPanel.findViewById(R.id.textview_register_desc_callback)).setText(Html.fromHtml(String.format(DimensionUtils.getString(R.string.call_history_register_desc_callback))));
        ((TextView)registerPanel.findViewById(R.id.textview_register_desc_restore)).setText(Html.fromHtml(String.format(DimensionUtils.getString(R.string.call_history_register_desc_restore))));

        this.registerPanel = new RegisterPanelController(this, registerPanel);
        // The panel is faded in 1000 ms after setup instead of appearing at once.
        AppContext.postDelayed(() -> fadeInView(registerPanel), 1000);
    }

    private static void fadeInView(View view) {
        ViewAnimationUtils.fadeIn(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_history);

        findViewById(R.id.history_back_button).setOnClickListener(this::onBackButtonClick);
        // initFragment runs before the guest check; when the intent has no extras, it calls
        // onBackPressed while historyFragment is still null, and the guest branch below is skipped
        // because extras are null.
        initFragment();

        // Guest mode needs GuestCallHistory, GuestCallId and GuestAccessToken all to be non-empty;
        // GuestSavedLook is optional.
        if (getIntent().getExtras() != null && !TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallHistory"))
        && !TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallId")) &&
                !TextUtils.isEmpty(getIntent().getExtras().getString("GuestAccessToken"))) {
            ConsultationSourceEvent.source = "1to1_aftercall";
            guestCallId = getIntent().getExtras().getString("GuestCallId");
            guestAccessToken = getIntent().getExtras().getString("GuestAccessToken");
            ArrayList<String> savedLooks = getIntent().getExtras().getStringArrayList("GuestSavedLook");
            // A null or empty looks list leaves guestSavedLooks empty, so the bind step later
            // binds nothing.
            if (!CollectionUtils.isEmpty(savedLooks)) {
                guestSavedLooks.clear();
                guestSavedLooks.addAll(savedLooks);
            }
            setupRegisterPanel();
        }
    }

    @SuppressWarnings("unused")
    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent is not called, so getIntent() still returns the first intent and the new
        // intent's extras are ignored; only a refresh happens.
        refreshHistory();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("CALLING_HISTORY_ACTIVITY");
        super.onPause();
    }

    private void initFragment() {
        // Without extras there is nothing to show, so the screen backs out; historyFragment is
        // null here, so onBackPressed falls through to the default back behaviour.
        if (getIntent() == null || getIntent().getExtras() == null) {
            onBackPressed();
            return;
        }

        historyFragment = new CallingHistoryFragment();
        // The commit is only scheduled, so the arguments set at the end of this method are in
        // place before the fragment starts its lifecycle.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, historyFragment)
                .commit();

        // Only non-empty extras are copied into the fragment's arguments, so the fragment sees a
        // key exactly when it has a value.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("BAInfo"))) {
            bundle.putString("BAInfo", getIntent().getExtras().getString("BAInfo"));
            baInfoId = -1;
            try {
                // BAInfo is carried as URL-encoded JSON: it is decoded as UTF-8 and parsed into
                // DoNetworkUser.BAInfo only to read its id. Any failure, including a null parse
                // result, is logged and leaves baInfoId at -1.
                String json = URLDecoder.decode(getIntent().getExtras().getString("BAInfo"), "UTF-8");
                DoNetworkUser.BAInfo baInfo = new Gson().fromJson(json, new TypeToken<DoNetworkUser.BAInfo>() {
                }.getType());
                baInfoId = baInfo.getId();
            } catch (Throwable ex) {
                Log.e("CallingHistoryActivity", ex + "");
            }

            // The cart is set up whenever BAInfo is non-empty, even when parsing failed, in which
            // case it receives -1.
            setupShoppingCart(baInfoId);
        }

        if (!TextUtils.isEmpty(getIntent().getExtras().getString("CustomerInfo"))) {
            bundle.putString("CustomerInfo", getIntent().getExtras().getString("CustomerInfo"));
        }

        if (!TextUtils.isEmpty(getIntent().getExtras().getString("BackActivity"))) {
            bundle.putString("BackActivity", getIntent().getExtras().getString("BackActivity"));
        }

        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallHistory"))) {
            bundle.putString("GuestCallHistory", getIntent().getExtras().getString("GuestCallHistory"));
        }
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallId"))) {
            bundle.putString("GuestCallId", getIntent().getExtras().getString("GuestCallId"));
        }
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestAccessToken"))) {
            bundle.putString("GuestAccessToken", getIntent().getExtras().getString("GuestAccessToken"));
        }

        if (!CollectionUtils.isEmpty(getIntent().getExtras().getStringArrayList("GuestSavedLook"))) {
            bundle.putStringArrayList("GuestSavedLook", getIntent().getExtras().getStringArrayList("GuestSavedLook"));
        }
        historyFragment.setArguments(bundle);
    }

    private void setupShoppingCart(long baInfoId){
        checkoutCartView = findViewById(R.id.checkoutCart);
        checkoutCartIndicatorText = (TextView)findViewById(R.id.checkoutCartIndicatorText);
        checkoutCartView.setVisibility(View.VISIBLE);
        checkoutCartIndicatorText.setVisibility(View.VISIBLE);

        // Tapping the cart hides the prompt. A successful checkout casts the result to a String
        // URL, tells the fragment the cart was clicked, and opens the checkout page.
        shoppingCartWidget = new ShoppingCartWidget.Builder(this, checkoutCartView)
                .setIndicatorText(checkoutCartIndicatorText)
                .setOnClickListener(this::hideShoppingCartPrompt)
                .setCheckoutCallback(new FutureCallback() {
                    @Override
                    public void onSuccess(Object checkoutUrl) {
                        onCheckoutSuccess((String) checkoutUrl);
                    }

                    public void onCheckoutSuccess(String checkoutUrl) {
                        String url = new UriBuilder(checkoutUrl).build();
                        Log.debug("CallingHistoryActivity", "OnCheckoutCartCallback: " + url);
                        if (historyFragment != null) {
                            historyFragment.onCartClicked();
                        }
                        ShoppingCartWidget.openCheckout(CallingHistoryActivity.this, url, 1, 0L, AppContext.getContext().getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("CallingHistoryActivity", "shoppingCartWidget checkout cart server response error.", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_RECENT_CALL)
                .build();
        shoppingCartWidget.setBaInfoId(baInfoId);

        shoppingCartPrompt = findViewById(R.id.shoppingCartPopupPrompt);
        // The flag is removed from the intent after it is read, so a later read of this intent
        // does not show the prompt again.
        if (getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)){
            getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
            shoppingCartPrompt.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.shopping_cart_prompt);
            shoppingCartPrompt.startAnimation(anim);
        }
    }

    private void hideShoppingCartPrompt(View view) {
        // The animation is cleared before hiding, so a running prompt animation cannot keep the
        // view on screen.
        shoppingCartPrompt.clearAnimation();
        shoppingCartPrompt.setVisibility(View.GONE);
    }

    /**
     * Returns null when the intent had no BAInfo extra, because the widget is built only in
     * setupShoppingCart.
     */
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    @Override
    public void onBackPressed() {
        // Whenever the fragment exists it decides what back does, both for the system back key and
        // for the back button.
        if (historyFragment != null) {
            historyFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void refreshHistory() {
        if (historyFragment == null) return;

        // The refresh is skipped while the fragment is not visible.
        if (historyFragment.isVisible()) {
            historyFragment.refresh(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 48144 with result 48256 is handled; every other combination falls through
        // with no effect.
        switch (requestCode) {
            case 48144:
                switch (resultCode) {
                    case 48256: {
                        handleUserIntent(data, this);
                        break;
                    }
                }
                break;
        }
    }

    private void goToLauncher() {
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        // NEW_TASK combined with CLEAR_TASK makes the launcher the only activity in a fresh task,
        // and finish() closes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    private void handleUserIntent(Intent data, Activity activity) {
        // A missing isUser extra counts as false and leads straight to the launcher.
        if (data.getBooleanExtra("isUser", false)) {
            DoNetworkManager.initialize().addCallback(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object obj) {
                    onUserLoaded((DoNetworkManager) obj);
                }

                protected void onUserLoaded(DoNetworkManager userMgr) {
                    // Check min age
                    if (userMgr == null || userMgr.initResponse == null || userMgr.initResponse.misc == null) {
                        goToLauncher();
                        return;
                    }

                    // Compares the server's minimum age with the account's age as of now. For
                    // example, a minAge of 18 and an age of 16 shows the dialog, and dismissing it
                    // goes to the launcher.
                    if (userMgr.initResponse.misc.minAge > AccountManager.getAge(new Date())) {
                        VideoConsultationUtility.showMessageDialog(activity, String.format(getString(R.string.min_age_prompt), userMgr.initResponse.misc.minAge), (dialog, which) -> {
                            goToLauncher();
                        });
                        return;
                    }

                    // The bind call is subscribed on the io scheduler, and the saved looks are
                    // bound in the same chain once it succeeds. Only then does control switch to
                    // the main thread to hide the panel and refresh. Errors go to
                    // RxSchedulers.ERROR_CONSUMER, and the panel stays visible.
                    addDisposable(DoNetworkCall.bindGuestCall(AccountManager.getAccountToken(), guestAccessToken, guestCallId).toSingle()
                            .subscribeOn(Schedulers.io())
                            .flatMapCompletable(result -> {
                                if (baInfoId != -1) {
                                    for (String info : guestSavedLooks) {
                                        LookHistoryStore.bindLook(baInfoId, info);
                                        Log.debug("CallingHistoryActivity", "bind savedLook: " + info);
                                    }
                                }
                                return Completable.complete();
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                if (registerPanel != null) {
                                    registerPanel.setVisible(false);
                                }
                                Log.debug("CallingHistoryActivity", "refreshCallingHistoryFragment");
                                refreshHistory();
                            }, RxSchedulers.ERROR_CONSUMER));
                }
            });
        }
        // Go to launcher
        else {
            goToLauncher();
        }
    }
}
