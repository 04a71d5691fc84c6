/*
 * Shows the video-call history between the signed-in user and one counterpart, either a BA
 * (baInfo) or a customer (customerInfo), both read from URL-encoded JSON fragment arguments.
 * onActivityCreated parses the arguments and builds a FlexibleAdapter with a header card for the
 * counterpart. Loading then runs through the adapter's endless-scroll callback. A refresh reloads
 * the counterpart info and the history pages, and two volatile flags keep refreshes from
 * overlapping. Each history page is added first with placeholder product rows, then rebuilt once
 * product details arrive. A saved-looks section can sit at position 0 of the shared item list. In
 * guest mode one history passed as an argument is shown without paging, and most actions are
 * ignored.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.CallRequestFactory;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.cyberlink.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.cyberlink.you.activity.ChatDialogActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.NavigationHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneContinueWithoutAccountEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKOneToOneHistory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.CallingHistoryActivity;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.ViewUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import w.PfImageView;
import w.dialogs.AlertDialog;

/**
 * Acts as the adapter's item-click and endless-scroll listener. onLoadMore is the entry point for
 * both the first load and every later page, because setupRecyclerView enables loading-more at
 * startup.
 */
public class CallingHistoryFragment extends Fragment implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.EndlessScrollListener {
    private static final String TAG = "CallingHistoryFragment";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern gives
     * day, abbreviated month, year and 12-hour time with AM/PM. The fixed US locale keeps month
     * names in English on every device.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }
    };
    /**
     * Set when the counterpart is a BA; the user is then on the customer side. onActivityCreated
     * sets at most one of this and customerInfo, because BAInfo wins when both arguments are
     * present.
     */
    private DoNetworkUser.BAInfo baInfo;
    /**
     * Source of busy sessions that block the UI while add-all-to-cart runs. It comes from the
     * hosting BaseFragmentActivity when there is one, otherwise it is built for the plain
     * activity.
     */
    private BaseFragmentActivity.Support support;
    private DoNetworkUser.CustomerInfo customerInfo;
    /**
     * Raw argument value, passed on to analytics only.
     */
    private String backActivity;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Built over the current items list. Because refresh swaps in a new list, the adapter receives
     * each change through updateDataSet rather than by sharing the list.
     */
    private FlexibleAdapter<AbstractFlexibleItem> adapter;
    /**
     * Scrollable header card for the counterpart. The refresh callbacks replace it or update it in
     * place.
     */
    private AbstractFlexibleItem headerItem;
    /**
     * Stays true while an error dialog or not-online dialog is open, so a second dialog is dropped
     * instead of stacked.
     */
    private volatile boolean dialogShowing;
    /**
     * targetLoading covers the counterpart lookup and historyLoading covers the history plus
     * product lookup. isLoading checks both so refresh waits for both to finish.
     */
    private volatile boolean targetLoading;
    private volatile boolean historyLoading;
    /**
     * Non-null only for a guest. It is cleared the first time loadCallHistory runs with a
     * signed-in account, which ends guest mode for the rest of the fragment's life.
     */
    private DoNetworkCall.CallHistory guestCallHistory;
    /**
     * Created lazily for a BA counterpart on the first loadSavedLookHeader. After that it is only
     * refreshed, and it is inserted into or removed from items at position 0.
     */
    private SavedLookHeaderItem savedLookHeaderItem;
    /**
     * Holds the saved-look and listCalledBA subscriptions so onDestroy can dispose them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Item list shared by all loaders. History headers are appended to it and the saved-look
     * header is inserted at index 0; refresh replaces it with an empty list.
     */
    private List<AbstractFlexibleItem> items = new ArrayList<>();
    // -1: nothing loaded yet, -2: no more pages to load
    private volatile long nextCursor = -1L;
    /**
     * Saved look ids a guest carries in; otherwise empty. They are handed to SavedLookHeaderItem
     * when it is created.
     */
    private List<String> savedLookIds = Collections.emptyList();
    /**
     * Shared by initialize, refresh and addLookSection, so every saved-look result goes through
     * the same show-or-hide step.
     */
    private final Consumer<CallingHistorySavedLooksAdapter> savedLooksConsumer = adapter -> onSavedLooksLoaded(adapter);
    /**
     * Shared by the guest path, which gets an already-completed future, and the network paging
     * path. Both go through the same two-phase build of headers.
     */
    private final FutureCallback<DoNetworkCall.CallHistoryResponse> callHistoryCallback = new FutureCallbackAdapter() {
        @Override
        public void onSuccess(Object o) {
            handleHistory((DoNetworkCall.CallHistoryResponse) o);
        }

        // Runs in two phases. First, each call history becomes a dated header whose children are
        // HistoryProductItem placeholders with no look, which bind as progress bars, and the list
        // is pushed to the adapter. Then all look ids of this page are queried in one batch, and
        // this page's headers are rebuilt with real product rows. historyLoading stays set until
        // the second phase ends.
        public void handleHistory(DoNetworkCall.CallHistoryResponse response) {
            List<String> lookIds = new ArrayList<>();
            List addedItems = new ArrayList<>();
            try {
                // A missing next value marks the end of paging, so onLoadMore stops asking for
                // more.
                CallingHistoryFragment.this.nextCursor = response.getNext() != null ? response.getNext().longValue() : -2L;
                for (DoNetworkCall.CallHistory history : response.getResults()) {
                    // The header shows the call start time, converted from epoch milliseconds with
                    // the per-thread formatter.
                    HistoryHeaderItem item = new HistoryHeaderItem(((SimpleDateFormat) ObjectUtils.requireNonNull(CallingHistoryFragment.dateFormat.get())).format(new Date(history.getStartTime())));
                    // The header title depends on the side. With a BA counterpart it uses one
                    // empty-state string, otherwise a string worded for the BA side.
                    item.setHeaderTitle(CallingHistoryFragment.this.baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                    if (history.getTriedLooks() != null && !CollectionUtils.isEmpty(history.getTriedLooks().getGuids())) {
                        for (String lookId : history.getTriedLooks().getGuids()) {
                            item.addChild(new HistoryProductItem(lookId, null));
                        }
                        // Ids from every call on the page are collected, so one product query
                        // covers the whole page.
                        lookIds.addAll(history.getTriedLooks().getGuids());
                    }
                    CallingHistoryFragment.this.items.add(item);
                    addedItems.add(item);
                }
                // Animation is turned off for the bulk update. Passing the list again is what
                // makes the adapter show the new headers.
                CallingHistoryFragment.this.adapter.updateDataSet(CallingHistoryFragment.this.items, false);
            } finally {
                // Runs in finally, so the product lookup or the loading-flag reset still happens
                // if building a header threw partway through.
                if (!CollectionUtils.isEmpty(lookIds)) {
                    FutureHelper.addCallback(VideoConsultationUtility.queryProductsByLook(lookIds), new FutureCallbackAdapter() {
                        @Override
                        public void onSuccess(Object o) {
                            handleProducts((List) o);
                        }

                        // The placeholder headers are removed and rebuilt rather than patched.
                        // Rebuilt headers are appended after whatever items already exist.
                        public void handleProducts(List<QueryProductByLookResponse> products) {
                            CallingHistoryFragment.this.items.removeAll(addedItems);
                            for (DoNetworkCall.CallHistory history : response.getResults()) {
                                HistoryHeaderItem item = new HistoryHeaderItem(((SimpleDateFormat) ObjectUtils.requireNonNull(CallingHistoryFragment.dateFormat.get())).format(new Date(history.getStartTime())));
                                item.setHeaderTitle(CallingHistoryFragment.this.baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                                // A look becomes a child only when the batch response holds a
                                // matching product. For example, three tried looks with products
                                // for two of them give two rows; the third look is dropped, not
                                // left as a placeholder.
                                if (!CollectionUtils.isEmpty(products) && history.getTriedLooks() != null && !CollectionUtils.isEmpty(history.getTriedLooks().getGuids())) {
                                    for (String lookId : history.getTriedLooks().getGuids()) {
                                        if (VideoConsultationUtility.findProduct(products, lookId) != null) {
                                            item.addChild(new HistoryProductItem(lookId, VideoConsultationUtility.findProduct(products, lookId)));
                                        }
                                    }
                                }
                                CallingHistoryFragment.this.items.add(item);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            super.onFailure(t);
                            CallingHistoryFragment.this.items.removeAll(addedItems);
                            for (DoNetworkCall.CallHistory history : response.getResults()) {
                                HistoryHeaderItem item = new HistoryHeaderItem(((SimpleDateFormat) ObjectUtils.requireNonNull(CallingHistoryFragment.dateFormat.get())).format(new Date(history.getStartTime())));
                                item.setHeaderTitle(history.getTriedLooks() != null && !CollectionUtils.isEmpty(history.getTriedLooks().getGuids()) ? AppContext.get().getString(R.string.unable_to_load_please_try_again) : CallingHistoryFragment.this.baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                                CallingHistoryFragment.this.items.add(item);
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Pushes the rebuilt list and only then clears historyLoading, so a
                            // refresh cannot start while product rows are still being merged.
                            CallingHistoryFragment.this.adapter.updateDataSet(CallingHistoryFragment.this.items, false);
                            CallingHistoryFragment.this.setHistoryLoading(false);
                        }
                    });
                } else {
                    // No looks on this page means nothing to merge, so loading ends right after
                    // the first phase.
                    CallingHistoryFragment.this.setHistoryLoading(false);
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            try {
                super.onFailure(t);
                CallingHistoryFragment.this.showErrorDialog(R.string.check_connection_prompt, false);
            } finally {
                CallingHistoryFragment.this.setHistoryLoading(false);
            }
        }

        @Override
        public void onComplete() {
            CallingHistoryFragment.this.swipeRefreshLayout.setRefreshing(false);
            CallingHistoryFragment.this.adapter.onLoadMoreComplete((List) null);
        }
    };
    /**
     * A pull-to-refresh keeps the saved-look section and only re-adds its looks.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> reload();

    /**
     * Shown only to guests leaving the screen. The dialog can't be cancelled: Continue logs the
     * choice and runs the exit logic, while Register logs and only closes the dialog, so the user
     * stays on the screen. If the activity is not alive, nothing is shown or logged and the exit
     * logic does not run.
     */
    private static void showRegisterPrompt(Activity activity, final Runnable continueLogic) {
        if (ActivityUtils.isAlive(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.promote_register_title)
                    .setMessage(R.string.promote_register_message)
                    .setPositiveButtonColor(AlertDialog.BUTTON_COLOR_PRIMARY)
                    .setPositiveButton(R.string.dialog_continue, (dialog, which) -> {
                        new YMKOneToOneContinueWithoutAccountEvent.OperationBuilder(YMKOneToOneContinueWithoutAccountEvent.Operation.CONTINUE).send();
                        dialog.dismiss();
                        continueLogic.run();
                    })
                    .setNegativeButtonColor(AlertDialog.BUTTON_COLOR_SECONDARY)
                    .setNegativeButton(R.string.dialog_register, (dialog, which) -> {
                        new YMKOneToOneContinueWithoutAccountEvent.OperationBuilder(YMKOneToOneContinueWithoutAccountEvent.Operation.REGISTER).send();
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .show();
            new YMKOneToOneContinueWithoutAccountEvent.OperationBuilder(YMKOneToOneContinueWithoutAccountEvent.Operation.SHOW).send();
        }
    }

    /**
     * Decides where leaving the history screen goes. In order: finish if the intent asks for it;
     * open an explicit back-target class; log a consultation entry and stay if opened from a
     * consultation; use the navigation back target; go home if this is the task root; then finish.
     * Guests are asked to register first, and the exit runs only if they continue.
     */
    public void goBack() {
        Runnable continueLogic = new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isAlive(CallingHistoryFragment.this.getActivity())) {
                    Intent intent = CallingHistoryFragment.this.getActivity().getIntent();
                    if (intent != null) {
                        // The extra keys come from string resources, so the sender must use the
                        // same resource strings.
                        if (intent.getBooleanExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                            CallingHistoryFragment.this.getActivity().finish();
                            return;
                        }
                        if (IntentHelper.hasBackTarget(CallingHistoryFragment.this.getActivity())) {
                            // The back target is stored as a Serializable Class extra and started
                            // with the application context before this activity finishes.
                            Intent intentPaymentFinished = new Intent(Globals.getInstance().getApplicationContext(), (Class) intent.getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                            CallingHistoryFragment.this.startActivity(intentPaymentFinished);
                            CallingHistoryFragment.this.getActivity().finish();
                            return;
                        } else if (IntentHelper.isFromConsultation(CallingHistoryFragment.this.getActivity())) {
                            YMKOneToOneConsultationEvent.sendEnter(YMKOneToOneConsultationEvent.Source.ONE_ON_ONE_HISTORY.getName(), null);
                            return;
                        }
                    }
                    if (NavigationHelper.hasBackTarget(CallingHistoryFragment.this.getActivity())) {
                        CallingHistoryFragment.this.startActivity(NavigationHelper.getBackTargetIntent(CallingHistoryFragment.this.getActivity()));
                    } else if (CallingHistoryFragment.this.getActivity().isTaskRoot()) {
                        IntentHelper.startHome(CallingHistoryFragment.this.getActivity());
                    }
                    CallingHistoryFragment.this.getActivity().finish();
                }
            }
        };
        if (isGuestMode()) {
            showRegisterPrompt(getActivity(), continueLogic);
        } else {
            continueLogic.run();
        }
    }

    /**
     * Needs rootView from onCreateView and the arguments parsed in onActivityCreated, which is why
     * onActivityCreated calls it last.
     */
    private void setupRecyclerView() {
        this.adapter = new FlexibleAdapter<>(this.items);
        // Sticky headers keep the call date pinned. expandItemsAtStartUp shows product children
        // under their headers without a tap, and auto-collapse is off so headers stay open
        // together.
        this.adapter.addListener(this).setStickyHeaders(true).expandItemsAtStartUp().setAutoCollapseOnExpand(false).setAutoScrollOnExpand(true).setAnimateToLimit(Integer.MAX_VALUE).setNotifyMoveOfFilteredItems(true).setAnimationOnForwardScrolling(true).setAnimationOnReverseScrolling(true).setAnimationDuration(200L);
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.bc_flexible_recyclerview);
        this.recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(ObjectUtils.requireNonNull(getActivity())));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The divider and 1px offset apply only to the product-row view type. The two throwaway
        // HistoryProductItem instances are used only to read that layout id.
        this.recyclerView.addItemDecoration(new FlexibleItemDecoration(getActivity()).addItemViewType(new HistoryProductItem(null, null).getLayoutRes()).withOffset(1).withDivider(R.drawable.divider_history_product_item, new Integer[]{Integer.valueOf(new HistoryProductItem(null, null).getLayoutRes())}));
        // With loading-more at startup the adapter calls onLoadMore right away. The cursor is
        // still unloaded then, so that first call runs refresh, which performs the first load.
        this.adapter.setLoadingMoreAtStartUp(true).setEndlessScrollListener(this, new EndlessProgressItem()).setTopEndless(false);
        // The first header uses the argument data. A BA shows its online state, while a customer
        // header is never marked online; refreshTargetInfo later replaces or updates it with
        // server data.
        if (this.baInfo != null) {
            this.headerItem = new BaInfoItem(this.baInfo.getUserInfo().getId(), true, this.baInfo.getUserInfo().getAvatarUrl(), this.baInfo.getUserInfo().getDisplayName(), this.baInfo.isOnline());
        } else if (this.customerInfo != null) {
            this.headerItem = new BaInfoItem(this.customerInfo.getUserInfo().getId(), false, TextUtils.isEmpty(this.customerInfo.getUserInfo().getAvatarUrl()) ? "" : this.customerInfo.getUserInfo().getAvatarUrl(), this.customerInfo.getUserInfo().getDisplayName(), false);
        }
        this.adapter.addScrollableHeaderWithDelay(this.headerItem, 0L, true);
    }

    /**
     * True while either the counterpart lookup or the history/product lookup is in flight.
     */
    private boolean isLoading() {
        return this.targetLoading || this.historyLoading;
    }

    private void setTargetLoading(boolean loading) {
        this.targetLoading = loading;
    }

    private void setHistoryLoading(boolean loading) {
        this.historyLoading = loading;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = ObjectUtils.requireNonNull(getActivity());
        if (activity instanceof BaseFragmentActivity) {
            this.support = ((BaseFragmentActivity) activity).getSupport();
        } else {
            this.support = new BaseFragmentActivity.Support(activity);
        }
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (!TextUtils.isEmpty(bundle.getString("BAInfo"))) {
                    // Each argument is URL-decoded as UTF-8 before Gson parses it; callers build
                    // these values with URLEncoder over Gson output, as handleCallRequest does.
                    this.baInfo = (DoNetworkUser.BAInfo) new Gson().fromJson(URLDecoder.decode(bundle.getString("BAInfo"), "UTF-8"), new TypeToken<DoNetworkUser.BAInfo>() {}.getType());
                } else if (!TextUtils.isEmpty(bundle.getString("CustomerInfo"))) {
                    this.customerInfo = (DoNetworkUser.CustomerInfo) new Gson().fromJson(URLDecoder.decode(bundle.getString("CustomerInfo"), "UTF-8"), new TypeToken<DoNetworkUser.CustomerInfo>() {}.getType());
                }
                if (!TextUtils.isEmpty(bundle.getString("BackActivity"))) {
                    this.backActivity = bundle.getString("BackActivity");
                    YMKOneToOneHistory.setBackActivity(this.backActivity);
                }
                if (!TextUtils.isEmpty(bundle.getString("GuestCallHistory"))) {
                    try {
                        this.guestCallHistory = (DoNetworkCall.CallHistory) new Gson().fromJson(URLDecoder.decode(bundle.getString("GuestCallHistory"), "UTF-8"), new TypeToken<DoNetworkCall.CallHistory>() {}.getType());
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
                // Guest saved looks come as a string array list. They are kept only when
                // non-empty, otherwise savedLookIds stays empty.
                List<String> lookIds = bundle.getStringArrayList("GuestSavedLook");
                if (!CollectionUtils.isEmpty(lookIds)) {
                    try {
                        this.savedLookIds = Collections.unmodifiableList(lookIds);
                    } catch (Throwable ex2) {
                        Log.e(TAG, ex2.toString());
                    }
                }
            }
        } catch (Throwable ex3) {
            Log.d(TAG, ex3.toString());
            goBack();
            return;
        }
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        logOperation(YMKOneToOneHistory.Operation.SHOW, null);
        loadSavedLookHeader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setBackgroundColor(AppContext.get().getResources().getColor(R.color.livecore_background_black_alpha_75));
            this.swipeRefreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            this.swipeRefreshLayout.setEnabled(true);
            this.swipeRefreshLayout.setOnRefreshListener(this.refreshListener);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.disposables.dispose();
    }

    /**
     * Ignored while a load is running; it only stops the spinner then. Otherwise it swaps in a new
     * empty item list, resets the cursor so the first page is requested, reloads the saved-look
     * section, and starts the counterpart and history loads in parallel.
     */
    public void refresh(boolean clearSavedLook) {
        if (!isLoading()) {
            this.items = new ArrayList<>();
            this.nextCursor = -1L;
            // true re-initialises or refreshes the saved-look item. false only re-adds its look
            // section to the existing item.
            if (clearSavedLook) {
                loadSavedLookHeader();
            } else {
                refreshSavedLookHeader();
            }
            refreshTargetInfo(false);
            loadCallHistory(false);
            return;
        }
        this.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs only for a BA counterpart while the activity is alive. The count listener shows or
     * hides the section whenever its look count changes. Errors are logged and the section stays
     * as it was.
     */
    private void loadSavedLookHeader() {
        if (this.baInfo != null && ActivityUtils.isAlive(getActivity())) {
            Single<CallingHistorySavedLooksAdapter> single;
            if (this.savedLookHeaderItem == null) {
                this.savedLookHeaderItem = new SavedLookHeaderItem(getActivity(), this.baInfo.getUserInfo().getId(), this.savedLookIds);
                this.savedLookHeaderItem.setOnCountChangeListener(count -> onSavedLookCountChanged(count));
                single = this.savedLookHeaderItem.initialize();
            } else {
                single = this.savedLookHeaderItem.refresh();
            }
            this.disposables.add(single.subscribe(this.savedLooksConsumer, (Consumer<Throwable>) ex -> Log.e(TAG, "[initSavedLookHeaderItem] failed", ex)));
        }
    }

    /**
     * A count above zero shows the section; zero removes it.
     */
    private void onSavedLookCountChanged(int count) {
        updateSavedLookSection(count > 0);
    }

    private void refreshSavedLookHeader() {
        if (this.savedLookHeaderItem == null) {
            Log.e(TAG, "savedLookHeaderItem is null");
        } else {
            this.disposables.add(this.savedLookHeaderItem.addLookSection().subscribe(this.savedLooksConsumer, (Consumer<Throwable>) ex -> Log.e(TAG, "[addLookSection] failed", ex)));
        }
    }

    /**
     * Declares Exception only to fit the Rx Consumer. An empty adapter hides the section.
     */
    private void onSavedLooksLoaded(CallingHistorySavedLooksAdapter adapter) throws Exception {
        updateSavedLookSection(adapter.getItemCount() != 0);
    }

    /**
     * Removing before inserting keeps the saved-look header in the list at most once and always
     * first. With false it is only removed. Either way the list is pushed again so the adapter
     * matches it.
     */
    private void updateSavedLookSection(boolean sectionExist) {
        this.items.remove(this.savedLookHeaderItem);
        if (sectionExist) {
            this.savedLookHeaderItem.setExpanded(true);
            this.items.add(0, this.savedLookHeaderItem);
        }
        this.adapter.updateDataSet(this.items, false);
    }

    /**
     * onActivityCreated sets at most one of baInfo and customerInfo; loading happens only when one
     * is present.
     */
    private boolean hasTarget() {
        return this.baInfo != null || this.customerInfo != null;
    }

    /**
     * For a BA target, asks the server whether the id is a BA; clearCache is passed to that query.
     * A BA result refreshes the header as a BA with live online state. An empty inner result means
     * the id is not a BA, so the user profile is fetched instead. A customer target goes straight
     * to the profile fetch.
     */
    private void refreshTargetInfo(boolean clearCache) {
        if (hasTarget()) {
            setTargetLoading(true);
            if (this.baInfo != null) {
                DoNetworkBA.isBA(this.baInfo.getUserInfo().getId(), clearCache).done(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object o) {
                        handleResult((DoNetworkBA.Result) o);
                    }

                    protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (result == null) {
                            // A missing response is sent through onError so the connection prompt
                            // shows and targetLoading is cleared.
                            onError(new PromisedTask.TaskError(new IOException("Query result is empty!")).setErrorCode(-2147483645));
                        } else if (result.getResult() != null) {
                            updateTargetFromResult(result);
                        } else {
                            // targetLoading stays set here; refreshCustomerInfo clears it when it
                            // finishes.
                            CallingHistoryFragment.this.refreshCustomerInfo(CallingHistoryFragment.this.baInfo.getUserInfo().getId());
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        try {
                            Log.info(CallingHistoryFragment.TAG, "refreshTargetInfo isBA onError: " + error);
                            CallingHistoryFragment.this.showErrorDialog(R.string.check_connection_prompt, false);
                        } finally {
                            CallingHistoryFragment.this.setTargetLoading(false);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        try {
                            super.onCancelled();
                        } finally {
                            CallingHistoryFragment.this.setTargetLoading(false);
                        }
                    }

                    // Three cases: an empty adapter gets a new header; a BaInfoItem already at
                    // position 0 is updated in place and rebound; any other first item means the
                    // adapter is cleared and a new header added. targetLoading is cleared in
                    // finally whichever case runs.
                    private void updateTargetFromResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        try {
                            if (CollectionUtils.isEmpty(CallingHistoryFragment.this.adapter.getCurrentItems())) {
                                CallingHistoryFragment.this.headerItem = new BaInfoItem(CallingHistoryFragment.this.baInfo.getUserInfo().getId(), true, CallingHistoryFragment.this.baInfo.getUserInfo().getAvatarUrl(), CallingHistoryFragment.this.baInfo.getUserInfo().getDisplayName(), result.getResult().isOnline());
                                CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.headerItem, 0L, true);
                            } else if (CallingHistoryFragment.this.adapter.getCurrentItems().get(0) instanceof BaInfoItem) {
                                CallingHistoryFragment.this.headerItem = (AbstractFlexibleItem) CallingHistoryFragment.this.adapter.getCurrentItems().get(0);
                                ((BaInfoItem) CallingHistoryFragment.this.headerItem).isBa = true;
                                ((BaInfoItem) CallingHistoryFragment.this.headerItem).isOnline = result.getResult().isOnline();
                                CallingHistoryFragment.this.adapter.notifyItemChanged(0);
                            } else {
                                CallingHistoryFragment.this.adapter.clear();
                                CallingHistoryFragment.this.headerItem = new BaInfoItem(CallingHistoryFragment.this.baInfo.getUserInfo().getId(), true, CallingHistoryFragment.this.baInfo.getUserInfo().getAvatarUrl(), CallingHistoryFragment.this.baInfo.getUserInfo().getDisplayName(), result.getResult().isOnline());
                                CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.headerItem, 0L, true);
                            }
                        } finally {
                            CallingHistoryFragment.this.setTargetLoading(false);
                        }
                    }
                });
            } else if (this.customerInfo != null) {
                refreshCustomerInfo(this.customerInfo.getCustomerId());
            }
        }
    }

    /**
     * userId is the profile to fetch; the request is made with the signed-in account's id and
     * token. With no account, loading ends at once and the header keeps its current data.
     */
    private void refreshCustomerInfo(final long userId) {
        UserInfo accountInfo = AccountManager.getAccountInfo();
        if (accountInfo == null) {
            Log.d(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setTargetLoading(false);
            return;
        }
        NetworkUser.userInfo(userId, Long.valueOf(accountInfo.id), AccountManager.getAccountToken()).done(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object o) {
                handleUserInfo((UserInfo) o);
            }

            protected void handleUserInfo(UserInfo userInfo) {
                if (userInfo == null) {
                    onError(new PromisedTask.TaskError(new IOException("Target userInfo is null!")).setErrorCode(-2147483645));
                    return;
                }
                try {
                    // Same three header cases as the BA path, but the header is marked as not a BA
                    // and never online.
                    if (CollectionUtils.isEmpty(CallingHistoryFragment.this.adapter.getCurrentItems())) {
                        // A missing avatar becomes an empty string, which makes the header bind
                        // the default mugshot.
                        CallingHistoryFragment.this.headerItem = new BaInfoItem(userId, false, userInfo.avatarUrl == null ? "" : userInfo.avatarUrl.toString(), userInfo.displayName, false);
                        CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.headerItem, 0L, true);
                    } else if (CallingHistoryFragment.this.adapter.getCurrentItems().get(0) instanceof BaInfoItem) {
                        CallingHistoryFragment.this.headerItem = (AbstractFlexibleItem) CallingHistoryFragment.this.adapter.getCurrentItems().get(0);
                        ((BaInfoItem) CallingHistoryFragment.this.headerItem).isBa = false;
                        ((BaInfoItem) CallingHistoryFragment.this.headerItem).isOnline = false;
                        ((BaInfoItem) CallingHistoryFragment.this.headerItem).displayName = userInfo.displayName;
                        ((BaInfoItem) CallingHistoryFragment.this.headerItem).avatarUrl = userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "";
                        CallingHistoryFragment.this.adapter.notifyItemChanged(0);
                    } else {
                        CallingHistoryFragment.this.adapter.clear();
                        CallingHistoryFragment.this.headerItem = new BaInfoItem(userId, false, userInfo.avatarUrl == null ? "" : userInfo.avatarUrl.toString(), userInfo.displayName, false);
                        CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.headerItem, 0L, true);
                    }
                } finally {
                    CallingHistoryFragment.this.setTargetLoading(false);
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                try {
                    super.onError(error);
                    Log.info(CallingHistoryFragment.TAG, "refreshTargetInfo NetworkUser.userInfo onError: " + error);
                    // Error codes 400 and 426 show the user-does-not-exist message. Any other
                    // code, or a null error, shows the connection prompt.
                    if (error == null || !(error.errorCode == 400 || error.errorCode == 426)) {
                        CallingHistoryFragment.this.showErrorDialog(R.string.check_connection_prompt, false);
                    } else {
                        CallingHistoryFragment.this.showErrorDialog(R.string.bc_user_user_does_not_exist, false);
                    }
                } finally {
                    CallingHistoryFragment.this.setTargetLoading(false);
                }
            }

            @Override
            protected void onCancelled() {
                try {
                    super.onCancelled();
                } finally {
                    CallingHistoryFragment.this.setTargetLoading(false);
                }
            }
        });
    }

    /**
     * Guest mode needs both a guest history argument and no signed-in account, so signing in ends
     * it even if the argument was given.
     */
    private boolean isGuestMode() {
        return this.guestCallHistory != null && AccountManager.getAccountInfo() == null;
    }

    /**
     * In guest mode, pull-to-refresh is turned off, the layout is frozen and the one guest history
     * is passed to the shared callback as an already-completed future. historyLoading is not set
     * on that path. Otherwise the guest history is dropped and one page is requested from the
     * server with the current cursor.
     */
    private void loadCallHistory(boolean scrollDown) {
        if (hasTarget()) {
            if (isGuestMode()) {
                this.swipeRefreshLayout.setEnabled(false);
                this.recyclerView.setLayoutFrozen(true);
                FutureHelper.addCallback(Futures.immediateFuture(DoNetworkCall.CallHistoryResponse.of(this.guestCallHistory)), this.callHistoryCallback);
                return;
            }
            this.guestCallHistory = null;
            this.swipeRefreshLayout.setEnabled(true);
            this.recyclerView.setLayoutFrozen(false);
            setHistoryLoading(true);
            UserInfo accountInfo = AccountManager.getAccountInfo();
            if (accountInfo == null) {
                Log.d(TAG, "getAccountInfo is null", new IllegalArgumentException());
                setHistoryLoading(false);
                return;
            }
            long id = accountInfo.id;
            // The role sent is the caller's own side: with a BA counterpart the caller is USER,
            // with a customer counterpart the caller is BA.
            DoNetworkManager.UserRole role = this.baInfo != null ? DoNetworkManager.UserRole.USER : DoNetworkManager.UserRole.BA;
            long targetId = -1L;
            if (this.baInfo != null) {
                targetId = this.baInfo.getUserInfo().getId();
            } else if (this.customerInfo != null) {
                targetId = this.customerInfo.getCustomerId();
            }
            // An unloaded cursor is sent as null to ask for the first page. scrollDown is false on
            // refresh and true when paging further down.
            FutureHelper.addCallback(VideoConsultationUtility.listCallHistory(id, role, targetId, this.nextCursor == -1L ? null : Long.valueOf(this.nextCursor), scrollDown), this.callHistoryCallback);
        }
    }

    /**
     * Pull-to-refresh keeps the saved-look item and only re-adds its looks.
     */
    private void reload() {
        refresh(false);
    }

    @Override
    public void onLoadMore(final int currentPage, int i) {
        if (-2L == this.nextCursor) {
            this.adapter.onLoadMoreComplete((List) null);
        } else if (-1L == this.nextCursor) {
            refresh(false);
        } else {
            loadCallHistory(true);
        }
    }

    @Override
    public void noMoreLoad(int i) {
    }

    @Override
    public boolean onItemClick(View view, int position) {
        if (isGuestMode()) {
            return true;
        }
        AbstractFlexibleItem item = this.adapter.getItem(position);
        if (item == null || !(item instanceof HistoryProductItem)) {
            return false;
        }
        ((HistoryProductItem) item).tryItListener.onClick(null);
        return true;
    }

    /**
     * Shows one error dialog at a time; a second error while a dialog is open is dropped.
     * Dismissing clears the flag and, if requested, leaves the screen through goBack. Every call
     * here passes false.
     */
    private void showErrorDialog(int resStringId, final boolean finishActivity) {
        if (ActivityUtils.isAlive(getActivity()) && !this.dialogShowing) {
            this.dialogShowing = true;
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).hideTitle().setPositiveButton(R.string.dialog_Ok, (d, which) -> d.dismiss()).setMessage(resStringId).create();
            dialog.setOnDismissListener(d -> onErrorDialogDismissed(finishActivity, d));
            dialog.show();
        }
    }

    private void onErrorDialogDismissed(boolean finishActivity, DialogInterface dialog) {
        this.dialogShowing = false;
        if (finishActivity) {
            goBack();
        }
    }

    /**
     * Colours the BA name in the formatted message. The span starts at the first percent sign of
     * the raw template and spans the name's length. For example, a template such as "%s is
     * offline" with name "Ann" colours characters 0 to 3. This holds only while the placeholder is
     * the first percent sign and nothing before it changes length.
     */
    private void showBaNotOnlineDialog(String baName) {
        if (ActivityUtils.isAlive(getActivity()) && !this.dialogShowing) {
            this.dialogShowing = true;
            Spannable spannable = new SpannableString(String.format(AppContext.get().getResources().getString(R.string.ba_is_not_online), baName));
            int start = AppContext.get().getResources().getString(R.string.ba_is_not_online).indexOf("%");
            spannable.setSpan(new ForegroundColorSpan(AppContext.get().getResources().getColor(R.color.call_panel_text_color_pink)), start, baName.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).hideTitle().setMessageText(spannable).setPositiveButton(R.string.dialog_Ok, (d, which) -> d.dismiss()).create();
            dialog.setOnDismissListener(d -> onNotOnlineDialogDismissed(d));
            dialog.show();
        }
    }

    /**
     * Re-queries the BA status on dismiss, so the header's online state and call button catch up
     * with the server.
     */
    private void onNotOnlineDialogDismissed(DialogInterface dialog) {
        refreshTargetInfo(false);
        this.dialogShowing = false;
    }

    /**
     * Only logs a CART event.
     */
    public void onCartClicked() {
        logOperation(YMKOneToOneHistory.Operation.CART, null);
    }

    /**
     * With a BA counterpart, the event is built at once with the BA's ids and the signed-in
     * customer. With a customer counterpart, the caller's BA record is looked up first to get the
     * store id, and the event is sent only if the caller is a BA. Nothing is sent for a signed-out
     * user viewing a customer. Any exception is logged and not thrown.
     */
    private void logOperation(final YMKOneToOneHistory.Operation operation, final String item) {
        try {
            if (this.baInfo != null) {
                new YMKOneToOneHistory.OperationBuilder().fill(builder -> {
                    builder.baId = String.valueOf(CallingHistoryFragment.this.baInfo.getUserInfo().getId());
                    builder.storeId = String.valueOf(CallingHistoryFragment.this.baInfo.getStoreInfo().getId());
                    if (AccountManager.getAccountInfo() != null) {
                        builder.customerId = String.valueOf(AccountManager.getAccountInfo().id);
                    }
                    builder.backActivity = CallingHistoryFragment.this.backActivity;
                    builder.isBaSide = false;
                    if (!TextUtils.isEmpty(item)) {
                        builder.itemGuid = item;
                    }
                }).send(operation);
            } else if (AccountManager.getAccountInfo() != null) {
                FutureHelper.addCallback(VideoConsultationUtility.queryIsBA(AccountManager.getAccountInfo().id, true), new FutureCallbackAdapter() {
                    @Override
                    public void onSuccess(Object o) {
                        handleBaResult((DoNetworkBA.Result) o);
                    }

                    // The event is marked as sent from the BA side, with the caller as BA and the
                    // counterpart as customer.
                    public void handleBaResult(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (result.getResult() != null) {
                            new YMKOneToOneHistory.OperationBuilder().fill(builder -> {
                                builder.baId = String.valueOf(AccountManager.getAccountInfo().id);
                                builder.storeId = String.valueOf(result.getResult().getStoreInfo().getId());
                                builder.customerId = String.valueOf(CallingHistoryFragment.this.customerInfo.getCustomerId());
                                builder.backActivity = CallingHistoryFragment.this.backActivity;
                                builder.isBaSide = true;
                                if (!TextUtils.isEmpty(item)) {
                                    builder.itemGuid = item;
                                }
                            }).send(operation);
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            Log.info(TAG, "", ex);
        }
    }

    /**
     * Header card for the counterpart. Its fields are mutable so the refresh callbacks can update
     * the item already in the adapter and rebind position 0 without replacing it.
     */
    private class BaInfoItem extends AbstractFlexibleItem<BaInfoViewHolder> {
        private String avatarUrl;
        private String displayName;
        private boolean isOnline;
        private boolean isBa;
        private final long userId;

        BaInfoItem(long id, boolean isBa, String avatarUrl, String displayName, boolean isOnline) {
            this.userId = id;
            this.avatarUrl = avatarUrl;
            this.displayName = displayName;
            this.isOnline = isOnline;
            this.isBa = isBa;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_ba_info_item;
        }

        @Override
        public BaInfoViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new BaInfoViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, BaInfoViewHolder holder, int position, List list) {
            // Binding is skipped while the fragment is not visible, which leaves the views as they
            // were.
            if (CallingHistoryFragment.this.isVisible()) {
                if (TextUtils.isEmpty(this.avatarUrl)) {
                    holder.avatar.setImageResource(R.drawable.bc_avatar_mugshot);
                } else {
                    holder.avatar.setImageURI(Uri.parse(this.avatarUrl));
                }
                holder.avatar.setOnClickListener(view -> openProfile(view));
                holder.nameText.setText(!TextUtils.isEmpty(this.displayName) ? this.displayName : "");
                // Online status and the call button exist only for a BA. A customer header shows
                // its own info line and hides the call group.
                holder.onlineStatusText.setVisibility(this.isBa ? View.VISIBLE : View.GONE);
                if (this.isBa) {
                    holder.infoText.setText(R.string.history_have_a_look);
                    holder.onlineStatusText.setText(this.isOnline ? R.string.bc_online : R.string.bc_offline);
                    holder.onlineStatusText.setTextColor(AppContext.get().getResources().getColor(this.isOnline ? R.color.receive_call_btn_background : R.color.call_btn_disable_background));
                    Drawable drawable = ResourcesCompat.getDrawable(AppContext.get().getResources(), R.drawable.dot_online_status, null);
                    if (drawable != null) {
                        // The status dot is tinted with the same colour as the status text, chosen
                        // by online state.
                        drawable.setColorFilter(AppContext.get().getResources().getColor(this.isOnline ? R.color.receive_call_btn_background : R.color.call_btn_disable_background), PorterDuff.Mode.SRC_ATOP);
                    }
                    holder.onlineStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    holder.callButton.setOnClickListener(view -> onCallClick(view));
                    holder.callButtonGroup.setVisibility(View.VISIBLE);
                    // The call group is enabled only when online. onCallClick still checks online
                    // state and id itself before starting a call.
                    holder.callButtonGroup.setEnabled(this.isOnline);
                } else {
                    holder.infoText.setText(String.format(AppContext.get().getString(R.string.history_have_a_look_for_ba), this.displayName));
                    holder.callButtonGroup.setVisibility(View.GONE);
                }
                holder.messageButton.setOnClickListener(view -> onMessageClick(view));
            }
        }

        /**
         * Ignored for guests. An id of -1 means no user to open, so the user-does-not-exist dialog
         * is shown instead of the profile.
         */
        private void openProfile(View view) {
            if (!CallingHistoryFragment.this.isGuestMode()) {
                if (this.userId != -1L) {
                    Intents.startUserProfile(CallingHistoryFragment.this.getActivity(), this.userId, MeTabItem.MeListMode.Unknown);
                    CallingHistoryFragment.this.logOperation(YMKOneToOneHistory.Operation.BA_PROFILE, null);
                    return;
                }
                CallingHistoryFragment.this.showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        /**
         * Ignored for guests. An offline BA or missing id shows the not-online dialog. Otherwise a
         * call request is built asynchronously, and a failure there also shows that dialog. The
         * CALL event is logged whichever way it ends.
         */
        private void onCallClick(View view) {
            if (!CallingHistoryFragment.this.isGuestMode()) {
                if (!this.isOnline || this.userId == -1L) {
                    CallingHistoryFragment.this.showBaNotOnlineDialog(CallingHistoryFragment.this.baInfo.getUserInfo().getDisplayName());
                } else {
                    FutureHelper.addCallback(CallRequestFactory.createCallRequest(CallingHistoryFragment.this.baInfo, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name), new FutureCallbackAdapter() {
                        @Override
                        public void onSuccess(Object o) {
                            handleCallRequest((UriBuilder) o);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            super.onFailure(t);
                            CallingHistoryFragment.this.showBaNotOnlineDialog(CallingHistoryFragment.this.baInfo.getUserInfo().getDisplayName());
                        }

                        // Runs only when the permission check passes. It builds the intent that
                        // returns to this history screen after the call, using CLEAR_TOP and the
                        // same counterpart arguments, and carries over any back-target class. The
                        // fee per minute is read from the request URI and passed to the call
                        // screen.
                        public void handleCallRequest(UriBuilder uriBuilder) {
                            if (PermissionChecker.of(CallingHistoryFragment.this.getActivity()).pass()) {
                                Intent callingHistoryIntent = new Intent(AppContext.get(), CallingHistoryActivity.class);
                                callingHistoryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                try {
                                    if (CallingHistoryFragment.this.customerInfo != null) {
                                        IntentHelper.putExtra(callingHistoryIntent, "CustomerInfo", URLEncoder.encode(new Gson().toJson(CallingHistoryFragment.this.customerInfo), "UTF-8"));
                                    }
                                    if (CallingHistoryFragment.this.baInfo != null) {
                                        IntentHelper.putExtra(callingHistoryIntent, "BAInfo", URLEncoder.encode(new Gson().toJson(CallingHistoryFragment.this.baInfo), "UTF-8"));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Log.info(CallingHistoryFragment.TAG, "", e);
                                }
                                if (ActivityUtils.isAlive(CallingHistoryFragment.this.getActivity()) && IntentHelper.hasBackTarget(CallingHistoryFragment.this.getActivity())) {
                                    callingHistoryIntent.putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS), CallingHistoryFragment.this.getActivity().getIntent().getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                                }
                                final String feePerMin = uriBuilder.getQueryParameter("FeePerMin");
                                // A known store id starts the call with the current BA. Otherwise
                                // the first BA returned by DoNetworkUser.listCalledBA for the
                                // signed-in user supplies the ids, store and avatar. An empty or
                                // failed lookup is only logged and no call starts.
                                if (CallingHistoryFragment.this.baInfo.getStoreInfo().getId() != -1L) {
                                    IntentHelper.startCall(CallingHistoryFragment.this.getActivity(), String.valueOf(CallingHistoryFragment.this.baInfo.getUserInfo().getId()), CallingHistoryFragment.this.baInfo.getUserInfo().getDisplayName(), String.valueOf(CallingHistoryFragment.this.baInfo.getStoreInfo().getId()), CallingHistoryFragment.this.baInfo.getUserInfo().getAvatarUrl(), String.valueOf(BaInfoItem.this.isOnline), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, callingHistoryIntent);
                                } else if (AccountManager.getUserId() != null) {
                                    CallingHistoryFragment.this.disposables.add(DoNetworkUser.listCalledBA(AccountManager.getUserId().longValue(), 1, null, false).toSingle().map(result -> {
                                        if (result == null || CollectionUtils.isEmpty(result.getResults())) {
                                            throw new IllegalArgumentException("The listCalledBA result is null or empty");
                                        }
                                        return (DoNetworkUser.BAInfo) ((List) result.getResults()).get(0);
                                    }).subscribe(new Consumer<DoNetworkUser.BAInfo>() {
                                        @Override
                                        public void accept(DoNetworkUser.BAInfo bAInfo) throws Exception {
                                            startCallWith(bAInfo);
                                        }

                                        public void startCallWith(DoNetworkUser.BAInfo bAInfo) throws Exception {
                                            IntentHelper.startCall(CallingHistoryFragment.this.getActivity(), String.valueOf(bAInfo.getUserInfo().getId()), bAInfo.getUserInfo().getDisplayName(), String.valueOf(bAInfo.getStoreInfo().getId()), bAInfo.getUserInfo().getAvatarUrl(), String.valueOf(BaInfoItem.this.isOnline), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, callingHistoryIntent);
                                        }
                                    }, ex -> Log.e(CallingHistoryFragment.TAG, "Something wrong when listCalledBA at meeting finish", ex)));
                                }
                            }
                        }
                    });
                }
                CallingHistoryFragment.this.logOperation(YMKOneToOneHistory.Operation.CALL, null);
            }
        }

        /**
         * Ignored for guests. It opens a chat with the header's user and logs MESSAGE, or shows
         * user-does-not-exist when the id is -1.
         */
        private void onMessageClick(View view) {
            if (!CallingHistoryFragment.this.isGuestMode()) {
                if (this.userId != -1L) {
                    Intent intent = new Intent(CallingHistoryFragment.this.getActivity(), ChatDialogActivity.class);
                    intent.putExtra("userId", this.userId);
                    CallingHistoryFragment.this.startActivity(intent);
                    CallingHistoryFragment.this.logOperation(YMKOneToOneHistory.Operation.MESSAGE, null);
                    return;
                }
                CallingHistoryFragment.this.showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }

    /**
     * The call button and its label are grouped in callButtonGroup, so visibility and enabled
     * state change together.
     */
    private static class BaInfoViewHolder extends FlexibleViewHolder {
        final View callButton;
        final View callButtonText;
        ViewUtils callButtonGroup;
        final PfImageView avatar;
        final TextView nameText;
        final TextView infoText;
        final TextView onlineStatusText;
        final View messageButton;

        BaInfoViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);
            this.avatar = (PfImageView) itemView.findViewById(R.id.ba_avatar);
            this.nameText = (TextView) itemView.findViewById(R.id.ba_name_text);
            this.infoText = (TextView) itemView.findViewById(R.id.ba_info_text);
            this.onlineStatusText = (TextView) itemView.findViewById(R.id.ba_online_status);
            this.messageButton = itemView.findViewById(R.id.ba_message_button);
            this.callButton = itemView.findViewById(R.id.ba_calling_button);
            this.callButtonText = itemView.findViewById(R.id.ba_calling_button_text);
            this.callButtonGroup = ViewUtils.of(new View[]{this.callButton, this.callButtonText});
        }
    }

    /**
     * Product row under a history header. A null look binds as a loading placeholder. With a look,
     * the row shows either a single SKU with add-to-cart or a whole look with add-all-to-cart, and
     * both can offer Try It.
     */
    public class HistoryProductItem extends AbstractFlexibleItem<HistoryProductItem.HistoryProductViewHolder> {
        private final String itemId;
        private QueryProductByLookResponse look;
        /**
         * Add-all for a look row. It assumes the host is CallingHistoryActivity so it can reach
         * the cart widget, and it does nothing for guests or when the activity is gone.
         */
        private final View.OnClickListener addAllToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityUtils.isAlive(CallingHistoryFragment.this.getActivity())) {
                    if (CallingHistoryFragment.this.isGuestMode()) {
                        return;
                    }
                    ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) CallingHistoryFragment.this.getActivity()).getShoppingCartWidget();
                    if (shoppingCartWidget != null) {
                        addAllToCart(look.productRefs, shoppingCartWidget);
                    } else {
                        Log.e("HistoryProductItem", "onAddAllToCartClickListener shoppingCartWidget is null");
                    }
                }
            }

            // Runs off the main thread under a busy session. It filters available products, adds
            // the first one on its own to get the cart id, adds the rest in parallel to that cart,
            // then updates the widget on the main thread. The session closes on success or error,
            // and errors are only logged.
            private void addAllToCart(Collection<QueryProductBySkuResponse> products, final ShoppingCartWidget shoppingCartWidget) {
                if (CollectionUtils.isEmpty(products)) {
                    Log.e("HistoryProductItem", "addAllToCart no available products");
                    return;
                }
                final BusySession session = CallingHistoryFragment.this.support.createSession(0L, 0);
                Single.fromCallable((Callable<List<QueryProductBySkuResponse>>) () -> filterAvailable(products)).flatMap(new Function<List<QueryProductBySkuResponse>, SingleSource<Pair<String, Integer>>>() {
                    @Override
                    public SingleSource<Pair<String, Integer>> apply(List<QueryProductBySkuResponse> availableProducts) throws Exception {
                        if (!CollectionUtils.isEmpty(availableProducts)) {
                            return addFirstProduct(availableProducts);
                        }
                        return Single.error(new RuntimeException("There is no available products!"));
                    }

                    private SingleSource<Pair<String, Integer>> addFirstProduct(final List<QueryProductBySkuResponse> availableProducts) {
                        Long cartId = shoppingCartWidget.getCartId();
                        // filterAvailable returns a new list, so removing the first entry leaves
                        // the rest for addRemaining and does not touch look.productRefs.
                        String firstProductId = availableProducts.remove(0).productId;
                        if (firstProductId == null) {
                            return Single.error(new RuntimeException("firstProduct.productId is null"));
                        }
                        // The first add runs alone so its response can supply the cart id that the
                        // remaining adds use.
                        return Single.fromFuture(NetworkStore.INSTANCE.addProduct(firstProductId, cartId)).flatMap((Function<AddProductResponse, SingleSource<Pair<String, Integer>>>) addProductResponse -> addRemaining(availableProducts, addProductResponse));
                    }

                    private SingleSource<Pair<String, Integer>> addRemaining(List<QueryProductBySkuResponse> availableProducts, AddProductResponse addProductResponse) throws Exception {
                        if (addProductResponse.cartId == null) {
                            return Single.error(new RuntimeException("addProductResponse.cartId is null"));
                        }
                        long cartId = Long.valueOf(addProductResponse.cartId).longValue();
                        if (CollectionUtils.isEmpty(availableProducts)) {
                            return Single.just(Pair.create(addProductResponse.cartId, Integer.valueOf(addProductResponse.totalQuantity)));
                        }
                        // zip waits for every remaining add and fails as a whole if any one fails.
                        return Single.zip(addProductRequests(availableProducts, cartId), totalMapper(addProductResponse.cartId, addProductResponse.totalQuantity));
                    }

                    // Each response reports the cart's total when that add finished, so the
                    // highest total is kept. For example, a first add reporting 3 and parallel
                    // adds reporting 5 and 4 give 5. Null responses are skipped.
                    private Function<Object[], Pair<String, Integer>> totalMapper(final String cartId, final int lastTotal) {
                        return new Function<Object[], Pair<String, Integer>>() {
                            @Override
                            public Pair<String, Integer> apply(Object[] response) throws Exception {
                                int total = lastTotal;
                                for (Object obj : response) {
                                    AddProductResponse res = (AddProductResponse) obj;
                                    if (!(res == null || total >= res.totalQuantity)) {
                                        total = res.totalQuantity;
                                    }
                                }
                                return Pair.create(cartId, Integer.valueOf(total));
                            }
                        };
                    }

                    // Products without an id are skipped rather than failing the batch.
                    private Iterable<SingleSource<AddProductResponse>> addProductRequests(Iterable<QueryProductBySkuResponse> products, long cartId) {
                        Collection<SingleSource<AddProductResponse>> requests = new ArrayList<>();
                        Iterator<QueryProductBySkuResponse> iterator = products.iterator();
                        while (iterator.hasNext()) {
                            String productId = iterator.next().productId;
                            if (productId != null) {
                                requests.add(Single.fromFuture(NetworkStore.INSTANCE.addProduct(productId, Long.valueOf(cartId))));
                            }
                        }
                        return requests;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe((Consumer<Pair<String, Integer>>) cartIdAndTotal -> onAddAllComplete(shoppingCartWidget, cartIdAndTotal), (Consumer<Throwable>) error -> Log.e("HistoryProductItem", "addAllToCart error: ", error));
            }

            // A missing total becomes 0. The toast and cart update happen only when the permission
            // check passes; otherwise the result is just logged.
            private void onAddAllComplete(ShoppingCartWidget shoppingCartWidget, Pair<String, Integer> cartIdAndTotal) throws Exception {
                int total = 0;
                if (cartIdAndTotal.second != null) {
                    total = cartIdAndTotal.second.intValue();
                }
                Log.info("HistoryProductItem", "addAllToCart complete with total: " + total);
                if (PermissionChecker.of(CallingHistoryFragment.this.getActivity()).pass()) {
                    ToastUtils.show(CallingHistoryFragment.this.getActivity(), R.layout.add_to_cart);
                    shoppingCartWidget.updateCart(cartIdAndTotal.first, total);
                }
            }
        };
        /**
         * Single-SKU add. It logs ADD_TO_CART with the history's look id and passes that id to the
         * cart widget. It does nothing for guests or a dead activity, and only logs when the
         * widget is missing.
         */
        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityUtils.isAlive(CallingHistoryFragment.this.getActivity())) {
                    if (CallingHistoryFragment.this.isGuestMode()) {
                        return;
                    }
                    ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) CallingHistoryFragment.this.getActivity()).getShoppingCartWidget();
                    if (shoppingCartWidget != null) {
                        CallingHistoryFragment.this.logOperation(YMKOneToOneHistory.Operation.ADD_TO_CART, itemId);
                        shoppingCartWidget.addToCart(itemId);
                        return;
                    }
                    Log.e("HistoryProductItem", "onAddToCartButtonClickListener shoppingCartWidget is null");
                }
            }
        };
        /**
         * Builds an in-app deep link into the camera. A look guid opens the look route; otherwise
         * a SKU guid opens a route named by skuType. With neither, nothing opens. Any exception
         * while building or opening the link is logged, not thrown.
         */
        private final View.OnClickListener tryItListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionChecker.of(CallingHistoryFragment.this.getActivity()).pass()) {
                    if (CallingHistoryFragment.this.isGuestMode()) {
                        return;
                    }
                    try {
                        CallingHistoryFragment.this.logOperation(YMKOneToOneHistory.Operation.TRY_IT, itemId);
                        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);
                        UriBuilder uri;
                        if (!TextUtils.isEmpty(look.lookGuid)) {
                            uri = new UriBuilder("ymk://action/shopmakeupcam/look?");
                            uri.appendQueryParameter("Guid", look.lookGuid);
                            uri.appendQueryParameter("SourceType", look.sourceType);
                            // Tells the opened camera screen it was entered from the history
                            // screen.
                            uri.appendQueryParameter("FROM_ONE_ON_ONE_HISTORY", Boolean.valueOf(true));
                            Intents.openUri(CallingHistoryFragment.this.getActivity(), Uri.parse(uri.buildString()));
                        } else if (!TextUtils.isEmpty(look.skuGuid)) {
                            uri = new UriBuilder("ymk://action/shopmakeupcam/" + look.skuType + "?");
                            uri.appendQueryParameter("SkuGuid", look.skuGuid);
                            uri.appendQueryParameter("SkuItemGuid", look.skuItemGuid);
                            uri.appendQueryParameter("SourceType", look.sourceType);
                            uri.appendQueryParameter("FROM_ONE_ON_ONE_HISTORY", Boolean.valueOf(true));
                            Intents.openUri(CallingHistoryFragment.this.getActivity(), Uri.parse(uri.buildString()));
                        }
                    } catch (Throwable ex) {
                        Log.d("HistoryProductItem", "", ex);
                    }
                }
            }
        };

        /**
         * clickableViews groups the thumbnail, price, details and cart areas so a placeholder row
         * can hide them together while the progress bar shows.
         */
        class HistoryProductViewHolder extends FlexibleViewHolder {
            private final View root;
            private final ImageView thumbnail;
            private final View detailContainer;
            private final TextView titleText;
            private final TextView descriptionText;
            private final View priceContainer;
            private final TextView priceText;
            private final TextView strikethroughPriceText;
            private final View cartContainer;
            private final View tryLookButton;
            private final View addToCartButton;
            private final TextView addToCartText;
            private final View progressBar;
            private final ViewUtils clickableViews;

            HistoryProductViewHolder(View itemView, FlexibleAdapter adapter) {
                super(itemView, adapter);
                this.root = itemView;
                this.thumbnail = (ImageView) itemView.findViewById(R.id.shopping_thumb);
                this.detailContainer = itemView.findViewById(R.id.detail_container);
                this.titleText = (TextView) itemView.findViewById(R.id.shopping_title);
                this.descriptionText = (TextView) itemView.findViewById(R.id.shopping_description);
                this.priceContainer = itemView.findViewById(R.id.shopping_price_container);
                this.priceText = (TextView) itemView.findViewById(R.id.shopping_price);
                this.strikethroughPriceText = (TextView) itemView.findViewById(R.id.shopping_price_strikethrough);
                this.cartContainer = itemView.findViewById(R.id.shopping_cart_container);
                this.tryLookButton = itemView.findViewById(R.id.shopping_try_look);
                this.addToCartButton = itemView.findViewById(R.id.add_to_cart_btn);
                this.addToCartText = (TextView) itemView.findViewById(R.id.add_to_cart_text);
                this.progressBar = itemView.findViewById(R.id.shopping_progress_bar);
                this.clickableViews = ViewUtils.of(new View[]{this.thumbnail, this.priceContainer, this.detailContainer, this.cartContainer});
            }

            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
                // Rows slide in from the left while scrolling, as enabled in setupRecyclerView.
                AnimatorHelper.slideInFromLeftAnimator(animators, this.itemView, mAdapter.getRecyclerView(), 0.1F);
            }
        }

        /**
         * A null look leaves the field null, which is what marks the row as a placeholder when
         * bound.
         */
        HistoryProductItem(String itemId, QueryProductByLookResponse look) {
            this.itemId = itemId;
            if (look != null) {
                this.look = look;
            }
        }

        /**
         * A BA counterpart means the user is the customer, so only then are shopping and Try It
         * controls wired.
         */
        private boolean isBaMode() {
            return CallingHistoryFragment.this.baInfo != null;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_product_item;
        }

        @Override
        public HistoryProductViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new HistoryProductViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, HistoryProductViewHolder holder, int position, List list) {
            if (this.look == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.clickableViews.setVisibility(View.GONE);
                return;
            }
            holder.progressBar.setVisibility(View.GONE);
            Glide.with(holder.itemView).load(this.look.imageUrl).into(holder.thumbnail);
            // With a brand, the brand is the title and the product name is the description;
            // without one, the product name is the title alone.
            if (TextUtils.isEmpty(this.look.brandName)) {
                holder.titleText.setText(this.look.productName);
                holder.descriptionText.setVisibility(View.GONE);
            } else {
                holder.titleText.setText(this.look.brandName);
                holder.descriptionText.setText(this.look.productName);
                holder.descriptionText.setVisibility(View.VISIBLE);
            }
            holder.priceText.setText(this.look.formattedSellingPrice);
            // Prices are parsed as floats. No strike-through when the original is not above the
            // selling price or is zero. A zero selling price shows the original as the price.
            // Otherwise the original is struck through: for example original 20 and selling 15
            // show 15 with 20 struck, while 15 and 15 show only 15.
            if (this.look.originalPrice != null && this.look.sellingPrice != null && Float.valueOf(this.look.originalPrice) <= Float.valueOf(this.look.sellingPrice)
                    || this.look.originalPrice != null && Float.valueOf(this.look.originalPrice).equals(Float.valueOf("0"))) {
                holder.strikethroughPriceText.setVisibility(View.GONE);
            } else if (this.look.sellingPrice != null && Float.valueOf(this.look.sellingPrice).equals(Float.valueOf("0"))) {
                holder.strikethroughPriceText.setVisibility(View.GONE);
                holder.priceText.setText(this.look.formattedOriginalPrice);
            } else {
                holder.strikethroughPriceText.setVisibility(View.VISIBLE);
                holder.strikethroughPriceText.setText(this.look.formattedOriginalPrice);
            }
            holder.clickableViews.setVisibility(View.VISIBLE);
            // SKU rows show the price and add-to-cart button; look rows replace the title with a
            // generic look title.
            if (TextUtils.isEmpty(this.look.lookGuid)) {
                holder.addToCartButton.setVisibility(View.VISIBLE);
                holder.priceContainer.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(R.string.item_look_title);
            }
            if (isBaMode()) {
                // Try It is hidden when there is neither a SKU guid nor a look guid, or when a SKU
                // has no type, because the SKU route is built from that type.
                if ((TextUtils.isEmpty(this.look.skuGuid) && TextUtils.isEmpty(this.look.lookGuid)) || (!TextUtils.isEmpty(this.look.skuGuid) && TextUtils.isEmpty(this.look.skuType))) {
                    holder.tryLookButton.setVisibility(View.GONE);
                } else {
                    holder.tryLookButton.setVisibility(View.VISIBLE);
                    holder.tryLookButton.setOnClickListener(this.tryItListener);
                }
                // A row counts as sold out when it is flagged so, or when it is a look with no
                // purchasable product. The button then shows sold-out styling and its click
                // listener is removed.
                boolean allSoldOut = this.look.isSoldOut || hasNoAvailableProducts();
                if (allSoldOut) {
                    holder.addToCartText.setText(R.string.ycs_sold_out);
                    holder.addToCartText.setBackgroundResource(R.drawable.background_btn_disable);
                    holder.addToCartButton.setOnClickListener(null);
                    return;
                }
                boolean isLookShopping = !TextUtils.isEmpty(this.look.lookGuid);
                // Looks add every available product; SKUs add one item.
                holder.addToCartText.setText(isLookShopping ? R.string.shop_add_all_to_cart : R.string.livecore_shopping_list_add_to_cart);
                holder.addToCartText.setBackgroundResource(R.drawable.livecore_squircle_btn_light_pink_background_selector);
                View.OnClickListener onClickListener = isLookShopping ? this.addAllToCartListener : this.addToCartListener;
                holder.addToCartButton.setOnClickListener(onClickListener);
                return;
            }
            // On the BA side the cart area is hidden and Try It is not wired.
            holder.cartContainer.setVisibility(View.GONE);
        }

        /**
         * Applies only to looks; a SKU row never counts as lacking products here.
         */
        private boolean hasNoAvailableProducts() {
            return !TextUtils.isEmpty(this.look.lookGuid) && CollectionUtils.isEmpty(filterAvailable(this.look.productRefs));
        }

        /**
         * Keeps only products that are not sold out, are buyable and can be added to the cart.
         * Null input gives an empty list, and any other input gives a new list the caller may
         * change.
         */
        private List<QueryProductBySkuResponse> filterAvailable(Iterable<QueryProductBySkuResponse> products) {
            if (products == null) {
                return Collections.emptyList();
            }
            List<QueryProductBySkuResponse> result = new ArrayList<>();
            for (QueryProductBySkuResponse p : products) {
                if (!(p.isSoldOut || !p.isBuyable || !p.isAbleToAddToCart)) {
                    result.add(p);
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }
}
