/*
 * Hosts the app's home screen. In the business build without quick launch it shows a text-entry
 * screen, and what is typed there goes to ConsultationModeUnit.enterConsultationModeWithBrand.
 * Otherwise it builds a row of tab pages, shown through the nested MainViewFlipper and driven by a
 * bottom bar. Tab pages live in one shared list of TabEntry records: the flipper creates their
 * fragments lazily, saved state restores them by class name, and onPageChanged reports tab and
 * page analytics for them. Lifecycle callbacks forward to a shared Support delegate, brand-ID
 * intents are handled on each resume, and back presses can be intercepted by a leave-ad dialog.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.JobIntentService;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.DiscoverSource;
import com.cyberlink.beautycircle.controller.clflurry.EntrySource;
import com.cyberlink.beautycircle.controller.clflurry.TabClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.TabEvent;
import com.cyberlink.beautycircle.controller.clflurry.DiscoverPageEvent;
import com.cyberlink.beautycircle.controller.fragment.BottomBarFragment;
import com.cyberlink.beautycircle.controller.fragment.BottomBarFragment.Tab;
import com.cyberlink.beautycircle.controller.fragment.PopupBlockingFragment;
import com.cyberlink.beautycircle.controller.fragment.BaseTabFragment;
import com.cyberlink.beautycircle.controller.fragment.TopTabFragment;
import com.cyberlink.beautycircle.controller.fragment.DiscoverFragment;
import com.cyberlink.beautycircle.model.BCTileImage;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.BcUtils;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.DisposableHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAdPopupEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLauncherEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTabLauncherEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FlurryEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.IdSystemDataHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandCheckResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuIdList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.NoticeTextPresenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UpgradeNoticeDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau.DauPromoteUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LowMemoryRestriction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.StoreLinks;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad.AdParams;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VersionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationShareImageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.HeadsetMonitor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.AppInfoProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.RateUsDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.perfectcorp.billing.Billing;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.rulenotification.RuleNotificationHelper;
import com.perfectcorp.utility.FirebaseUtils;
import com.pf.common.AppContext;
import com.pf.common.android.DeviceInfo;
import com.pf.common.android.PackageUtils;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.UriBuilder;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import w.dialogs.LeaveAdDialog;

/**
 * Account changes reapply the account's country. The DisposableHost and ActivityProvider methods
 * delegate to the support object, which owns the disposables and the activity stream.
 */
public final class LauncherActivity extends BaseArcMenuActivity implements
        AccountManager.AccountInfoListener,
        DisposableHost,
        ActivityProvider,
        ClickListenerFactory.ClickListener {

    /**
     * Static, so it keeps its value across launcher instances in the same process. It stays false
     * until a consultation chain first completes. createSourceFlow passes its negation to
     * downloadFiles, so only downloads started before that first success get true.
     */
    private static boolean splashFlag = false;
    /**
     * Set by requestRestart; being static, callers can set it without holding an instance.
     */
    private static boolean restartRequested;
    private boolean restartPending;
    private boolean showNoticeFlag = true;
    private View demoServerNoticeView;
    private View demoServerNoticeRef;
    private TopTabFragment topTabFragment;
    /**
     * Helper that receives this activity's lifecycle calls and owns its disposables, busy
     * sessions, click listener factory and activity stream. Many overrides below only forward to
     * it.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * Its busy sessions come from the support object. It is paused in onPause and receives the
     * billing listener and the resume action in onResume.
     */
    private final BaseFragmentActivity.FragmentActivityNavigator navigator = new BaseFragmentActivity.FragmentActivityNavigator(this) {
        @Override
        public BusySession getSession() {
            return support.createDefaultSession();
        }

        @Override
        public BusySession createSession(long id, int requestCode) {
            return support.createSession(id, requestCode);
        }
    };
    /**
     * Ordered tab pages. The flipper holds this same list by reference through setActivity, so
     * clearing or adding here changes what it indexes. A tab's list position is its flipper child
     * index and the value kept in currentTabIndex.
     */
    private final List<TabEntry> tabs = new ArrayList<>();
    /**
     * Index of the ADD tab page, taken from MainActivity.TabPage. buildTabs uses it as the default
     * index when all six tabs exist.
     */
    private final static int ADD_TAB = MainActivity.TabPage.ADD.getIndex();
    /**
     * Main-thread handler used to delay hiding the long-press tutorial panel.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callback shared by every tab. onPageChanged calls onReady when that tab becomes the shown
     * page, and this one does nothing.
     */
    private final TabCallback noOpCallback = new TabCallback() {
        @Override
        public void onReady() {

        }
    };
    private MainViewFlipper mainViewFlipper;
    private BottomBarFragment bottomBarFragment;
    /**
     * Index used when no saved state or intent names a tab. It starts at DISCOVERY. buildTabs
     * overwrites it with ADD_TAB, or with 0 when only the launcher tab exists.
     */
    private int defaultTabIndex = MainActivity.TabPage.DISCOVERY.getIndex();
    /**
     * Index most recently requested by the bottom bar, an intent or restored state. onPageChanged
     * compares it with displayedTabIndex to tell a real tab switch from a repeat.
     */
    private int currentTabIndex;
    /**
     * Index onPageChanged last treated as displayed. Field initialisers run before buildTabs, so
     * it starts at DISCOVERY and not at the rebuilt default. initViews resets it to INVALID on
     * tablets.
     */
    private int displayedTabIndex = defaultTabIndex;
    private ViewStub longPressStub;
    private boolean rateUsPending;
    /**
     * Read from the launch intent in setupTabs. setupTabsInternal consumes it once to force the
     * DISCOVERY tab.
     */
    private boolean shareIntentPending;
    /**
     * Start of the current page view; reportTabPageView measures from it and resets it.
     */
    private long pageStartTime;
    /**
     * Start of the current tab visit. It is set in onWindowReady and reset after each leave event.
     */
    private long tabStartTime;
    /**
     * Name of the tab last left, sent as the origin of click events. It is static, so it carries
     * across launcher instances.
     */
    private static String lastTabName = "home";
    /**
     * Fragment whose leave event is still owed. onPageChanged replaces it on a real switch, and
     * onPause reports it.
     */
    private BaseTabFragment currentTab;
    /**
     * Prepared leave-ad dialog, or null when none exists. showLeaveAdDialog replaces it each time
     * it is dismissed.
     */
    LeaveAdDialog leaveAdDialog;
    /**
     * Taken from the launch intent. onResume clears it before showing the rate-us dialog, so the
     * dialog appears once.
     */
    private boolean displayRateUs;

    /**
     * Does the bookkeeping for a page switch: tutorial panel, page-view and tab analytics,
     * arc-menu visibility, leave notices for hidden tabs, and bottom-bar selection for the shown
     * one. Both the flipper and this activity call it.
     */
    private final MainViewFlipper.OnPageChangeListener pageChangeListener = new MainViewFlipper.OnPageChangeListener() {
        // Posted 800 ms after the close tap, so the panel's pressed and selected look is visible
        // before it disappears.
        private final Runnable hidePanelRunnable = new Runnable() {
            @Override
            public void run() {
                longPressPanel.setVisibility(View.GONE);
            }
        };
        // Cached after the first inflation: a ViewStub removes itself from its parent when
        // inflated and cannot be inflated a second time.
        private View longPressPanel;
        private final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the tutorial flag off, the show test in onPageChanged is false from now on,
                // so the panel does not come back.
                BcLib.setLongPressTutorialEnabled(false);
                longPressPanel.setSelected(true);
                longPressPanel.setPressed(true);
                mainHandler.postDelayed(hidePanelRunnable, 800);
            }
        };

        @Override
        public void onPageChanged(final int position) {
            // The panel is shown only when the tutorial flag is on and the DISCOVERY page is
            // selected.
            final boolean show = BcLib.isLongPressTutorialEnabled() && position == MainActivity.TabPage.DISCOVERY.getIndex() ? true : false;
            if (show && longPressStub != null) {
                if (longPressPanel == null) {
                    longPressPanel = longPressStub.inflate();
                }
                longPressPanel.setVisibility(View.VISIBLE);
                longPressPanel.findViewById(R.id.bc_long_press_tutorial_close).setOnClickListener(closeListener);
            }

            // True only when the requested index differs from the last handled one. Only then are
            // the page-view, click and leave reports sent.
            boolean _tabChanged = false;
            if (displayedTabIndex != currentTabIndex) {
                // displayedTabIndex still names the page being left here. If that page is the
                // Discover page holding the home fragment, its content is refreshed before the
                // page view is reported.
                if (displayedTabIndex == MainActivity.TabPage.DISCOVERY.getIndex()) {
                    BaseTabFragment fragment = tabs.get(displayedTabIndex).getFragment();
                    if (BcLib.homeTabClass().isInstance(fragment)) {
                        DiscoverFragment discoverFragment = (DiscoverFragment) fragment;
                        discoverFragment.refreshContent();

                    }
                }
                // reportTabPageView reads displayedTabIndex, so it must run before the assignment
                // below. For example, moving from 0 to 3 reports page 0 and then marks 3 as
                // displayed; the other order would charge the time to the new page.
                reportTabPageView();
                displayedTabIndex = currentTabIndex;
                _tabChanged = true;
            }

            // The arc menu is hidden only on the ADD page.
            setArcMenuVisible(position != MainActivity.TabPage.ADD.getIndex());
            onTabPageSelected(position);
            // Positions outside the list, such as INVALID or an index past the one-tab layout,
            // skip all per-tab work.
            if (position >= 0 && position < tabs.size()) {
                for (int i = 0; i < tabs.size(); ++i) {
                    final TabEntry tabEntry = tabs.get(i);
                    if (tabEntry == null) {
                        continue;
                    }
                    // Each tab other than the shown one gets onLeaveTab if its fragment exists. A
                    // tab that was never created has nothing to notify.
                    if (position != i) { // on page leaving
                        if (tabEntry.hasFragment()) {
                            tabEntry.getFragment().onLeaveTab();
                        }
                        continue;
                    }
                    // on page show
                    final BottomBarFragment bottomBarFragment = getBottomBarFragment();
                    // The bottom bar can be missing from the layout, or already detached in
                    // onDestroy.
                    if (bottomBarFragment != null) {
                        bottomBarFragment.selectTab(tabEntry.tab, true);
                        bottomBarFragment.refreshTabs();
                    }
                    if (null != tabEntry.callback)
                        tabEntry.callback.onReady();
                    // Restore the top tab fragment reference
                    BaseTabFragment fragment = tabEntry.getFragment();
                    // Reassigned whenever a TopTabFragment tab is shown, so topTabFragment tracks
                    // the last one displayed.
                    if (fragment instanceof TopTabFragment) {
                        topTabFragment = (TopTabFragment) fragment;
                    }
                    // Fragments are created lazily by the flipper, so a tab can still have none
                    // here.
                    if (fragment != null)
                        fragment.setTabIndex(position);
                    // A show event is sent on every call. Click and leave events are sent only on
                    // a real switch.
                    reportTabEvent(fragment, "show");
                    if (_tabChanged) {
                        // The click event uses lastTabName before the leave call updates it. The
                        // leave call reads the field currentTab, not its argument, so it must run
                        // before currentTab is replaced with the new fragment.
                        reportTabEvent(fragment, "click");
                        reportTabEvent(currentTab, "leave");
                        currentTab = fragment;
                    }
                    updateDiscoverSource();
                }
            }
        }
    };

    /**
     * Listener with no overridden methods, handed to the navigator on each resume.
     */
    private Billing.Listener billingListener = new Billing.Listener() {
    };

    /**
     * Rejects the selection by returning false while the flipper is disabled. currentTabIndex is
     * set before setDisplayedChild because the flipper calls onPageChanged synchronously, and that
     * call compares the new currentTabIndex with displayedTabIndex.
     */
    private final BottomBarFragment.TabSelectListener tabSelectListener = new BottomBarFragment.TabSelectListener() {
        @Override
        public boolean onTabSelected(Tab tab) {
            if (!mainViewFlipper.isEnabled())
                return false;

            // A tab that is not in the list changes nothing, yet the selection is still reported
            // as accepted.
            for (int i = 0; i < tabs.size(); ++i) {
                if (tabs.get(i).tab == tab) {
                    currentTabIndex = i;
                    mainViewFlipper.setDisplayedChild(i);
                    break;
                }
            }
            return true;
        }
    };


    public static void requestRestart() {
        restartRequested = true;
    }

    /**
     * Appends the launcher (Add) tab and gives the bottom bar the camera and show-launcher tasks.
     * bottomBarFragment must already be looked up, which setupTabsInternal does first. The bar is
     * then hidden in quick-launch mode or when low memory disables the other pages.
     */
    private void addLauncherTab(Bundle savedInstanceState) {
        tabs.add(new TabEntry(Tab.Add, LauncherFragment.class, noOpCallback, savedInstanceState));
        if (bottomBarFragment != null) {
            bottomBarFragment.setup(true, new CameraTask(), new ShowLauncherTask());
            // Makes the launcher the origin of the first click event.
            lastTabName = "ymk_launcher";
            if (QuickLaunchSettings.isEnabled() || LowMemoryRestriction.shouldDisableBcPage()) {
                hideBottomBar();
            }
        }
    }

    /**
     * In full mode the order is Home, Search, Shop, Add, Notifications, Me: the same positions 0
     * to 5 that MainViewFlipper.tabForIndex and fragmentForIndex assume. Under low memory only the
     * launcher tab exists, at index 0.
     */
    private void buildTabs(Bundle savedInstanceState) {

        if (!LowMemoryRestriction.shouldDisableBcPage()) {
            tabs.add(new TabEntry(Tab.Home, BcLib.homeTabClass(), noOpCallback, savedInstanceState));
            tabs.add(new TabEntry(Tab.Search, BcLib.searchTabClass(), noOpCallback, savedInstanceState));
            tabs.add(new TabEntry(Tab.Shop, BcLib.shopTabClass(), noOpCallback, savedInstanceState));

            addLauncherTab(savedInstanceState);

            tabs.add(new TabEntry(Tab.Notifications, BcLib.notificationsTabClass(), noOpCallback, savedInstanceState));
            tabs.add(new TabEntry(Tab.Me, BcLib.meTabClass(), noOpCallback, savedInstanceState));
            defaultTabIndex = ADD_TAB;
        } else {
            tabs.clear();
            addLauncherTab(savedInstanceState);
            defaultTabIndex = 0;
        }
    }

    /**
     * Fragment of the tab at ADD_TAB, or null when tabs.size() is below ADD_TAB or that fragment
     * is not created yet. ShowLauncherTask, CameraTask and dismissLeaveAd use it to reach
     * LauncherFragment.
     */
    private BaseTabFragment currentFragment() {
        return ADD_TAB <= tabs.size() ? tabs.get(ADD_TAB).getFragment() : null;
    }

    @Override
    public void onAccountInfoChanged(UserInfo info) {
        // Reapplies the account's country through the support object on each account change.
        CountryPickerActivity.applyAccountCountry(this, this.support);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        support.removeDisposable(disposable);
    }

    /**
     * Closes every other screen before the base setup so this launcher is the only activity left,
     * then inflates and wires the views. Each step runs inside a DebugTrace section that is closed
     * right after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", "onCreate");

        // The fullscreen flag is added before the content view exists, and only in the business
        // build.
        if (PackageUtils.isBusinessVersion()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        final Intent intent = getIntent();
        // Read once here and acted on in onResume.
        if (null != intent)
            displayRateUs = intent.getBooleanExtra("DISPLAY_RATE_US", false);

        DebugTrace.TraceSection traceSection = DebugTrace.begin("LauncherActivity", "Globals.finishAllActivity");
        // Runs before super.onCreate, so this activity's own setup is not among the activities
        // being finished.
        Globals.finishAllActivity();
        BaseActivity.clearAll();
        traceSection.close();

        restartPending = false;

        traceSection = DebugTrace.begin("LauncherActivity", "super.onCreate");
        super.onCreate(savedInstanceState);
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "mBaseSupport.onCreate");
        // The support object's setup follows the base class's, so it sees a created activity.
        support.onCreate(savedInstanceState);
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "setTheme");
        // setTheme comes after super.onCreate but before setContentView, so in quick-launch mode
        // the inflated layout uses AppTheme.
        if (QuickLaunchSettings.isEnabled()) {
            setTheme(R.style.AppTheme);
        }
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "setContentView");
        setContentView(R.layout.activity_ymkbc_main_cl);
        traceSection.close();
        // initViews needs the content view, so it follows setContentView.
        initViews(savedInstanceState);

        // Constructed only for what its constructor does with this activity; the instance is not
        // stored.
        new NoticeTextPresenter(this);

        traceSection = DebugTrace.begin("LauncherActivity", "checkOops");
        showRestartMessage();
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "Globals.getInstance().setLauncherActivity");
        // Registers this instance as the launcher; onDestroy clears it with null.
        Globals.getInstance().setLauncherActivity(this);
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "UpgradePromotion.promptIfNeeded");
        UpgradeNoticeDialog.checkUpgradeOnResume(this);
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "AccountManager.addAccountInfoChangeListener");
        // Removed again in onDestroy, so the listener does not outlive the activity.
        AccountManager.addAccountInfoChangeListener(this);
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "BaseEvent.setupEventSessionId");
        FlurryEvent.trackCrossIntent(getIntent());
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "SkinCareDaily.addAccountInfoChangeListener");
        SkinCareDaily.addAccountInfoChangeListener();
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "stopBrandModeSession");
        // Stops the consultation session only when quick launch is enabled. onNewIntent repeats
        // this for each new intent.
        exitBrandMode();
        traceSection.close();
        section.close();
    }

    /**
     * On tablets displayedTabIndex becomes INVALID before the tabs are set up. The first
     * onPageChanged then always sees a change and sends the click and leave reports.
     */
    private void initViews(Bundle savedInstanceState) {
        setArcMenuEnabled(true);
        if (PackageUtils.isTabletVersion()) {
            displayedTabIndex = MainActivity.TabPage.INVALID.getIndex();
        }

        setupTabs(savedInstanceState);

        // The first page-view report covers the time from here.
        pageStartTime = System.currentTimeMillis();

        demoServerNoticeView = findViewById(R.id.demo_server_notice);
        demoServerNoticeRef = demoServerNoticeView;

        longPressStub = findViewById(R.id.bc_long_press_tutorial_panel);

        if (PackageUtils.isTabletVersion()) {
            showNoticeFlag = false;
        }

    }

    /**
     * Layout params built by the base class become ConstraintLayout params, matching this layout's
     * container.
     */
    @Override
    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new ConstraintLayout.LayoutParams(width, height);
    }

    /**
     * The share-intent flag is read before branching so setupTabsInternal can force DISCOVERY. The
     * business build without quick launch gets the entry screen, everything else gets tabs, and
     * both set up the skin-care tile.
     */
    private void setupTabs(Bundle savedInstanceState) {
        shareIntentPending = ShareUtils.isShareIntent(getIntent());
        if (PackageUtils.isBusinessVersion() && !QuickLaunchSettings.isEnabled()) {
            setupBusinessLauncher();
        } else {
            setupTabsInternal(savedInstanceState);
        }
        setupSkinCareTile();
    }

    /**
     * Does nothing if the layout has no business_launcher container. Otherwise it shows the
     * container and wires the hidden settings button, the text field, the contact link, the store
     * link and the secret menu.
     */
    private void setupBusinessLauncher() {
        final ViewGroup businessLauncher = findViewById(R.id.business_launcher);
        if (businessLauncher == null)
            return;

        businessLauncher.setVisibility(View.VISIBLE);

        // Open the setting activity after repeated quick taps on the hidden button
        final View hiddenButton = businessLauncher.findViewById(R.id.btn_hidden_setting);
        if (hiddenButton != null) {
            // Counts finger-downs within a 600 ms window that opens on the first one. Five downs
            // are needed, or one in debug builds; reaching that opens SettingActivity and finishes
            // the launcher.
            final View.OnTouchListener hiddenButtonTouchListener = new View.OnTouchListener() {
                private boolean counting;
                private int tapCount;
                private final int requiredTaps = AppContext.isDebug() ? 1 : 5;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (!counting) {
                            counting = true;
                            tapCount = 0;
                            // The reset is scheduled once per window, so taps after 600 ms start a
                            // new count. For example, four taps and then a fifth at 700 ms starts
                            // over at one.
                            view.postDelayed(this::resetTouch, 600);
                        }
                        ++tapCount;
                    }
                    // The count is checked on every touch event, not only on finger-downs.
                    if (tapCount >= requiredTaps) {
                        final Intent intent = new Intent(LauncherActivity.this.getApplicationContext(), SettingActivity.class);
                        startActivity(intent);
                        LauncherActivity.this.finish();
                    }
                    // Every event is consumed, so the button gets no ordinary click handling.
                    return true;
                }

                private void resetTouch() {
                    counting = false;
                    tapCount = 0;
                }
            };
            hiddenButton.setOnTouchListener(hiddenButtonTouchListener);
        }
        final EditText editText = businessLauncher.findViewById(R.id.input_edit_text);
        if (editText != null) {
            editText.setOnEditorActionListener(LauncherActivity.this::onSearchEditorAction);
        }

        //============================================================================
        // Contact link
        //============================================================================
        final TextView proTitle = businessLauncher.findViewById(R.id.title_contact);
        if (proTitle != null) {
            // The HTML string resource is formatted with an empty argument. Its first URLSpan
            // marks the text that becomes the contact link.
            final Spanned spanned = Html.fromHtml(AppContext.getContext().getString(R.string.business_launcher_contact, ""));
            final SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
            final URLSpan[] urlSpans = builder.getSpans(0, spanned.length(), URLSpan.class);

            // The anchor's range and flags are copied so the replacement spans cover exactly the
            // same characters.
            final int spanStart = builder.getSpanStart(urlSpans[0]);
            final int spanEnd = builder.getSpanEnd(urlSpans[0]);
            final int spanFlags = builder.getSpanFlags(urlSpans[0]);

            final ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Waits on the domain-update future on an io thread and handles the result on
                    // the main thread. The disposable goes to the support object so it is disposed
                    // with the activity.
                    addDisposable(io.reactivex.Single.fromFuture(YMKNetworkAPI.getUpdateDomainFuture())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .compose(RxHangUpSingle.wrap(ActivityUtils.hangUpCondition(LauncherActivity.this)))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(this::onUrlResolved, this::onUrlError)
                    );
                }

                // The future's value is not used. The URL comes from
                // YMKInitDomainHandler.getInitResponse(), and a null response, null promotion or
                // empty URL falls back to the contact dialog.
                private void onUrlResolved(String unused) throws Exception {
                    final InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
                    if (initResponse == null || initResponse.getPromotion() == null || TextUtils.isEmpty(initResponse.getPromotion().url)) {
                        showContactDialog();
                        return;
                    }
                    IntentHelper.openUrl(LauncherActivity.this, initResponse.getPromotion().url, true);
                }

                // Any failure while resolving the domain ends in the same contact dialog.
                private void onUrlError(Throwable throwable) throws Exception {
                    showContactDialog();
                }

                // Shows the consultation network-error message with one OK button that only closes
                // the dialog.
                private void showContactDialog() {
                    new AlertDialog.AlertDialogBuilder(LauncherActivity.this).applyDefaultStyle()
                            .setMessage(ConsultationModeUnit.getNetworkErrorMessage()).setPositiveButton(R.string.dialog_Ok, this::ignore).show();
                }

                private void ignore(DialogInterface d, int w) {
                }
            };
            builder.setSpan(clickableSpan, spanStart, spanEnd, spanFlags);
            // change color
            builder.setSpan(new ForegroundColorSpan(Color.BLACK), spanStart, spanEnd, spanFlags);
            // LinkMovementMethod fires every ClickableSpan under a tap, URLSpan included. Removing
            // the original anchor leaves only the handler above to run.
            builder.removeSpan(urlSpans[0]);
            proTitle.setText(builder);
            // Span clicks are delivered only through a movement method like this one.
            proTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }


        //============================================================================
        // Download ymk app store url
        //============================================================================
        final TextView store = businessLauncher.findViewById(R.id.title_download_ymk);
        if (store != null) {
            // Builds the store link from StoreLinks.BASE_URL plus an id query parameter naming
            // this app's package.
            final UriBuilder builder = new UriBuilder(StoreLinks.BASE_URL);
            builder.addQueryParameter("id", "com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup");
            // The parsed Uri is the format argument, so its string form fills the resource's
            // placeholder before the HTML is rendered.
            final String templateString = AppContext.getContext().getString(R.string.business_launcher_download, Uri.parse(builder.build()));
            store.setText(Html.fromHtml(templateString));
            store.setMovementMethod(LinkMovementMethod.getInstance());
        }

        //============================================================================
        // Secret menu
        //============================================================================

        final TextView secretMenu = findViewById(R.id.y4b_secret_menu);
        // Looked up on the activity, not inside businessLauncher. The logo URL is fetched and
        // handled on the main thread.
        if (secretMenu != null) {
            addDisposable(ConsultationModeUnit.getCustomerLogoUrl()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(url -> bindSecretMenu(secretMenu, url), throwable -> hideSecretMenu(secretMenu, throwable)));
        }
    }

   /**
    * On the Done action all whitespace is removed, so " ab c " becomes "abc". Non-empty input
    * starts consultation. Done is consumed even when the input is empty; other actions are left to
    * the default handling.
    */
   private boolean onSearchEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // remove space
            final String originalInput = textView.getText().toString().replaceAll("\\s+", "");
            if (!TextUtils.isEmpty(originalInput)) {
                startInitConsultation(originalInput);
            }
            return true;
        }
        return false;
    }

    /**
     * A blank URL hides the button. Otherwise it shows as "S" and opens that URL when tapped.
     */
    private void bindSecretMenu(TextView secretMenu, String url)
            throws Exception {
        if (!StringUtils.isBlank(url)) {
            secretMenu.setVisibility(View.VISIBLE);
            secretMenu.setText("S");
            secretMenu.setOnClickListener(v -> openUrl(url, v));
        } else {
            secretMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the URL in the in-app web page with fixed extra arguments; the view argument is not
     * used.
     */
    private void openUrl(String url, View secretMenu) {
        IntentHelper.openWebPage(LauncherActivity.this, url, "", "", false, "", null, true, 0L);
    }

    /**
     * Any error from the logo URL stream only hides the menu.
     */
    private static void hideSecretMenu(TextView secretMenu, Throwable throwable)
            throws Exception {
        secretMenu.setVisibility(View.GONE);
    }

    /**
     * Runs the download steps only in quick-launch mode before the launch time is reached;
     * otherwise it completes at once. The steps run in order: set locale, fetch SKU sets, build
     * the ID-system task for the brand's makeup items, download files, sync the brand and init
     * consultation.
     */
    private Completable createInitFlow(final DownloadProgressDialog loadingDialog) {
        ConsultationModeUnit.logEvent("Test_Log", "initConsultation begin create consultation completable");

        if (QuickLaunchSettings.isEnabled() && !ConsultationModeUnit.isLaunchTimeReached()) {
            try {
                // Java evaluates the andThen arguments while this chain is built. So fetchSkuSets,
                // buildTask and getCurrentBrandConfig run before the locale step executes; only
                // the completables they return run in order.
                return Completable.fromRunnable((Runnable) this::setLocaleBeforeDownload)
                        .andThen(SkuSetUnit.fetchSkuSets())
                        .andThen(IdSystemDataHelper.buildTask(ConsultationModeUnit.getCurrentBrandConfig().getMakeupItemGuids(), NetworkTaskManager.TaskPriority.NORMAL).ignoreElement())
                        .andThen(createSourceFlow(loadingDialog))
                        .andThen(ConsultationModeUnit.syncBrandInBackground())
                        .andThen(ConsultationModeUnit.initConsultation());
            } catch (Throwable throwable) {
                // Anything thrown while the chain is built becomes Completable.error, so the
                // subscriber's error path handles it.
                ConsultationModeUnit.logErrorEvent("Test_Log", "create init consultation completable failed", throwable);
                return Completable.error(throwable);
            }
        }
        ConsultationModeUnit.logEvent("Test_Log", "consultation not enable, just complete init consultation flow");
        return Completable.complete();
    }

    private void setLocaleBeforeDownload() {
        ConsultationModeUnit.logEvent("Test_Log", "finish enter consultation mode, set locale before download");
        LocaleHelper.setLocale(LauncherActivity.this, ConsultationModeUnit.getPreferredBrandId(), false);
        ConsultationModeUnit.logEvent("Test_Log", "finish enter consultation mode, finish set locale before download");
    }

    /**
     * When a banner is needed, the file download and the location fetch run together. The merged
     * completable finishes when both do and fails if either fails.
     */
    private CompletableSource createSourceFlow(final DownloadProgressDialog loadingDialog) {
        if (ConsultationModeUnit.shouldShowBanner()) {
            return Completable.merge(
                    ImmutableList.of(
                            ConsultationModeUnit.downloadFiles(this, loadingDialog, !splashFlag),
                            ConsultationModeUnit.fetchLocation()
                    ));
        } else {
            return ConsultationModeUnit.downloadFiles(this, loadingDialog, !splashFlag);
        }
    }

    /**
     * Shows the progress dialog and chains entering the brand, preparing it, reporting brand usage
     * and downloading. On success the launcher restarts; on failure an error dialog appears.
     */
    private void startInitConsultation(String originalInput) {
        ConsultationModeUnit.logEvent("Test_Log", "startInitConsultation");

        final DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos");
        Log.d("Test_Log", "before show progress");
        final DownloadProgressDialog loadingDialog = new DownloadProgressDialog(this, true, R.layout.business_download_progress_dialog);
        if (QuickLaunchSettings.isShowingSplashUpdate()) {
            loadingDialog.setDownloadText(R.string.splash_updating);
        }
        // The dialog is shown only when the permission check passes. Without it the chain still
        // runs with no visible progress.
        if (PermissionChecker.check(this).pass()) {
            loadingDialog.show();
        }

        Log.d("Test_Log", "before call initConsultation");
        // Captured before the chain starts; prepareConsultation writes both back after the brand
        // is entered, so they keep these values.
        final String languageSetting = QuickLaunchPreferenceHelper.getSavedLocale();
        final String savedServer = QuickLaunchPreferenceHelper.getSavedServer();
        // The chain is subscribed on an io thread. Each later step is wrapped in Completable.defer
        // so it is built only after the step before it completes and can read the brand that step
        // stored.
        addDisposable(
                ConsultationModeUnit.enterConsultationModeWithBrand(this, originalInput)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> prepareConsultation(languageSetting, savedServer)))
                        .andThen(Completable.defer((Callable<CompletableSource>) LauncherActivity::sendBrandUsageSource))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> createInitSource(loadingDialog)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(() -> dismissLoading(loadingDialog))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onConsultationReady, e -> onConsultationFailed(loadingDialog, e))
        );

        Log.d("Test_Log", "after call initConsultation");

        // Starts right away instead of waiting for the chain above.
        ConsultationShareImageUnit.prepare();

        Log.d("Test_Log", "after call startMonitorNetworkCondition");

        section.close();
    }

    /**
     * Restores the saved locale and server, sets the SKU language from the brand names and returns
     * the brand activation step.
     */
    private CompletableSource prepareConsultation(String languageSetting, String savedServer) throws Exception {
        QuickLaunchPreferenceHelper.setSavedLocale(languageSetting);
        QuickLaunchPreferenceHelper.setSavedServer(savedServer);
        SkuManager2.getInstance().setLanguageSetting(new SkuIdList(ConsultationModeUnit.getBrandNames()));
        return ConsultationModeUnit.activateBrandAtLaunch(this);
    }

    private static CompletableSource sendBrandUsageSource() throws Exception {
        return ConsultationModeUnit.sendBrandUsage();
    }

    private CompletableSource createInitSource(final DownloadProgressDialog loadingDialog) throws Exception {
        return createInitFlow(loadingDialog);
    }

    /**
     * Also opens and immediately closes a DebugTrace section, which only marks this point in the
     * trace.
     */
    private static void dismissLoading(DownloadProgressDialog loadingDialog) throws Exception {
        loadingDialog.dismiss();

        DebugTrace.begin("LauncherActivity", "setupInputSkuIdAfterDbInitialized").close();
    }

    /**
     * Registers the headset monitor when brand setup is enabled; a failure there is logged and
     * does not stop the launch. It then sets splashFlag and restarts the launcher.
     */
    private void onConsultationReady() throws Exception {
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            try {
                HeadsetMonitor.INSTANCE.register(AppContext.getContext());
            } catch (Throwable e) {
                Log.e("Test_Log", "register head set monitor for accessibility failed", e);
            }
        }

        ConsultationModeUnit.logEvent("Test_Log", "enter consultation and download finished, start set splash flag");
        splashFlag = true;
        ConsultationModeUnit.logEvent("Test_Log", "enter consultation and download finished, complete set splash flag");

        // NEW_TASK with CLEAR_TASK clears the whole task, so the new launcher starts alone. Later
        // downloads get false from splashFlag.
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Logs the failure. Unless Support.shouldSkipError says to stay quiet, it shows the error with
     * a choice to exit the app or dismiss the progress dialog.
     */
    private void onConsultationFailed(final DownloadProgressDialog loadingDialog, Throwable throwable)
            throws Exception {
        ConsultationModeUnit.logErrorEvent("Test_Log", "enter consultation and download failed", throwable);

        Log.e("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos", throwable);
        if (BaseFragmentActivity.Support.shouldSkipError()) {
            return;
        }
        new ConsultationDialog(this, ConsultationModeUnit.getErrorMessage(throwable))
                .setOnPositive(this::exitApp)
                .setOnNegative((dialogInterface, i) -> dismissLoadingOnClick(loadingDialog, dialogInterface, i))
                .show();
    }

    /**
     * Finishes every activity and this one, then kills the process.
     */
    private void exitApp(DialogInterface dialogInterface, int i) {
        Globals.finishAllActivity();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void dismissLoadingOnClick(DownloadProgressDialog loadingDialog, DialogInterface dialog, int i) {
        loadingDialog.dismiss();
    }

    /**
     * The bottom bar is looked up first because addLauncherTab uses it. Tabs are cleared so a
     * rebuild does not duplicate them, and the flipper is wired after buildTabs so setActivity
     * copies the final default index.
     */
    private void setupTabsInternal(Bundle savedInstanceState) {
        bottomBarFragmentSetup();
        tabs.clear();
        buildTabs(savedInstanceState);

        setupFlipper();

        if (shareIntentPending) {
            currentTabIndex = MainActivity.TabPage.DISCOVERY.getIndex();
            shareIntentPending = false;
        } else {
            // "CurTabIdx" is written by onSaveInstanceState; its absence or a fresh start gives
            // INVALID.
            currentTabIndex = savedInstanceState != null ? savedInstanceState.getInt("CurTabIdx", MainActivity.TabPage.INVALID.getIndex()) : MainActivity.TabPage.INVALID.getIndex(); // Restore the recorded ActivePage when re-create the activity
        }
        if (currentTabIndex == MainActivity.TabPage.INVALID.getIndex()) {
            // When nothing was restored, the intent's TabPage extra decides, then defaultTabIndex.
            final MainActivity.TabPage TabPage = (MainActivity.TabPage) getIntent().getSerializableExtra("TabPage");
            if (TabPage != null)
                currentTabIndex = TabPage.getIndex();
            else
                currentTabIndex = defaultTabIndex;

        }
        // Only a fragment restored from saved state exists this early. Tabs created later are
        // picked up by onPageChanged.
        if (currentTabIndex == MainActivity.TabPage.DISCOVERY.getIndex()) {
            BaseTabFragment fragment = tabs.get(currentTabIndex).getFragment();
            if (fragment instanceof TopTabFragment) {
                topTabFragment = (TopTabFragment) fragment;
            }
        }
        // The flipper's first setDisplayedChild never notifies its listener, so onPageChanged is
        // called by hand to run the first tab's bookkeeping.
        mainViewFlipper.setDisplayedChild(currentTabIndex);
        pageChangeListener.onPageChanged(currentTabIndex);

        loadAccountName();

        // take(1) inflates the extra layout and reports the launcher show only for the first
        // activity emitted. Errors are ignored.
        addDisposable(activityStream().take(1L).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<Activity>) activity -> {
            ViewStub uiStub = (ViewStub) findViewById(R.id.ymkbcExtraLayout);
            uiStub.inflate();

            reportLauncherShow((Bundle) null);
        }, io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Reports time on the page being left, which is displayedTabIndex, and restarts the page
     * clock. Indices outside the list, such as INVALID, report nothing and do not reset the clock.
     */
    private void reportTabPageView() {
        int navIndex = displayedTabIndex;
        if (navIndex < 0 || navIndex >= tabs.size())
            return;

        long pageDuration = System.currentTimeMillis() - pageStartTime;
        BaseTabFragment fragment = tabs.get(displayedTabIndex).getFragment();
        String pageName = null;
        long sessionDuration = 0, exposureCount = 0, exposureTime = 0, pageView = 0;
        // Only the Discover page holding the home fragment produces an event. Other pages only
        // restart the clock.
        if (displayedTabIndex == MainActivity.TabPage.DISCOVERY.getIndex() && BcLib.homeTabClass().isInstance(fragment)) {
            pageName = "DiscoverPage";
            DiscoverFragment discoverFragment = (DiscoverFragment) fragment;
            sessionDuration = discoverFragment.getSessionDuration();
            exposureCount = discoverFragment.exposureCount;
            exposureTime = discoverFragment.exposureTime;
            pageView = discoverFragment.getPageViews();

            // Exposure counters are reset after being read, so each report covers only its own
            // visit.
            discoverFragment.exposureCount = 0;
            discoverFragment.exposureTime = 0;
        }
        boolean tabSwitched = false;
        // The bottom bar's switch flag is read and cleared, so it counts once per report.
        if (bottomBarFragment != null) {
            tabSwitched = bottomBarFragment.tabSwitched;
            bottomBarFragment.tabSwitched = false;
        }

        if (null != pageName)
            new DiscoverPageEvent(pageName, pageDuration, sessionDuration, exposureCount, exposureTime, tabSwitched, pageView);

        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Sets the source only on the DISCOVERY tab; other tabs keep whatever value it had.
     */
    private void updateDiscoverSource() {
        // update current source here
        if (currentTabIndex == MainActivity.TabPage.DISCOVERY.getIndex())
            DiscoverSource.source = "bc_discover";
    }

    /**
     * "show" names the shown fragment; a fragment matching none of the BcLib classes counts as
     * "ymk_launcher". "leave" reports currentTab with its duration and records its name in
     * lastTabName. "click" reports the new fragment with lastTabName as origin.
     */
    private void reportTabEvent(BaseTabFragment fragment, String type) {
        if ("show".equals(type)) {
            if (fragment == null)
                return;
            if (BcLib.homeTabClass().isInstance(fragment))
                new TabEvent("home");
            else if (BcLib.searchTabClass().isInstance(fragment))
                new TabEvent("search");
            else if (BcLib.shopTabClass().isInstance(fragment))
                new TabEvent("shop");
            else if (BcLib.notificationsTabClass().isInstance(fragment))
                new TabEvent("notifications");
            else if (BcLib.meTabClass().isInstance(fragment))
                new TabEvent("me");
            else
                new TabEvent("ymk_launcher");
        } else if ("leave".equals(type)) {
            if (currentTab == null)
                return;
            // Duration runs from tabStartTime, set in onWindowReady or by the previous leave, to
            // now.
            Long tabEnd = System.currentTimeMillis();
            if (BcLib.homeTabClass().isInstance(currentTab)) {
                new TabEvent("home", tabStartTime, tabEnd);
                lastTabName = "home";
            } else if (BcLib.searchTabClass().isInstance(currentTab)) {
                new TabEvent("search", tabStartTime, tabEnd);
                lastTabName = "search";
            } else if (BcLib.shopTabClass().isInstance(currentTab)) {
                new TabEvent("shop", tabStartTime, tabEnd);
                lastTabName = "shop";
            } else if (BcLib.notificationsTabClass().isInstance(currentTab)) {
                new TabEvent("notifications", tabStartTime, tabEnd);
                lastTabName = "notifications";
            } else if (BcLib.meTabClass().isInstance(currentTab)) {
                new TabEvent("me", tabStartTime, tabEnd);
                lastTabName = "me";
            } else {
                new TabEvent("ymk_launcher", tabStartTime, tabEnd);
                lastTabName = "ymk_launcher";
            }
            tabStartTime = System.currentTimeMillis();
        } else if ("click".equals(type)) {
            // No click is reported while there is no current tab, as on the first switch after
            // creation.
            if (currentTab == null)
                return;
            if (BcLib.homeTabClass().isInstance(fragment)) {
                new TabClickEvent("home", lastTabName);
                EntrySource.source = "in_app";
            } else if (BcLib.searchTabClass().isInstance(fragment)) {
                new TabClickEvent("search", lastTabName);
                EntrySource.source = "in_app";
            } else if (BcLib.notificationsTabClass().isInstance(fragment))
                new TabClickEvent("notifications", lastTabName);
            else if (BcLib.meTabClass().isInstance(fragment))
                new TabClickEvent("me", lastTabName);
            else
                new TabClickEvent("ymk_launcher", lastTabName);
        }
    }

    /**
     * Must run after buildTabs, because setActivity copies the list reference and defaultTabIndex
     * at this moment.
     */
    private void setupFlipper() {
        mainViewFlipper = findViewById(R.id.mainViewFlipper);
        mainViewFlipper.setActivity(this);
        mainViewFlipper.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * On legacy devices only: refreshes the skin-care tile and reads the account name on
     * PromisedTask's executor. The task has no onPostExecute.
     */
    private void loadAccountName() {
        if (DeviceInfo.isLegacy()) {
            setupSkinCareTile();
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    return AccountManager.getAccountName();
                }
            }.executeOnExecutor(PromisedTask.EXECUTOR);
        }
    }

    /**
     * setIntent comes first so getIntent in onResume and in share handling sees the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // A ListMode extra is rewrapped in its own Bundle before applyListMode.
        final MeTabItem.MeListMode meListMode = (MeTabItem.MeListMode) intent.getSerializableExtra("ListMode");
        if (meListMode != null) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable("ListMode", meListMode);
            applyListMode(bundle);
        }

        final MainActivity.TabPage tabPage = (MainActivity.TabPage) intent.getSerializableExtra("TabPage");

        // Switches only to a different tab and only once the flipper exists. The listener is also
        // called here, so the bookkeeping runs even when the flipper stays silent, for example
        // when it has not displayed a page yet.
        if (tabPage != null && tabPage.getIndex() != currentTabIndex && mainViewFlipper != null) {
            currentTabIndex = tabPage.getIndex();
            mainViewFlipper.setDisplayedChild(currentTabIndex);
            pageChangeListener.onPageChanged(currentTabIndex);
        }

        FlurryEvent.trackCrossIntent(getIntent());

        exitBrandMode();
    }

    /**
     * Releases the leave-ad dialog, unregisters listeners, drops the Globals reference and the
     * bottom bar, then reports the page still displayed before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (null != leaveAdDialog) {
            leaveAdDialog.release();
        }
        AccountManager.removeAccountInfoChangeListener(this);

        support.onDestroy();
        Globals.getInstance().setLauncherActivity((LauncherActivity) null);
        detachBottomBar();
        releaseViews();
        EntrySource.source = "in_app";
        reportTabPageView();
        super.onDestroy();
    }

    /**
     * The leave event closes the current tab's visit; onWindowReady starts a new one after resume.
     */
    @Override
    protected void onPause() {
        support.onPause();

        navigator.pause();

        reportTabEvent(currentTab, "leave");
        super.onPause();
    }


    /**
     * Resumes the support object before the base class, then schedules window-ready work, logs the
     * launcher show, handles brand intents, fetches remote config and gives the navigator its
     * listener and resume action.
     */
    @Override
    protected void onResume() {
        DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", "onResume");
        Log.d("onBackSlow", "Enter launcher onResume, timestamp: " + System.currentTimeMillis());

        DebugTrace.TraceSection traceSection = DebugTrace.begin("LauncherActivity", "mBaseSupport.onResume");
        support.onResume();
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "super.onResume");
        super.onResume();
        traceSection.close();

        // Posts the window-ready work, so it runs after the view is attached and laid out.
        checkViewReady();

        traceSection = DebugTrace.begin("LauncherActivity", "new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send()");
        new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send();
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "enterConsultationMode");
        // Runs on every resume; the brand extras stay on the intent until the consultation task
        // removes them.
        handleBrandIdIntent();
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "FirebaseUtils.fetchConfig");
        // Fetches remote config in debug mode or not, with defaults from
        // R.xml.remote_config_defaults.
        FirebaseUtils.fetchConfig(AppContext.isDebug(), R.xml.remote_config_defaults);
        traceSection.close();

        navigator.setBillingListener(billingListener);

        // The resume action dismisses the leave ad once the app is ready.
        navigator.setOnResumeAction(this::onResumeUiReady);

        // The flag is cleared before showing, so later resumes do not show the dialog again.
        if (displayRateUs) {
            displayRateUs = false;
            showRateUsDialog();
        }

        section.close();
    }

    private void onResumeUiReady() {
        AppContext.runWhenReady(this::dismissLeaveAd);
    }

    /**
     * Marks the dialog as shown, resets the rate-us count to 0 and saves that state.
     */
    private void showRateUsDialog() {
        new RateUsDialog(this, true).show();

        PreferenceHelper.markRateUsShown();
        PreferenceHelper.setRateUsCount(0);
        PreferenceHelper.saveRateUsState();
    }

    /**
     * With premium access it does nothing. Otherwise it refreshes the launcher banner and releases
     * any prepared leave-ad dialog.
     */
    private void dismissLeaveAd() {
        if (IAPInfo.getInstance().hasPremiumAccess())
            return;

        BaseTabFragment fragment = currentFragment();
        if (fragment instanceof LauncherFragment) {
            ((LauncherFragment) fragment).refreshBanner(true);
        }

        if (leaveAdDialog != null) {
            // The dismiss listener set in showLeaveAdDialog builds a replacement dialog, so it is
            // cleared before this one is released.
            leaveAdDialog.setOnDismissListener(null);
            leaveAdDialog.release();
            leaveAdDialog = null;
        }
    }

    private static void exitBrandMode() {
        if (QuickLaunchSettings.isEnabled()) {
            ConsultationModeUnit.stopSession();
        }
    }

    /**
     * On tablets it waits on the flipper, elsewhere on the business_launcher view. If that view is
     * missing, onWindowReady is never scheduled.
     */
    private void checkViewReady() {
        final View viewToCheck;
        if (PackageUtils.isTabletVersion()) {
            viewToCheck = mainViewFlipper;
        } else {
            viewToCheck = findViewById(R.id.business_launcher);
        }
        if (viewToCheck != null) {
            // The posted runnable is wrapped by PermissionChecker.runWithPermission using this
            // activity's current check result.
            viewToCheck.post(PermissionChecker.runWithPermission(PermissionChecker.check(this), (Runnable) () -> onWindowReady()));
        }
    }

    /**
     * Handles a pending share intent, hides the status-bar padding in quick-launch mode, updates
     * the Discover source, starts the tab clock and refreshes the skin-care tile.
     */
    private void onWindowReady() {
        BcUtils.handleIntent(this, this::shareFromIntent, this::shareFromIntentFallback);
        if (QuickLaunchSettings.isEnabled()) {
            final View statusBarPadding = findViewById(R.id.bc_status_bar_padding);
            statusBarPadding.setVisibility(View.GONE);
        }
        updateDiscoverSource();

        tabStartTime = System.currentTimeMillis();
        setupSkinCareTile();
    }

    private void shareFromIntent() {
        ShareUtils.handleShare(this, getIntent());
    }

    /**
     * Fallback given to BcUtils.handleIntent; it runs the same share handling as shareFromIntent.
     */
    private void shareFromIntentFallback() {
        ShareUtils.handleShare(this, getIntent());
    }

    @Override
    protected void onPostResume() {
        DebugTrace.TraceSection traceSection = DebugTrace.begin("LauncherActivity", "onPostResume");
        super.onPostResume();
        traceSection.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugTrace.TraceSection session = DebugTrace.begin("LauncherActivity", "onWindowFocusChanged=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        session.close();

        // Flushes collected trace sections on every focus change.
        DebugTrace.flush();

        // The support object gets the focus change after the base class.
        support.onWindowFocusChanged(hasFocus);
    }

    @Override
    public Observable<Activity> activityStream() {
        return support.activityStream();
    }

    /**
     * Each created and added tab fragment is stored under its class name, the key TabEntry's
     * constructor reads back. putFragment throws for a fragment that is not added, so those are
     * skipped. The displayed child is saved as "CurTabIdx" for setupTabsInternal.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (TabEntry tabEntry : tabs) {
            if (!tabEntry.hasFragment())
                continue;
            if (ObjectUtils.checkNotNull(tabEntry.getFragment()).isAdded()) {
                getSupportFragmentManager().putFragment(outState, tabEntry.fragmentClass.getName(), tabEntry.getFragment());
            }
        }
        if (null != mainViewFlipper) {
            currentTabIndex = mainViewFlipper.getDisplayedChild();
            outState.putInt("CurTabIdx", currentTabIndex);
        }
        support.onSaveInstanceState(outState);
    }

    /**
     * Queues the local-notification work and asks ConsultationModeUnit to prompt for migration
     * each time the launcher starts.
     */
    @Override
    protected void onStart() {
        DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", "onStart");

        DebugTrace.TraceSection traceSection = DebugTrace.begin("LauncherActivity", "super.onStart");
        super.onStart();
        traceSection.close();

        traceSection = DebugTrace.begin("LauncherActivity", "updateLocalNotifications");
        updateLocalNotifications();
        traceSection.close();

        ConsultationModeUnit.promptMigration(this);

        section.close();
    }

    /**
     * Records the launch, schedules the next promotion notification and stores the stop time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        DauPromoteUnit.recordLaunch();
        DauPromoteUnit.scheduleNextNotification("LauncherActivity");

        RuleNotificationHelper.recordStop(System.currentTimeMillis());
    }

    /**
     * Handles three request codes here, then forwards every result to the displayed tab's fragment
     * if that fragment exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 48144:
                // The pending rate-us flag is cleared only when request 48144 returns result code
                // 48256.
                if (rateUsPending && 48256 == resultCode) {
                    rateUsPending = false;
                }
                break;
            case 48165:
                if (resultCode == RESULT_OK) {
                    // For request 48165 with RESULT_OK, the returned Post JSON is parsed only for
                    // a debug log.
                    handleResultIntent(this, data);
                    if (data != null)
                        Log.d("SearchPost result: ", String.valueOf(Model.fromJson(Post.class, data.getStringExtra("Post"))));
                }
                break;
            case 48157:
                if (resultCode == 48256) {
                    // For request 48157 with result code 48256, the shared Post is stored in
                    // BCTileImage.
                    handleResultIntent(this, data);
                    if (data != null)
                        BCTileImage.setPost(Model.fromJson(Post.class, data.getStringExtra("ShareInPost")));
                }
                break;
        }

        if (null != mainViewFlipper) {
            final int navPage = mainViewFlipper.getDisplayedChild();
            // Out-of-range children, such as in the one-tab layout, get no forwarding.
            if (navPage >= 0 && navPage < tabs.size()) {
                TabEntry tabEntry;
                tabEntry = tabs.get(navPage);
                if (tabEntry.hasFragment()) {
                    ObjectUtils.checkNotNull(tabEntry.getFragment()).onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * ViewAnimator with one child per tab that creates each tab's fragment the first time its page
     * is shown. It marks the shown fragment as primary and notifies the listener on later page
     * changes.
     */
    public static final class MainViewFlipper extends ViewAnimator {
        private LauncherActivity activity;
        private FragmentManager fragmentManager;
        private List<TabEntry> tabs;
        private int defaultIndex;
        private OnPageChangeListener pageListener;
        private Fragment primaryFragment;
        /**
         * True until the first display call ends, which keeps that first call from notifying the
         * listener.
         */
        private boolean firstSetup = true;

        public MainViewFlipper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Copies defaultTabIndex once, so the flipper's fallback index is the one buildTabs chose.
         */
        public void setActivity(LauncherActivity activity) {
            this.activity = Preconditions.checkNotNull(activity, "activity can't be null");
            this.fragmentManager = Preconditions.checkNotNull(activity.getSupportFragmentManager(), "FragmentManager can't be null");
            this.tabs = activity.tabs;
            this.defaultIndex = activity.defaultTabIndex;
        }

        public void setOnPageChangeListener(OnPageChangeListener listener) {
            pageListener = listener;
        }


        /**
         * Maps the requested index to a Tab constant and then to that tab's position in the list.
         * In the one-tab layout, a request for 3 gives Tab.Add, which sits at position 0. If the
         * permission check fails, nothing changes and firstSetup stays true.
         */
        @Override
        public void setDisplayedChild(int whichChild) {
            PermissionChecker checker = PermissionChecker.check(activity);
            if (!checker.pass()) {
                return;
            }
            final int oldIndex = getDisplayedChild();
            final int newIndex = indexOfTab(tabForIndex(whichChild));
            super.setDisplayedChild(newIndex);
            setPrimaryPage(fragmentForIndex(newIndex));
            // Only later calls that really change the page notify the listener.
            if (oldIndex != newIndex && pageListener != null && !firstSetup) {
                pageListener.onPageChanged(newIndex);
            }
            firstSetup = false;
        }

        /**
         * Fixed mapping of positions 0 to 5 to the full-mode tab order; any other index gives
         * null.
         */
        private static Tab tabForIndex(int index) {
            switch (index) {
                case 0:
                    return Tab.Home;
                case 1:
                    return Tab.Search;
                case 2:
                    return Tab.Shop;
                case 3:
                    return Tab.Add;
                case 4:
                    return Tab.Notifications;
                case 5:
                    return Tab.Me;
                default:
                    return null;
            }
        }

        /**
         * Returns the first entry's position for the tab. When nothing matches, such as the null
         * from an unknown index, it returns defaultIndex.
         */
        private int indexOfTab(Tab tab) {
            int i = 0;
            for (TabEntry candidate : tabs) {
                if (candidate.tab == tab) {
                    return i;
                }
                ++i;
            }
            return defaultIndex;
        }

        /**
         * Returns the existing fragment, or creates it and adds it to the container picked by
         * position 0 to 5. Positions outside that range, and any error while creating or
         * committing, give null.
         */
        private Fragment fragmentForIndex(int position) {
            final TabEntry tabEntry = tabs.get(position);
            if (tabEntry.hasFragment()) {
                return tabEntry.getFragment();
            }
            final int pageContainer;
            switch (position) {
                case 0:
                    pageContainer = R.id.discoveryPageContainer;
                    break;
                case 1:
                    pageContainer = R.id.searchPageContainer;
                    break;
                case 2:
                    pageContainer = R.id.shopPageContainer;
                    break;
                case 3:
                    pageContainer = R.id.addPageContainer;
                    break;
                case 4:
                    pageContainer = R.id.notificationsPageContainer;
                    break;
                case 5:
                    pageContainer = R.id.mePageContainer;
                    break;
                default:
                    return null;
            }
            try {
                BaseTabFragment fragment = tabEntry.createFragment();
                // commitNow attaches the fragment before it is returned and made primary. Allowing
                // state loss lets this happen after state has been saved.
                fragmentManager.beginTransaction().add(pageContainer, fragment, fragmentTag(pageContainer, position)).commitNowAllowingStateLoss();
                return fragment;
            } catch (Throwable ex) {
                Log.w("LauncherActivity", "commitCorrespondingPage exception, containerId: "
                        + pageContainer + ", index: " + position + " + pageData: " + tabEntry.tab + ", class: " + tabEntry.fragmentClass, ex);
                return null;
            }
        }

        /**
         * Tag like "MainViewFlipper:<containerId>:<position>", unique per container and position.
         */
        private static String fragmentTag(int containerId, long itemId) {
            return "MainViewFlipper:" + containerId + ":" + itemId;
        }

        /**
         * Like a pager adapter's primary item: the old fragment gets its menu and visible hint
         * turned off, the new one gets both turned on, and an unchanged fragment is left alone.
         */
        private void setPrimaryPage(Fragment next) {
            if (next != primaryFragment) {
                if (primaryFragment != null) {
                    primaryFragment.setMenuVisibility(false);
                    primaryFragment.setUserVisibleHint(false);
                }
                if (next != null) {
                    next.setMenuVisibility(true);
                    next.setUserVisibleHint(true);
                }
                primaryFragment = next;
            }
        }

        public interface OnPageChangeListener {
            void onPageChanged(int position);
        }
    }

    /**
     * One tab: its bottom-bar constant, the fragment class to create and the callback, plus the
     * fragment once it exists.
     */
    private class TabEntry {
        final Tab tab;
        final Class<?> fragmentClass;
        final TabCallback callback;
        BaseTabFragment fragment;

        TabEntry(BottomBarFragment.Tab tab, Class<?> fragmentClass, TabCallback callback, Bundle savedFragments) {
            // Any class that is not a BaseTabFragment is rejected at once.
            if (!BaseTabFragment.class.isAssignableFrom(fragmentClass)) {
                throw new RuntimeException();
            }
            this.tab = tab;
            this.fragmentClass = fragmentClass;
            this.callback = callback;
            // With saved state, the fragment stored under the class name is restored.
            // IllegalStateException leaves it null so the flipper creates it again.
            if (savedFragments != null) {
                try {
                    this.fragment = (BaseTabFragment) getSupportFragmentManager().getFragment(savedFragments, fragmentClass.getName());
                } catch (IllegalStateException ex) {
                    this.fragment = null;
                }
            }
        }

        BaseTabFragment getFragment() {
            return fragment;
        }

        /**
         * Reuses the cached fragment. Otherwise it creates one through the public no-argument
         * constructor and caches it; failures are logged and give null.
         */
        BaseTabFragment createFragment() {
            BaseTabFragment fragment = this.fragment;
            if (fragment != null) {
                return fragment;
            }
            try {
                this.fragment = (BaseTabFragment) fragmentClass.newInstance();
                fragment = this.fragment;
            } catch (Throwable ex) {
                Log.e("LauncherActivity", "createFragmentInstance", ex);
                fragment = null;
            }
            return fragment;
        }

        boolean hasFragment() {
            return this.fragment != null;
        }
    }

    /**
     * Called by onPageChanged when the tab becomes the shown page.
     */
    private interface TabCallback {
        void onReady();
    }

    /**
     * Given to the bottom bar for the launcher tab. If the launcher fragment exists it refreshes
     * the banner, hides the native ad, reloads the feed and sends the launcher events.
     */
    private class ShowLauncherTask implements Runnable {
        @Override
        public void run() {
            BaseTabFragment tabFragment = currentFragment();
            if (tabFragment instanceof LauncherFragment) {
                LauncherFragment fragment = (LauncherFragment) tabFragment;
                fragment.refreshBanner(true);
                fragment.hideNativeAd();
                fragment.reloadFeed();
                new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER).send();
                fragment.sendShowEvent(false);
            }
        }
    }

    /**
     * Given to the bottom bar with ShowLauncherTask. If the launcher fragment exists it logs the
     * camera event and scrolls the fragment to the top.
     */
    private class CameraTask implements Runnable {
        @Override
        public void run() {
            BaseTabFragment tabFragment = currentFragment();
            if (tabFragment instanceof LauncherFragment) {
                new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_CAMERA).send();
                ((LauncherFragment) tabFragment).scrollToTop(false);
            }
        }
    }

    private BottomBarFragment getBottomBarFragment() {
        return bottomBarFragment;
    }

    /**
     * Finds the bottom bar declared in the layout and routes its selections to tabSelectListener.
     * The shadow is shown only when the bar exists.
     */
    private void bottomBarFragmentSetup() {
        bottomBarFragment = (BottomBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_bottombar_panel);
        if (null != bottomBarFragment) {
            bottomBarFragment.setTabSelectListener(tabSelectListener);
        }
        View shadow = findViewById(R.id.fragment_bottombar_shadow);
        if (null != shadow) {
            shadow.setVisibility((null == bottomBarFragment) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Clears the listener so the bar no longer calls into this destroyed activity.
     */
    private void detachBottomBar() {
        if (null != bottomBarFragment) {
            bottomBarFragment.setTabSelectListener(null);
            bottomBarFragment = null;
        }
    }

    /**
     * Fragment of the flipper's displayed child, or null before the flipper exists, out of range,
     * or when it is not created yet.
     */
    @Override
    public BaseTabFragment getDisplayedFragment() {
        if (mainViewFlipper != null) {
            int currentPage = mainViewFlipper.getDisplayedChild();
            if (currentPage >= 0 && currentPage < tabs.size())
                return tabs.get(currentPage).getFragment();
        }
        return null;
    }

    @Override
    public boolean isTaskRoot() {
        return support.isTaskRoot();
    }

    @Override
    public ClickListenerFactory getClickListenerFactory() {
        return support.getClickListenerFactory();
    }

    /** The screen's default busy session (a busy indicator shown until the session is closed). */
    public BusySession createDefaultSession() {
        return support.createDefaultSession();
    }

    /** True while the launcher is the resumed screen. */
    public boolean isActive() {
        // getLifecycle() here is the support library's lifecycle, so this is true only between
        // onResume and onPause.
        return getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED);
    }

    /**
     * A back press on the ADD tab logs a click event. When the leave ad applies, the dialog is
     * shown and the press is consumed; otherwise the base class handles it.
     */
    @Override
    protected boolean handleBackPress() {
        if (mainViewFlipper != null && mainViewFlipper.getDisplayedChild() == ADD_TAB) {
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BACK, YMKLauncherEvent.Operation.CLICK).send();
        }
        if (shouldShowLeaveAd()) {
            showLeaveAdDialog();
            return true;
        }
        return super.handleBackPress();
    }

    public boolean isLauncherFragmentShown() {
        return getDisplayedFragment() instanceof LauncherFragment;
    }

    /**
     * Queues the local-notification request with job id 1001; any failure is logged and ignored.
     */
    private void updateLocalNotifications() {
        try {
            JobIntentService.enqueueWork(getApplicationContext(), LocalNotificationServices.class, 1001, new Intent("com.cyberlink.beautycircle.service.notification.REQUEST").setClass(getApplicationContext(), LocalNotificationServices.class));
        } catch (Throwable ex) {
            Log.w("LauncherActivity", ex);
        }
    }

    /**
     * Shows the restart message only when RestartService finds one in the intent; OK just closes
     * the dialog.
     */
    private void showRestartMessage() {
        final CharSequence message = RestartService.getRestartMessage(getIntent());
        if (message == null)
            return;
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.app_restarted)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
    }

    /**
     * True only when native ads are enabled for the placement, this is the task root, low memory
     * does not disable the back-key ad, nothing is busy and the shown fragment does not block
     * popups.
     */
    private boolean shouldShowLeaveAd() {
        return AdController.isEnabled(AdParams.getNativeParams().placementId) && isTaskRoot()
                && !LowMemoryRestriction.shouldDisableBackkeyAd()
                && !BcUtils.isBusy() && !isPopupBlocked();
    }

    /**
     * Only fragments that implement PopupBlockingFragment can block popups.
     */
    private boolean isPopupBlocked() {
        if (getDisplayedFragment() instanceof PopupBlockingFragment) {
            return ((PopupBlockingFragment) getDisplayedFragment()).isPopupBlocked();
        }
        return false;
    }

    /**
     * Builds the dialog if none is prepared. On dismiss the old dialog's listener is cleared and a
     * fresh dialog is built, so the next back press has one ready.
     */
    private void showLeaveAdDialog() {
        if (leaveAdDialog == null)
            leaveAdDialog = new LeaveAdDialog(this);
        leaveAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (leaveAdDialog != null) {
                    leaveAdDialog.setOnDismissListener(null);
                }
                // pre-construct next LeaveAdDialog procedure
                leaveAdDialog = new LeaveAdDialog(LauncherActivity.this);
            }
        });

        YMKAdPopupEvent.sendShow(YMKAdPopupEvent.Page.LAUNCHER);
        leaveAdDialog.show();
    }

    /**
     * Runs through AdController's background runner, then waits for the launcher to be ready
     * before building the dialog.
     */
    public void preloadLeaveAd() {
        AdController.runInBackground(new Runnable() {
            @Override
            public void run() {
                preloadLeaveAdInternal();
            }
        });
    }

    private void preloadLeaveAdInternal() {
        Globals.runWhenLauncherReady(new Runnable() {
            @Override
            public void run() {
                DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", " - onPreloadLeaveAd - Runnable.run");

                // Builds a dialog only when the leave ad applies and none exists, so repeated
                // preloads do not replace a prepared one.
                if (shouldShowLeaveAd() && leaveAdDialog == null) {
                    DebugTrace.TraceSection traceSection = DebugTrace.begin("LauncherActivity", " - onPreloadLeaveAd - construct LeaveAdPresentDialog");
                    leaveAdDialog = new LeaveAdDialog(LauncherActivity.this);
                    traceSection.close();
                }

                section.close();
            }
        });
    }

    /**
     * Acts only on intents carrying "BrandId". On tablets it shows a blocking leave-or-download
     * dialog. Elsewhere, if "requiredAppVer" is newer than this build's version, it shows an
     * update dialog. Either dialog stops here with the extras untouched, so the same check runs
     * again on the next resume.
     */
    private void handleBrandIdIntent() {
        final Intent brandIntent = getIntent();
        if (brandIntent == null || !brandIntent.hasExtra("BrandId")) {
            return;
        }
        AlertDialog launchDownloadDialog = null;
        if (PackageUtils.isTabletVersion()) {
            launchDownloadDialog =
                    new AlertDialog.AlertDialogBuilder(this).applyDefaultStyle()
                            .setNegativeButton(R.string.confirm_leave, this::exitAppFromConfirm)
                            .setPositiveButton(R.string.common_download_now, this::openStoreListing)
                            .setMessage(R.string.migration_dialog_message_after_launcher)
                            .setCancelable(false)
                            .show();
        } else if (brandIntent.hasExtra("requiredAppVer")) {
            final VersionUtils.Version requiredVersion = VersionUtils.parseVersion(brandIntent.getStringExtra("requiredAppVer"));

            final VersionUtils.Version versionName = VersionUtils.parseVersion(AppInfoProvider.getVersionName());
            // Versions that fail to parse skip the check. Only a current version the comparator
            // ranks below the required one triggers the dialog.
            if (versionName != VersionUtils.Version.INVALID && requiredVersion != VersionUtils.Version.INVALID && VersionUtils.VERSION_COMPARATOR.compare(versionName, requiredVersion) < 0) {
                launchDownloadDialog =
                        new AlertDialog.AlertDialogBuilder(this).applyDefaultStyle()
                                .setNegativeButton(R.string.confirm_leave, LauncherActivity::ignore)
                                .setPositiveButton(R.string.dialog_update_btn, this::openStoreFromDialog)
                                .setMessage(R.string.Message_Dialog_required_app_ver)
                                .setCancelable(false).show();
            }
        }

        if (launchDownloadDialog != null)
            return;

        // Reads the brand, server and activate flag, removes them from the intent so later resumes
        // do not start again, builds the consultation config from the server type and starts
        // consultation. It does nothing if the activity is no longer alive.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isActivityAlive(LauncherActivity.this)) {


                    final String newBrandId = brandIntent.getStringExtra("BrandId");

                    final String serverName = brandIntent.getStringExtra("Server");
                    boolean newStage_flagFour = false;
                    if (brandIntent.hasExtra("Activate"))
                        newStage_flagFour = brandIntent.getBooleanExtra("Activate", false);

                    brandIntent.removeExtra("BrandId");
                    brandIntent.removeExtra("Server");
                    brandIntent.removeExtra("Activate");

                    final ConsultationModeUnit.Server server = ConsultationModeUnit.Server.fromName(serverName);
                    final ConsultationModeUnit.ConsultationConfig beautyMe = new ConsultationModeUnit.ConsultationConfig.Builder()
                            .setFlagFour(newStage_flagFour)
                            .setEnabled(true)
                            .setFlagTwo(server.isTestServer())
                            .setTestBed(server.isSandbox())
                            .build2();

                    ConsultationModeUnit.startConsultation(LauncherActivity.this, support, newBrandId, beautyMe);
                }
            }
        };
        // If quick launch already has a brand, the change from that brand to the new one is
        // checked first. Success runs the task. A refusal or an error shows the close-app dialog,
        // whose action restarts consultation with the current brand.
        if (QuickLaunchSettings.isEnabled() && !TextUtils.isEmpty(ConsultationModeUnit.getBrandId())) {
            final Runnable optionTask = new Runnable() {
                @Override
                public void run() {
                    if (ActivityUtils.isActivityAlive(LauncherActivity.this)) {
                        new AlertDialog.AlertDialogBuilder(LauncherActivity.this).applyDefaultStyle()
                                .setMessage(R.string.business_error_already_enabled)
                                .setPositiveButton(R.string.dialog_Ok, this::showAlreadyEnabled)
                                .show();
                    }
                }

                private void showAlreadyEnabled(DialogInterface d, int w) {
                    startInitConsultation(ConsultationModeUnit.getBrandId());
                }
            };
            new NetworkRequestFactory.ChangeBrandRequest(ConsultationModeUnit.getBrandId(), brandIntent.getStringExtra("BrandId")).buildRequest()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BrandCheckResponse>() {
                        @Override
                        public void accept(BrandCheckResponse response) throws Exception {
                            if (response.isSuccess()) {
                                task.run();
                            } else {
                                ConsultationModeUnit.showCloseAppDialog(LauncherActivity.this, this::restartConsultation);
                            }
                        }

                        private void restartConsultation(DialogInterface dialog, int which) {
                            startInitConsultation(ConsultationModeUnit.getBrandId());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ConsultationModeUnit.showCloseAppDialog(LauncherActivity.this, this::restartConsultation);
                        }

                        private void restartConsultation(DialogInterface dialog, int which) {
                            startInitConsultation(ConsultationModeUnit.getBrandId());
                        }
                    });
        } else {
            task.run();
        }
    }

    /**
     * No-op button handler used to close the update dialog without further action.
     */
    private static void ignore(DialogInterface dialog, int which) {

    }

    /**
     * Finishes every activity and this one, then kills the process, so choosing leave ends the
     * app.
     */
    private void exitAppFromConfirm(DialogInterface dialogInterface, int which) {
        Globals.finishAllActivity();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Opens the store page through PackageUtils.openStore with a fixed identifier argument.
     */
    private void openStoreListing(DialogInterface dialogInterface, int which) {
        PackageUtils.openStore(this, "xxxxxxxxxxxxxx", "", "");
    }

    private void openStoreFromDialog(DialogInterface dialog, int which) {
        PackageUtils.openStore(this, "xxxxxxxxxxxxxx", "", "");
    }

    /**
     * Hides the bar without waiting for state to be safe to commit, and hides its shadow as well.
     */
    private void hideBottomBar() {
        if (bottomBarFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(bottomBarFragment).commitAllowingStateLoss();
            findViewById(R.id.fragment_bottombar_shadow).setVisibility(View.GONE);
        }
    }

    /**
     * Exposes the support object as this activity's host.
     */
    public ActivityHost getActivityHost() {
        return support;
    }

}
