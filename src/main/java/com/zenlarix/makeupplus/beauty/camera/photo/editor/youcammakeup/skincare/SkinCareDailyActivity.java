/*
 * Drives the skin diary screen, which shows stored skin-score and acne records as two line charts
 * over a chosen period, with score tabs, a record header, product suggestions filtered by brand
 * and a shopping-cart badge. loadScreen resolves the brand center, inflates and binds views, then
 * loadDiaryData reads records on a computation thread, picks the first period and hands the maps
 * to onSkinRecordsLoaded, setAcneRecords and showAcnePeriod on the main thread. Later pushes from
 * SkinCareDaily and AcneDaily arrive through the two OnRecordsUpdatedListener callbacks and go
 * through the same methods. Most methods share mutable fields (period, selectedScore,
 * currentSkinRecord, currentAcneRecord, the raw and chart-filled record maps), so views must be
 * bound before any record callback or brand-center completion runs. Touches on either chart select
 * the same day on the other chart, and score tabs switch both the chart colors and the product
 * list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.UrlUtils;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.cyberlink.beautycircle.controller.clflurry.PromoteRegisterEvent;
import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartHelper;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.ProductDetailShowEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SkinCareFeatureName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SkincarePreviewEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAcneDiagnosticEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSkinDiary;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.AcneDetailDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.GeaTipBubbleDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.SkinCareBrandListingDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.SkinCareDetailDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.AcneDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.BrandCounter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.Product;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.ProductMenuAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareBrand;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ViewabilityTracker;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CountryPickerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.Axis;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.AxisValue;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.Line;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.LineChartData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.PointValue;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.SelectedValue;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.ValueShape;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.Viewport;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.view.LineChartView;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Checker;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import w.ScrollView;
import w.dialogs.AlertDialog;
import w.utility.RecyclerSnapHelper;

/**
 * Single activity that receives record updates for both skin and acne data and scroll changes of
 * its main scroll view; all callbacks touch views, so they are expected on the main thread.
 */
public final class SkinCareDailyActivity
        extends BaseFragmentActivity
        implements AcneDaily.OnRecordsUpdatedListener, SkinCareDaily.OnRecordsUpdatedListener, ScrollView.OnScrollViewListener
{

    /**
     * skinRecords holds the raw records last loaded for the current mode, keyed by date;
     * skinChartRecords is rebuilt from it by loadPeriodRecords for the current period, with null
     * values for days that have no record, and a chart point's x index is its position in that
     * map.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinChartRecords, skinRecords;
    /**
     * Acne counterparts of the two skin maps: acneRecords is the raw map set by setAcneRecords,
     * acneChartRecords the period-filled map rebuilt by loadPeriodRecords.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneChartRecords, acneRecords;
    /**
     * Placeholder maps built in bindViews with one key at epoch 0 and a null value; drawn when a
     * period has no data so each chart still gets one x slot, which formatChartLabel labels with a
     * blank.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinEmptyRecords;
    private TreeMap<Date, AcneDaily.AcneRecord> acneEmptyRecords;
    /**
     * Period currently shown; it also indexes periodTabIds, acnePeriodTabIds and noDataStringIds
     * by ordinal, so tabs and enum order must stay aligned.
     */
    private SkinCareDaily.Period period = SkinCareDaily.Period.TITLE_1D;
    /**
     * selectedScore is the score tab the user chose and may be null until a tab is first selected;
     * chartScore is the score the skin chart was last drawn with, reused by selectPeriod when the
     * acne tab is selected so the skin chart keeps its previous score.
     */
    private SkinCareDaily.Score selectedScore, chartScore;
    private SkinCareDaily.SkinRecord currentSkinRecord;
    private AcneDaily.AcneRecord currentAcneRecord;

    /**
     * Date of a skin record to reselect after a reload; set before requerying when a record is
     * deleted and consumed (then reset to null) at the end of onSkinRecordsLoaded.
     */
    private Date pendingSelectDate;
    private Date today;
    /**
     * oneDayLoaded turns true once a one-day update has arrived, so later one-day tab clicks skip
     * another refresh; showingToday picks which incoming updates are applied; initAcne comes from
     * the launching intent and puts the screen in acne mode; acneWasEnabled snapshots the acne
     * feature at loadScreen for comparison in handleAccountUpdate.
     */
    private boolean oneDayLoaded, showingToday, initAcne, acneWasEnabled;

    /**
     * Skin chart period tabs, indexed in Period ordinal order: position i here is turned into
     * Period.values()[i] by selectPeriod and onPeriodTabSelected.
     */
    private final int[] periodTabIds = {
            R.id.daily_1D,
            R.id.daily_1W,
            R.id.daily_1M,
            R.id.daily_3M
    };

    /**
     * Acne chart period tabs, paired by index with the skin tabs so both rows always show the same
     * period as selected.
     */
    private final int[] acnePeriodTabIds = {
            R.id.daily_1D_acne,
            R.id.daily_1W_acne,
            R.id.daily_1M_acne,
            R.id.daily_3M_acne
    };

    /**
     * Line and text colors indexed by Score ordinal; the sixth entry belongs to ACNE, which
     * onScoreTabSelected identifies by index 5.
     */
    private final int[] scoreColors = {
            R.color.skin_care_main_style_color,
            R.color.skin_care_color_generic_red,
            R.color.skin_care_color_generic_green,
            R.color.skin_care_color_generic_purple,
            R.color.skin_care_color_generic_yellow,
            R.color.skin_care_acne_main_color,
    };

    /**
     * Fill colors for the area under the skin line, indexed by Score ordinal like scoreColors.
     */
    private final int[] scoreLightColors = {
            R.color.skin_care_light_blue,
            R.color.skin_care_color_light_red,
            R.color.skin_care_color_light_green,
            R.color.skin_care_color_light_purple,
            R.color.skin_care_color_light_yellow,
            R.color.skin_care_acne_light_color,
    };

    /**
     * No-data messages indexed by Period ordinal, read by selectPeriod for both charts.
     */
    private final int[] noDataStringIds = {
            R.string.skin_care_no_data_for_this_period_D1,
            R.string.skin_care_no_data_for_this_period_D7,
            R.string.skin_care_no_data_for_this_period_D30,
            R.string.skin_care_no_data_for_this_period_D90,
            R.string.skin_care_no_data_for_this_period_D180
    };

    /**
     * One holder per score tab, indexed by Score ordinal and filled in bindViews from
     * SkinCareDaily.SCORE_VIEW_IDS; the last one is the acne tab.
     */
    private final ScoreHolder[] scoreHolders = new ScoreHolder[6];
    private final TextView[] skinPeriodTabs = new TextView[4];
    private final TextView[] acnePeriodTabs = new TextView[4];
    /**
     * Margin kept above the acne panel when the scroll view auto-scrolls to it in acne mode.
     */
    private final int scrollOffset = DimensionUtils.getDimensionPixelSize(R.dimen.t25dp);

    private ScrollView scrollView;
    private View leftFace, frontFace, rightFace;
    private TextView recordDate, recordSkinAge;
    private ImageView avatar;
    private LineChartView skinChart, acneChart;
    private TextView noDataText, noDataTextAcne;
    private TextView cartCount;
    private LineChartData skinChartData, acneChartData;

    private ShoppingCartWidget cartWidget;
    private ShoppingCartHelper.CartInfo cartInfo;
    private View skinLineChart, cartContainer, scorePanel;
    private View productPanel, acnePanel;

    /**
     * scrollPending asks the scroll view's next layout pass to scroll to the product or acne area;
     * skipScrollOnce, set by a skin period tab click, drops that scroll once so changing period
     * does not jump the page.
     */
    private boolean productsHidden, scrollPending, skipScrollOnce;
    private View acneRedDot, skinRedDot;
    private View detectAcneButton, analyzeSkinButton;
    private View brandBorder, bottomLeftContainer;
    private TextView detectAcneText, analyzeSkinText, bottomBarSample;
    private View gradeTip;
    /**
     * Bouncing hint button shown while the user scrolls down; scrollAnimator drives its vertical
     * bounce and is cancelled when it hides.
     */
    private View scrollButton;
    private ObjectAnimator scrollAnimator;

    // Randomizes the skin chart values and re-posts itself every 300 ms.
    private final Handler chartHandler = new Handler()
    {
        // Each handled message overwrites every point of the skin line with a random y in the
        // range 0 to 80 and queues the next message 300 ms later, so the chart keeps moving until
        // the messages are removed from this handler; real scores return only when drawSkinChart
        // or updateChartColors rewrites the points.
        @Override
        public void handleMessage(final Message msg)
        {
            // jiggle
            animateChartJitter();
            skinChart.startDataAnimation();
            SkinCareDailyActivity.this.chartHandler.sendMessageDelayed(SkinCareDailyActivity.this.chartHandler.obtainMessage(), 300);
        }
    };

    private ClickListenerFactory clickListenerFactory = new ClickListenerFactory();
    private SkinCareDetailDialog detailDialog;
    private AcneDetailDialog acneDetailDialog;
    /**
     * Set to true by checkSkinUpdate when the newest stored skin record differs from the one being
     * viewed; reported in the diary exit event and, once set, stops further checks from the skin
     * chart.
     */
    private boolean skinUpdatePending;

    /**
     * Cleared in the background step of loadDiaryData when no skin record exists over the
     * three-month fill; the result consumer then hides the whole skin chart block.
     */
    private boolean hasSkinHistory = true;

    // shopping cart
    private AtomicBoolean cartPending = new AtomicBoolean(false);
    /**
     * Checkout URL whose cookies loadCartCount sends with the cart query; read once and then set
     * back to null.
     */
    private String pendingCartUrl;
    /**
     * Last cart id known to this screen, updated from cart query and add-product responses.
     */
    private Long cartId;

    // beauty recommend
    private final Map<String, String> pendingCookies = new TreeMap<>();
    /**
     * Brand whose products are listed; while it is nullBrand, getDisplayedProducts returns null
     * for skin scores and updateBrands tries to pick a default brand.
     */
    private SkinCareBrand currentBrand = SkinCareBrand.nullBrand;
    private final Random random = new Random();
    /**
     * Brands that brandCenter filters for the shown skin record; rebuilt by updateBrands for every
     * record shown.
     */
    private List<SkinCareBrand> brands = Collections.emptyList();
    private ProductMenuAdapter productMenuAdapter;
    private final RecyclerSnapHelper recyclerSnapHelper = new RecyclerSnapHelper();
    private RecyclerView productGrid;
    private RecyclerView.OnScrollListener productScrollListener;
    private View brandIndicator, backMenu;
    private ImageView brandIcon;
    private SkinCareBrandCenter brandCenter;
    /**
     * Ids already reported in tracking events, so each is sent once: routineShownIds is cleared in
     * onPause, the other two lists in clearTrackingSets.
     */
    private final List<String> routineShownIds = new ArrayList<>();
    private final List<String> productShownIds = new ArrayList<>();
    private final List<String> brandIconShownIds = new ArrayList<>();
    /**
     * Per-brand show and click counters; replaced by the listing dialog's maps when it is
     * dismissed, then sent and cleared in onPause.
     */
    private Map<String, BrandCounter> brandListShown = new HashMap<>();
    private Map<String, BrandCounter> brandListClicked = new HashMap<>();
    private ViewabilityTracker productViewTracker;
    private SkinCareBrandListingDialog brandListingDialog;
    /**
     * Products for the current acne record, filled asynchronously by loadAcneProducts; an empty
     * list keeps the product panel hidden in acne mode.
     */
    private List<Product> acneProducts = Collections.emptyList();

    /**
     * Maps each face thumbnail to the view type passed to AcneDetailDialog: 0 for the left face, 1
     * for the front and 2 for the right.
     */
    private final View.OnClickListener faceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view == leftFace) {
                openAcneDetail(0);
            } else if (view == frontFace) {
                openAcneDetail(1);
            } else if (view == rightFace) {
                openAcneDetail(2);
            }
        }
    };

    /**
     * Clicks on the tab already selected are ignored; a new skin period sets skipScrollOnce so the
     * reload it starts does not auto-scroll the page.
     */
    private final View.OnClickListener skinPeriodClickListener = new View.OnClickListener()
    {
        @Override
        @SuppressLint("CheckResult")
        public void onClick(View view)
        {
            if (view.isSelected()) {
                return;
            }
            skipScrollOnce = true;
            onPeriodTabSelected(view);
        }
    };

    /**
     * Same as the skin tab listener but without skipScrollOnce, so a pending scroll still runs
     * after an acne period change.
     */
    private final View.OnClickListener acnePeriodClickListener = new View.OnClickListener()
    {
        @Override
        @SuppressLint("CheckResult")
        public void onClick(View view)
        {
            if (view.isSelected()) {
                return;
            }
            onPeriodTabSelected(view);
        }
    };

    /**
     * Only a non-null user info reloads the screen, and only after NetworkManager.init finishes; a
     * null user info is ignored here.
     */
    private final AccountManager.UserInfoListener accountListener = new AccountManager.UserInfoListener()
    {
        @Override
        public void onUserInfoChanged(UserInfo userInfo)
        {
            if (userInfo != null) {
                NetworkManager.init().done(new PromisedTask.Callback<NetworkManager>()
                {
                    @Override
                    protected void onDone(NetworkManager result)
                    {
                        handleAccountUpdate();
                    }
                });
            }
        }
    };

    private NetworkChangeReceiver networkReceiver;

    /**
     * Ignores the selected tab; otherwise requests a scroll after the next layout, switches the
     * score through onScoreTabSelected, and reports the new score as a session source id.
     */
    private final View.OnClickListener scoreClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view.isSelected()) {
                return;
            }
            scrollPending = true;
            onScoreTabSelected(view);

            String scoreString;
            // selectedScore has already been updated by onScoreTabSelected when it matched a
            // holder; any score not listed, or one left unchanged, is reported as "all".
            switch (selectedScore) {
                case ALL:
                    scoreString = "all";
                    break;
                case SPOT:
                    scoreString = "spot";
                    break;
                case WRINKLE:
                    scoreString = "wrinkle";
                    break;
                case TEXTURE:
                    scoreString = "texture";
                    break;
                case DARK_CIRCLE:
                    scoreString = "dark_circle";
                    break;
                case ACNE:
                    scoreString = "acne";
                    break;
                default:
                    scoreString = "all";
                    break;
            }

            YMKSkinDiary.setSessionSourceId(scoreString)
                    .send();
        }
    };

    /**
     * Opens the brand list dialog; it does nothing when one or no brand exists or in acne mode,
     * and first collapses an expanded product menu so the dialog opens over the collapsed strip.
     */
    private final View.OnClickListener brandIconClickListener = clickListenerFactory
            .wrap(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (brands.size() <= 1 || selectedScore == SkinCareDaily.Score.ACNE) {
                        return;
                    }

                    final boolean isBackMenuShowing = productMenuAdapter != null && productMenuAdapter.isExpanded();
                    if (isBackMenuShowing) {
                        hideBrandMenu();
                    }

                    YMKSkinDiary.setSessionSourceId("product_filter").send();

                    getIntent().getStringExtra("BRAND_CENTER_KEY");
                    brandListingDialog = new SkinCareBrandListingDialog(
                            SkinCareDailyActivity.this,
                            brands,
                            currentBrand,
                            brandCenter,
                            selectedScore,
                            currentSkinRecord,
                            getBrandsMenuTop(view),
                            brandListShown,
                            brandListClicked,
                            new SkinCareBrandListingDialog.OnBrandSelectedListener()
                            {
                                @Override
                                public void onBrandSelected(final SkinCareBrand brand, boolean fromSample)
                                {
                                    if (fromSample) {
                                        selectBrand(brand);
                                    } else {
                                        setCurrentBrand(brand);
                                        applyProductList(getDisplayedProducts());
                                    }
                                }
                            });
                    brandListingDialog.show();
                    brandListingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        // After dismissal the product list is rebuilt, the dialog's per-brand
                        // counters replace this screen's maps for sending in onPause, and visible
                        // products are tracked now that trackProductShow no longer sees the dialog
                        // as showing.
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            applyProductList(getDisplayedProducts());
                            brandListShown = brandListingDialog.getProductsByBrand();
                            brandListClicked = brandListingDialog.getSelectedProductsByBrand();
                            trackProductShow();
                        }
                    });
                }

                // Window y of the brand icon, used by the dialog to place its menu next to the
                // icon.
                private int getBrandsMenuTop(View sourceView)
                {
                    final int[] loc = new int[2];
                    sourceView.getLocationInWindow(loc);
                    return loc[1];
                }
            });

    private final View.OnClickListener backClickListener = clickListenerFactory
            .wrap(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    handleBackPressed();
                }
            }
            );

    private final View.OnClickListener homeClickListener = clickListenerFactory
            .wrap(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    IntentHelper.startHome(SkinCareDailyActivity.this);
                    finish();
                    YMKSkinDiary.setSessionSourceId("home")
                            .send();
                }
            }
            );

    /**
     * Opens the detail dialog for the shown skin record; a null record or URL does nothing, and an
     * empty URL means the photo was deleted, so a toast is shown instead.
     */
    private View.OnClickListener avatarClickListener = clickListenerFactory
            .wrap(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (currentSkinRecord == null ||
                            currentSkinRecord.originalUrl == null) {
                        return;
                    } else if (currentSkinRecord.originalUrl.toString().isEmpty()) {
                        ToastUtils.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
                        return;
                    }

                    YMKSkinDiary.setSessionSourceId("click_photo")
                            .send();

                    // The exit event is sent here because onPause skips it while the detail dialog
                    // is showing.
                    sendDiaryExitEvent();

                    // launch detail
                    detailDialog = new SkinCareDetailDialog(SkinCareDailyActivity.this, currentSkinRecord, SkinCareDailyActivity.this, selectedScore);
                    detailDialog.show();
                    detailDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {

                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // When the record was deleted in the dialog, its date is kept so the
                            // reload can reselect that slot, then the current period is queried
                            // again.
                            if (detailDialog.isRecordDeleted()) {
                                pendingSelectDate = currentSkinRecord.date;
                                SkinCareDaily.queryRecords(period)
                                        .subscribe(new io.reactivex.functions.Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>()
                                        {
                                            @Override
                                            public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> result) throws Exception
                                            {
                                                onRecordsReloaded(result);
                                            }

                                            private void onRecordsReloaded(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords) throws Exception {
                                                // Looked up by exact date key; a record still
                                                // present and flagged as deleted is drawn at once,
                                                // otherwise the other short period is refreshed with
                                                // true and the current period with false so listener
                                                // updates redraw the screen.
                                                SkinCareDaily.SkinRecord pendingSkinRecord = skinRecords.get(pendingSelectDate);

                                                if (pendingSkinRecord != null &&
                                                        pendingSkinRecord.isDeleted) {
                                                    onSkinRecordsLoaded(period, skinRecords);
                                                } else {
                                                    switch (period) {
                                                        case TITLE_1D:
                                                            SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, true);
                                                            break;
                                                        default:
                                                            SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, true);
                                                            break;
                                                    }
                                                    SkinCareDaily.refresh(period, false);
                                                }

                                                clearTrackingSets();
                                            }
                                        });
                            }
                            // Cleared so onPause and onResume treat the diary itself as the
                            // visible page again.
                            detailDialog = null;

                            // The diary is visible again, so a "show" event is sent with whether
                            // the acne tab is on screen and whether the screen was opened in acne
                            // mode.
                            YMKSkinDiary
                                    .setSessionSourceId("show")
                                    .acneVisible(scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                                    .fromAcne(initAcne)
                                    .send();
                        }
                    });
                }
            }
            );

    /**
     * Attached only in debug mode by bindAvatar; asks SkinCareDaily to reprocess the shown record.
     */
    private View.OnLongClickListener avatarLongClickListener = clickListenerFactory
            .wrapLongClick(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    ToastUtils.showText("Processing...");
                    SkinCareDaily.reprocess(currentSkinRecord);
                    return true;
                }
            }
            );

    private final ProductMenuAdapter.OnItemClickListener productMenuClickListener = new ProductMenuAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(int position)
        {
            onProductMenuItemClick(position);
        }
    };

    private final ProductMenuAdapter.OnMoreInfoClickListener productMenuSelectListener = new ProductMenuAdapter.OnMoreInfoClickListener()
    {
        @Override
        public void onMoreInfoClick(int position)
        {
            // Selection is set first so getSelectedItem returns the item whose more-info button
            // was pressed.
            productMenuAdapter.setSelection(position);
            openProductDetail(((ProductMenuAdapter.ProductItem) productMenuAdapter.getSelectedItem()).getProduct());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // null is passed instead of savedInstanceState, so no saved view or fragment state is
        // restored and loadScreen rebuilds everything.
        super.onCreate(null);
        Log.d("SkinCareDailyActivity", "Create");
        this.initAcne = this.getIntent().getBooleanExtra("DIARY_INIT_ACNE", false);
        // Registered once per activity instance and removed in onDestroy.
        AccountManager.addListener(this.accountListener);

        this.loadScreen();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        // A new intent rebuilds the whole screen; loadScreen sets the content view again and
        // re-binds every view field.
        this.initAcne = intent.getBooleanExtra("DIARY_INIT_ACNE", false);
        this.loadScreen();
    }

    /**
     * Rebuilds the screen in a fixed order: the brand center is resolved, views are bound before
     * anything that can call back into them is subscribed, then records and cart load, and syncs
     * start. It runs from onCreate, onNewIntent and handleAccountUpdate, so each step must
     * tolerate running again.
     */
    private void loadScreen()
    {
        // A brand center passed by key is reused. Otherwise a new one is created. Either is observed
        // under this activity's disposables once the views are bound.
        final String brandCenterId = this.getIntent().getStringExtra("BRAND_CENTER_KEY");
        if (!TextUtils.isEmpty(brandCenterId)) {
            final Optional<SkinCareBrandCenter> ass = SkinCareBrandCenter.find(brandCenterId);
            this.brandCenter = ass.isPresent() ? ass.get() : null;
        }
        if (this.brandCenter == null) {
            this.brandCenter = new SkinCareBrandCenter();
        }

        // If acne is enabled and its animation folder is missing, the download is started and tied
        // to this activity's disposables.
        File acneFile = new File(DownloadFolderHelper.getAcneAnimationFolder());
        if (AcneDaily.isEnabled() && !acneFile.exists())
            addDisposable(LauncherFragment.loadAcneDownload());

        // Kept to detect in handleAccountUpdate that a new account lost acne access while the
        // screen is open.
        this.acneWasEnabled = AcneDaily.isEnabled();
        this.setContentView(R.layout.activity_skin_care_acne_daily);
        this.bindViews();
        // Observed once the views are bound: a center that has loaded already completes at once.
        // The shown record's brands are read again when the center has loaded them all.
        this.addDisposable(this.brandCenter.observe().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_LOGGER, this::onBrandsLoaded));
        this.loadDiaryData();
        this.refreshCartIfReady();

        SkinCareDaily.sync();
        AcneDaily.sync();

        // Check network connection
        if (!ConnectionUtils.isConnected(Globals.getInstance()) && SkinCareDaily.isSyncPending()) {
            ToastUtils.showTextRes(R.string.skin_care_no_network_connection);
        }

        // Network change receiver
        if (this.networkReceiver != null) {
            Globals.getInstance().unregisterReceiver(this.networkReceiver);
        }
        this.networkReceiver = new NetworkChangeReceiver(this.getApplicationContext());
        Globals.getInstance().registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }


    /**
     * Scrolling up (y decreasing) while the hint is visible, or reaching the very top, hides it;
     * scrolling down while it is hidden asks showScrollButton, which applies its own guards.
     */
    @Override
    public void onScrollChanged(final ScrollView scrollView, int x, int y, int oldx, int oldy)
    {
        //Show or hide scroll button
        if ((scrollButton.getVisibility() == View.VISIBLE && y - oldy < 0) || y == 0) {
            hideScrollButton();
        } else if (scrollButton.getVisibility() != View.VISIBLE && y - oldy > 0) {
            showScrollButton();
        }
    }


    /**
     * Picks the initial score and period and loads the first records. The disk work runs on a
     * computation thread and the drawing on the main thread, and the update listeners are added
     * only after the first draw.
     */
    @SuppressLint("CheckResult")
    private void loadDiaryData()
    {
        // A SELECTED_SCORE extra is a Score ordinal and wins over acne mode; with neither,
        // selectedScore keeps its previous value, which is null on first launch.
        final int selectedScoreOrdinal = this.getIntent().getIntExtra("SELECTED_SCORE", -1);

        if (selectedScoreOrdinal != -1) { //initial selectedScore via tab index
            this.selectedScore = SkinCareDaily.Score.values()[selectedScoreOrdinal];
        } else if (this.initAcne) {
            this.selectedScore = SkinCareDaily.Score.ACNE;
        }

        SkinCareDaily.prepare();
        AcneDaily.prepare();

        Single.just(this.getIntent())
                .map(new Function<Intent, SkinDiaryResult>()
                {
                    @Override
                    public SkinDiaryResult apply(Intent intent) throws Exception
                    {
                        // The period starts as one week; it changes only when the filled
                        // three-month map has an entry, whose first (earliest key) value decides
                        // the period.
                        boolean queryWholeLog = intent.getBooleanExtra("QUERY_WHOLE_LOG", false);
                        SkinCareDaily.Period period = SkinCareDaily.Period.TITLE_1W;
                        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                        TreeMap<Date, SkinCareDaily.SkinRecord> filledSkinRecords = SkinCareDaily.fillPeriod(new Date(), skinRecords, SkinCareDaily.Period.TITLE_3M, false);

                        TreeMap<Date, AcneDaily.AcneRecord> acneRecords = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                        TreeMap<Date, AcneDaily.AcneRecord> filledAcneRecords = AcneDaily.fillPeriod(new Date(), acneRecords, SkinCareDaily.Period.TITLE_3M, false);

                        // Written on the computation thread and read by the main-thread consumer
                        // below after the value is delivered.
                        if (filledSkinRecords == null || filledSkinRecords.isEmpty()) {
                            hasSkinHistory = false;
                        }

                        // In acne mode the acne history decides the period; otherwise the skin
                        // history does, and the other record type simply follows the chosen
                        // period.
                        if (initAcne) {
                            if (filledAcneRecords != null && !filledAcneRecords.isEmpty()) {
                                AcneDaily.AcneRecord ar = filledAcneRecords.firstEntry().getValue();
                                // A null or non-today entry maps to the period returned by
                                // getPeriodOf; an entry from today switches to the one-day view,
                                // reloads the one-day records, marks showingToday and asks for the
                                // whole log to be refreshed later.
                                if (ar == null || !DateUtils.isSameDay(ar.date, new Date())) {
                                    period = AcneDaily.getPeriodOf(ar);
                                } else { //show today acne record
                                    acneRecords = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D);

                                    period = SkinCareDaily.Period.TITLE_1D;
                                    showingToday = true;
                                    queryWholeLog = true;
                                }
                            }
                        } else {
                            if (filledSkinRecords != null && !filledSkinRecords.isEmpty()) {
                                SkinCareDaily.SkinRecord sr = filledSkinRecords.firstEntry().getValue();

                                if (sr == null || !DateUtils.isSameDay(sr.date, new Date())) {
                                    period = SkinCareDaily.getPeriodOf(sr);
                                } else { //show today skin record
                                    skinRecords = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D);

                                    period = SkinCareDaily.Period.TITLE_1D;
                                    showingToday = true;
                                    queryWholeLog = true;
                                }
                            }
                        }

                        return new SkinDiaryResult(skinRecords, acneRecords, period, queryWholeLog);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<SkinDiaryResult>()
                {
                    @Override
                    public void accept(SkinDiaryResult skinDiaryResult) throws Exception
                    {
                        // Without any skin history the skin chart block is hidden, leaving the
                        // score panel and acne panel.
                        if (!hasSkinHistory) {
                            skinLineChart.setVisibility(View.GONE);
                        }

                        // Skin first, then acne: onSkinRecordsLoaded selects tabs in normal mode,
                        // setAcneRecords selects them in acne mode, and showAcnePeriod then draws
                        // the acne chart for the chosen period.
                        onSkinRecordsLoaded(skinDiaryResult.period, skinDiaryResult.skinRecords);
                        setAcneRecords(skinDiaryResult.acneRecords, skinDiaryResult.period);
                        showAcnePeriod(skinDiaryResult.period, true);

                        // Added after the first draw so pushed updates always land on a screen
                        // that already has records and tabs set up.
                        SkinCareDaily.addListener(SkinCareDailyActivity.this);
                        AcneDaily.addListener(SkinCareDailyActivity.this);

                        // Logged out: the newest skin record's avatar URL is stored on the intent
                        // under AvatarThumbnail. Logged in: one-day data is refreshed, and
                        // one-week data too when the whole log was requested.
                        if (AccountManager.getUserInfo() == null) {
                            if (hasSkinData()) {
                                SkinCareDaily.SkinRecord record = skinRecords.lastEntry().getValue();
                                getIntent().putExtra("AvatarThumbnail", record.avatarUrl.toString());
                            }
                        } else {
                            if (skinDiaryResult.queryWholeLog) {
                                SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
                                AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
                            }

                            SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                            AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                        }
                    }
                });
    }

    /**
     * Looks up and wires every view the screen uses, creates the score holders and placeholder
     * maps, and captures today's date; it must run before any record is drawn.
     */
    private void bindViews()
    {
        this.scrollView = (ScrollView) findViewById(R.id.skinDetailListView);
        this.scrollView.setOnScrollViewListener(this);

        this.scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // A pending scroll waits until a layout pass in which the product panel is not
                // GONE; the flag is cleared first so one request scrolls at most once.
                if (scrollPending && productPanel.getVisibility() != View.GONE) {
                    scrollPending = false;
                    // Scroll only when productPanel visible
                    if (skipScrollOnce) {
                        skipScrollOnce = false;
                        return;
                    }

                    // In acne mode the page scrolls so the acne panel sits just below the skin
                    // chart, leaving scrollOffset of margin, and the hint button shows; for other
                    // scores it scrolls toward the bottom, where the product panel is.
                    switch (selectedScore) {
                        case ACNE:
                            scrollView.smoothScrollTo(0, skinLineChart.getBottom() - scrollOffset);
                            showScrollButton();
                            break;
                        default:
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                            break;
                    }
                }
            }
        });

        final View ageHeader = this.findViewById(R.id.ageHeader);
        this.skinLineChart = this.findViewById(R.id.skinLineChart);
        this.scorePanel = this.findViewById(R.id.scorePanel);
        this.productPanel = this.findViewById(R.id.productPanel);
        this.productGrid = (RecyclerView) this.findViewById(R.id.productGridView);
        this.productViewTracker = new ViewabilityTracker(this.productGrid);
        this.acnePanel = this.findViewById(R.id.acnePanel);
        // The acne panel, acne tab, grade tip and detect button are only shown when acne is
        // enabled.
        this.acnePanel.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);
        this.leftFace = this.findViewById(R.id.leftFace);
        this.frontFace = this.findViewById(R.id.frontFace);
        this.rightFace = this.findViewById(R.id.rightFace);
        this.leftFace.setOnClickListener(faceClickListener);
        this.frontFace.setOnClickListener(faceClickListener);
        this.rightFace.setOnClickListener(faceClickListener);

        View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }

        View backHome = findViewById(R.id.back_home);
        if (backHome != null) {
            backHome.setOnClickListener(homeClickListener);
        }

        this.cartContainer = this.findViewById(R.id.cartContainer);
        this.cartCount = (TextView) this.findViewById(R.id.cartCount);

        this.recordDate = (TextView) ageHeader.findViewById(R.id.record_date);
        this.recordSkinAge = (TextView) ageHeader.findViewById(R.id.record_skin_age);
        this.avatar = (ImageView) ageHeader.findViewById(R.id.post_avatar);

        // Every holder gets the same wrapped click listener; the last holder is the acne tab and
        // is hidden when acne is disabled.
        for (int i = 0; i < this.scoreHolders.length; i++) {
            this.scoreHolders[i] = new ScoreHolder(this.scorePanel.findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]), i);
            this.scoreHolders[i].getView().setOnClickListener(clickListenerFactory.wrap(scoreClickListener));

            if (!AcneDaily.isEnabled() && i == scoreHolders.length - 1) {
                this.scoreHolders[i].getView().setVisibility(View.GONE);
            }
        }

        // Both tab rows share the index i, which is how selectPeriod keeps them in step.
        for (int i = 0; i < this.skinPeriodTabs.length; i++) {
            this.skinPeriodTabs[i] = (TextView) this.skinLineChart.findViewById(this.periodTabIds[i]);
            this.skinPeriodTabs[i].setOnClickListener(clickListenerFactory.wrap(skinPeriodClickListener));
            this.skinPeriodTabs[i].setEnabled(true); // period tabs are always enabled
            this.acnePeriodTabs[i] = (TextView) this.acnePanel.findViewById(this.acnePeriodTabIds[i]);
            this.acnePeriodTabs[i].setOnClickListener(clickListenerFactory.wrap(acnePeriodClickListener));
            this.acnePeriodTabs[i].setEnabled(true); // period tabs are always enabled
        }

        this.noDataText = (TextView) this.skinLineChart.findViewById(R.id.no_data_text);
        this.noDataTextAcne = (TextView) this.acnePanel.findViewById(R.id.no_data_text_acne);

        this.skinChart = (LineChartView) this.skinLineChart.findViewById(R.id.line_chart_view);
        this.skinChart.setOnValueTouchListener(new SkinChartTouchListener());
        // Automatic viewport calculation is off because setChartViewport sets fixed viewports
        // after each draw.
        this.skinChart.setViewportCalculationEnabled(false);

        this.acneChart = (LineChartView) this.acnePanel.findViewById(R.id.acne_line_chart_view);
        this.acneChart.setOnValueTouchListener(new AcneChartTouchListener());
        this.acneChart.setViewportCalculationEnabled(false);

        // Captured once when views are bound; loadPeriodRecords fills each period up to this date.
        this.today = new Date(System.currentTimeMillis());
        // Single null slot at epoch 0, drawn by showScorePeriod and showAcnePeriod when a period
        // has no data.
        skinEmptyRecords = new TreeMap<>();
        skinEmptyRecords.put(new Date(0), null);
        acneEmptyRecords = new TreeMap<>();
        acneEmptyRecords.put(new Date(0), null);


        //beauty recommend
        this.brandIcon = (ImageView) this.productPanel.findViewById(R.id.brandIcon);
        // launch brand list
        this.brandIcon.setOnClickListener(this.brandIconClickListener);

        this.brandIndicator = this.productPanel.findViewById(R.id.brandIndicator);
        this.brandBorder = this.productPanel.findViewById(R.id.brandBorder);
        this.backMenu = this.productPanel.findViewById(R.id.backMenu);
        this.backMenu.setOnClickListener(this.clickListenerFactory.wrap(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hideBrandMenu();
            }
        }));
        this.bottomLeftContainer = this.productPanel.findViewById(R.id.bottomLeftContainer);

        acneRedDot = findViewById(R.id.acneRedDot);
        skinRedDot = findViewById(R.id.skinRedDot);

        // Opens the acne camera and marks both acne events as started from the diary's button; the
        // new activity gets BACK_TARGET_FINISH set to true.
        detectAcneButton = findViewById(R.id.detectAcneBtn);
        detectAcneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YMKSkinDiary
                        .setSessionSourceId("detect_acne")
                        .send();

                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_BUTTON, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_BUTTON, null);

                Intent intent = new Intent(SkinCareDailyActivity.this, AcneCamActivity.class);
                intent.putExtra(DimensionUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });

        if (AcneDaily.isEnabled()) {
            detectAcneButton.setVisibility(View.VISIBLE);
        }

        analyzeSkinButton = findViewById(R.id.analyzeSkinBtn);
        // Opens the skin analysis camera with the same back-target flag.
        analyzeSkinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YMKSkinDiary
                        .setSessionSourceId("analyze_skin")
                        .send();

                Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                intent.putExtra(DimensionUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });

        this.detectAcneText = (TextView) findViewById(R.id.detectAcneText);
        this.analyzeSkinText = (TextView) findViewById(R.id.analyzeSkinText);
        this.bottomBarSample = (TextView) findViewById(R.id.bottomBarTextSample);

        // The hidden sample label gets the detect label, and on the first layout pass in which the
        // detect button is visible, its text size in pixels is copied to both button labels and
        // the listener removes itself, so the copy happens once.
        SkinCareCtrl.applyDetectLabel(this.bottomBarSample);
        this.bottomBarSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                if (SkinCareDailyActivity.this.detectAcneButton.getVisibility() == View.VISIBLE) {
                    SkinCareDailyActivity.this.bottomBarSample.removeOnLayoutChangeListener(this);

                    float size = SkinCareDailyActivity.this.bottomBarSample.getTextSize();
                    SkinCareDailyActivity.this.detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    SkinCareDailyActivity.this.analyzeSkinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });

        this.gradeTip = findViewById(R.id.gradeTip);
        // The tip bubble is anchored at the horizontal center and top edge of the tip view, in
        // window coordinates.
        this.gradeTip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int[] loc = new int[2];
                gradeTip.getLocationInWindow(loc);
                final GeaTipBubbleDialog geaTipBubbleDialog = new GeaTipBubbleDialog(SkinCareDailyActivity.this, loc[0] + gradeTip.getWidth() / 2, loc[1]);
                geaTipBubbleDialog.show();
            }
        });

        this.gradeTip.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);

        //ScrollButton
        scrollButton = findViewById(R.id.scrollBtn);
    }

    /**
     * Returns early while the bounce is already running, when no user is logged in, or when acne
     * is disabled. Otherwise a new animator bounces the button down by t5dp and back without end,
     * starting after 800 ms.
     */
    private void showScrollButton()
    {
        if (this.scrollAnimator != null && this.scrollAnimator.isStarted() ||
                AccountManager.getUserInfo() == null || !AcneDaily.isEnabled()) {
            return;
        }
        this.scrollAnimator = ObjectAnimator.ofFloat(scrollButton,
                "translationY", 0, DimensionUtils.getDimensionPixelSize(R.dimen.t5dp));
        this.scrollAnimator.setInterpolator(new AccelerateInterpolator());
        this.scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.scrollAnimator.setRepeatMode(ValueAnimator.REVERSE);
        this.scrollAnimator.setStartDelay(800);
        scrollButton.setVisibility(View.VISIBLE);
        this.scrollAnimator.start();
    }

    /**
     * INVISIBLE rather than GONE keeps the layout unchanged, which avoids another layout pass of
     * the scroll view and a stray pending scroll.
     */
    private void hideScrollButton()
    {
        scrollButton.setVisibility(View.INVISIBLE);
        if (this.scrollAnimator != null && this.scrollAnimator.isStarted()) {
            this.scrollAnimator.cancel();
        }
    }


    /**
     * Needs all three face result images; if any is empty the photo counts as deleted and only a
     * toast is shown.
     */
    @SuppressLint("CheckResult")
    private void openAcneDetail(int viewType)
    {
        if (currentAcneRecord == null) return;

        if (TextUtils.isEmpty(currentAcneRecord.leftFaceResultImg) ||
                TextUtils.isEmpty(currentAcneRecord.frontFaceResultImg) ||
                TextUtils.isEmpty(currentAcneRecord.rightFaceResultImg)) {
            ToastUtils.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
            return;
        }

        acneDetailDialog = new AcneDetailDialog(this, this, currentAcneRecord, viewType);
        acneDetailDialog.show();
        // The dismissal is handled by onAcneDetailDismissed, which reads the dialog's result
        // before the field is cleared.
        acneDetailDialog.setOnDismissListener(di -> onAcneDetailDismissed(di));
    }

    private void onAcneDetailDismissed(DialogInterface dialog)
    {
        // Only a changed record triggers a reload: the dialog's copy replaces currentAcneRecord
        // and the current period is queried again.
        if (acneDetailDialog.isDataChanged()) {
            Date previousDate = currentAcneRecord.date;

            currentAcneRecord = acneDetailDialog.getRecord();
            AcneDaily.queryRecords(period).subscribe(map -> {
                onAcneReloaded(map);
            });
        }
        acneDetailDialog = null;
    }

    private void onAcneReloaded(TreeMap map) throws Exception
    {
        // A deleted record is shown again through selectAcneRecord, which blanks its thumbnails;
        // otherwise the other short period is refreshed with true and the current period with
        // false, and listener updates redraw the chart.
        if (currentAcneRecord.isDeleted) {
            selectAcneRecord(currentAcneRecord, true);
        } else {
            switch (period) {
                case TITLE_1D:
                    AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, true);
                    break;
                default:
                    AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, true);
                    break;
            }
            AcneDaily.refresh(period, false);
        }
    }

    /**
     * Handles a period tab from either row. Any tab other than one-day leaves the today view:
     * coming from one-day, both record types are queried for the new period because the held maps
     * only cover one day; otherwise selectPeriod redraws from the records already held. The
     * one-day tab queries skin and acne separately and refreshes them unless a one-day update has
     * already arrived.
     */
    private void onPeriodTabSelected(final View view)
    {
        if (this.skinPeriodTabs[0] != view && this.acnePeriodTabs[0] != view) {
            this.showingToday = false;
            if (this.period == SkinCareDaily.Period.TITLE_1D) {
                SkinCareDaily.Period period = SkinCareDaily.Period.TITLE_1D;
                // The tab index becomes the Period ordinal; one-day is the fallback if the view
                // matches neither row.
                for (int i = 0; i < this.skinPeriodTabs.length; i++) {
                    if (view == this.skinPeriodTabs[i] || view == this.acnePeriodTabs[i]) {
                        period = SkinCareDaily.Period.values()[i];
                    }
                }

                final TreeMap<Date, SkinCareDaily.SkinRecord> newSkinChartRecords = new TreeMap<>();
                final TreeMap<Date, AcneDaily.AcneRecord> newAcneChartRecords = new TreeMap<>();
                final SkinCareDaily.Period selectedPeriod = period;
                Single.zip(SkinCareDaily.queryRecords(selectedPeriod),
                                AcneDaily.queryRecords(selectedPeriod),
                                (resultSkin, resultAcne) -> {
                                    newSkinChartRecords.putAll(resultSkin);
                                    newAcneChartRecords.putAll(resultAcne);
                                    return true;
                                })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<Boolean>()
                        {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception
                            {
                                // Acne first so that, in acne mode, its tab selection is in place
                                // before onSkinRecordsLoaded draws the skin chart.
                                setAcneRecords(newAcneChartRecords, selectedPeriod);
                                onSkinRecordsLoaded(selectedPeriod, newSkinChartRecords);
                                showAcnePeriod(selectedPeriod, true);
                            }
                        }, RxSchedulers.ERROR_LOGGER);
            } else {
                this.selectPeriod(view);
            }
        } else {
            SkinCareDaily.queryRecords(SkinCareDaily.Period.TITLE_1D)
                    .subscribe(new io.reactivex.functions.Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>()
                    {
                        @Override
                        public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> result) throws Exception
                        {
                            onSkinRecordsLoaded(SkinCareDaily.Period.TITLE_1D, result);
                            showingToday = true;

                            if (!oneDayLoaded) {
                                SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                            }
                        }
                    }, RxSchedulers.ERROR_LOGGER);

            AcneDaily.queryRecords(SkinCareDaily.Period.TITLE_1D)
                    .subscribe(new io.reactivex.functions.Consumer<TreeMap<Date, AcneDaily.AcneRecord>>()
                    {
                        @Override
                        public void accept(TreeMap<Date, AcneDaily.AcneRecord> result) throws Exception
                        {
                            setAcneRecords(result, SkinCareDaily.Period.TITLE_1D);
                            showAcnePeriod(SkinCareDaily.Period.TITLE_1D, true);
                            showingToday = true;

                            if (!oneDayLoaded) {
                                AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                            }
                        }
                    }, RxSchedulers.ERROR_LOGGER);
        }

        this.trackPeriodEvent(view);
    }

    /**
     * Only skin-row tabs are matched, so acne-row clicks leave the index at -1 and send no event.
     */
    private void trackPeriodEvent(View view)
    {
        int periodIndex = -1;

        for (int i = 0; i < this.skinPeriodTabs.length; i++) {
            if (this.skinPeriodTabs[i] == view) {
                periodIndex = i;
                break;
            }
        }

        String source = null;

        if (periodIndex == 0) {
            source = "one_day";
        } else if (periodIndex == 1) {
            source = "one_week";
        } else if (periodIndex == 2) {
            source = "one_month";
        } else if (periodIndex == 3) {
            source = "three_month";
        } else if (periodIndex == 4) {
            source = "six_month";
        }

        if (source != null) {
            YMKSkinDiary
                    .setSessionSourceId(source)
                    .send();
        }
    }

    /**
     * Stores and normalizes the raw skin records, redraws the skin chart for the given period, and
     * shows the newest record. In normal mode it also reselects the score tab (ALL when none) and
     * the period tab; in acne mode setAcneRecords does the tab work.
     */
    private void onSkinRecordsLoaded(SkinCareDaily.Period period, final TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords)
    {
        this.skinRecords = skinRecords;
        SkinCareDaily.normalizeRecords(this.skinRecords);
        if (!initAcne) {
            onScoreTabSelected(this.scoreHolders[(this.selectedScore == null ? SkinCareDaily.Score.ALL : this.selectedScore).ordinal()].getView());
            selectPeriod(this.skinPeriodTabs[period.ordinal()]);
        }
        // The skin chart never draws the acne score: acne mode or no selection draws ALL.
        showScorePeriod(period, (this.selectedScore != null && this.selectedScore != SkinCareDaily.Score.ACNE) ? this.selectedScore : SkinCareDaily.Score.ALL);

        SkinCareDaily.SkinRecord sr;
        // The last entry has the latest date key, so the newest record becomes the shown one; with
        // no data, null clears the score panel.
        if (this.hasSkinData()) {
            sr = this.skinRecords.lastEntry().getValue();
        } else {
            sr = null;
        }
        showSkinRecord(sr, null);

        // After a deletion reload the saved date is refilled for the period and its point is
        // selected on the skin chart.
        if (pendingSelectDate != null) {
            Map<Date, SkinCareDaily.SkinRecord> map = SkinCareDaily.fillPeriod(new Date(), skinRecords, period, false);

            selectCurSkinRecord(map, pendingSelectDate);
            pendingSelectDate = null;
        }
    }

    /**
     * Selects the chart point for an exact date. The index counts only non-null records because
     * drawSkinChart adds points only for them: for {d1: null, d2: A, d3: null, d4: B} and date d4,
     * the loop skips nulls and selects point 1.
     */
    private void selectCurSkinRecord(Map<Date, SkinCareDaily.SkinRecord> map, Date date)
    {
        Log.d("SkinCareDailyActivity", "selectCurSkinRecord start");
        int i = 0;
        for (SkinCareDaily.SkinRecord sr : map.values()) {
            Log.d("SkinCareDailyActivity", "selectCurSkinRecord");
            if (sr == null) {
                continue;
            }
            if (sr.date.equals(date)) {
                Log.d("SkinCareDailyActivity", "selectCurSkinRecord mLineChart selectValue");
                skinChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, i, SelectedValue.SelectedValueType.LINE));
                break;
            }
            i++;
        }
    }

    /**
     * Data counts as present only when both the raw map and the period-filled chart map are
     * non-empty.
     */
    private boolean hasSkinData()
    {
        return this.skinChartRecords != null &&
                !this.skinChartRecords.isEmpty() &&
                this.skinRecords != null &&
                !this.skinRecords.isEmpty();
    }

    private boolean hasAcneData()
    {
        return this.acneChartRecords != null &&
                !this.acneChartRecords.isEmpty() &&
                this.acneRecords != null &&
                !this.acneRecords.isEmpty();
    }

    /**
     * Only the emptiness of the passed list is used here: null or empty hides the product panel,
     * otherwise the menu is rebuilt in its current expanded or collapsed state, and
     * show/hideBrandMenu fetch the list again through getDisplayedProducts.
     */
    private void applyProductList(List<Product> products)
    {
        this.productsHidden = CollectionUtils.isEmpty((Collection) products);
        this.productPanel.setVisibility(this.productsHidden ? View.GONE : View.VISIBLE);
        if (this.productsHidden) {
            return;
        }

        if (this.productMenuAdapter != null && this.productMenuAdapter.isExpanded()) {
            this.showBrandMenu();
        } else {
            this.hideBrandMenu();
        }
    }

    /**
     * A null record clears the acne products at once; otherwise products are requested for the
     * record's grade, symptoms, face areas and the account country, and the response string is
     * parsed off the main path.
     */
    private void loadAcneProducts(AcneDaily.AcneRecord acneRecord)
    {
        if (acneRecord == null) {
            this.acneProducts = Collections.emptyList();
            return;
        }

        NetworkUser
                .queryAcneProducts(AccountManager.getAccessToken(), acneRecord.geaGrade, AcneDaily.getSymptoms(acneRecord), AcneDaily.getFaceAreas(acneRecord), false,
                        acneRecord.doctor, acneRecord.tight, Value.getPlatformInfo(), null, null, CountrySettings.getCountryCode())
                .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>()
                {
                    @Override
                    protected List<SkinCareDaily.Product> run(String input) throws PromisedTask.TaskError
                    {
                        // parse the product list from the response
                        List<SkinCareDaily.Product> products = Collections.emptyList();
                        // An empty response leaves the empty list, which the callback ignores.
                        if (!TextUtils.isEmpty(input)) {
                            products = Model.parseList(SkinCareDaily.Product.class, input);
                        }
                        return products;
                    }
                })
                .done(new PromisedTask.Callback<List<SkinCareDaily.Product>>()
                {
                    @Override
                    protected void onDone(List<SkinCareDaily.Product> result)
                    {
                        // Only a non-empty result replaces acneProducts, so an empty answer keeps
                        // the previous list; the panel is updated only if the acne tab is still
                        // selected.
                        if (!CollectionUtils.isEmpty((Collection) result)) {
                            ImmutableList.Builder<Product> builder = ImmutableList.builder();
                            for (SkinCareDaily.Product cursor : result) {
                                builder.add(new Product(cursor));
                            }
                            acneProducts = builder.build();

                            if (selectedScore == SkinCareDaily.Score.ACNE) {
                                applyProductList(acneProducts);
                            }
                        }
                    }
                });
    }

    /**
     * Returns the products for the current score. For skin scores it needs a brand and a shown
     * record, merges every brand's products under the all-brands entry, and swaps an empty single
     * brand for a random one with products; setCurrentBrand then refreshes the brand icon and
     * border. For acne it returns acneProducts after styling the brand area.
     */
    private List<Product> getDisplayedProducts()
    {
        if (selectedScore != SkinCareDaily.Score.ACNE) {
            if (currentBrand == SkinCareBrand.nullBrand
                    || currentSkinRecord == null) {
                return null;
            }

            List<Product> products = new ArrayList<>();
            if (currentBrand.getId().equals(SkinCareBrand.allBrands.getId())) {
                for (final SkinCareBrand brand : brands)
                    products.addAll(getProductsForBrand(brand));
            } else {
                products = getProductsForBrand(currentBrand);
                if (products.isEmpty()) {
                    products = pickRandomBrandProducts(products);
                }
            }
            // Called for every skin-score path that returns a list, which also sends the brand
            // icon event for the brand finally in use.
            setCurrentBrand(currentBrand);
            return products;
        }

        if (CollectionUtils.isEmpty((Collection) this.acneProducts)) return null;

        // In acne mode the brand picker indicator is hidden and the icon shows the first product's
        // brand image.
        this.brandIndicator.setVisibility(View.GONE);
        this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_acne_border);

        // The image is loaded only when the activity permission check passes, which Glide.with
        // needs on a live activity.
        if (PermissionChecker.forActivity(this).pass()) {
            Glide.with(this).load(Uri.parse(this.acneProducts.get(0).getBrandImageUrl())).into(this.brandIcon);
            trackBrandIconShow(this.acneProducts.get(0).getBrandId());
        }

        return this.acneProducts;
    }

    /**
     * Tries a random brand that has products for the current score; when one is found it becomes
     * the current brand and its products are returned, otherwise the passed list comes back
     * unchanged.
     */
    private List<Product> pickRandomBrandProducts(List<Product> products)
    {
        final Optional<SkinCareBrand> randomBrand = pickRandomBrand(new ArrayList<SkinCareBrand>(this.brands));
        if (randomBrand.isPresent()) {
            SkinCareBrand brand = randomBrand.get();
            List<Product> filteredblist = getProductsForBrand(brand);

            setCurrentBrand(brand);
            return filteredblist;
        } else {
            return products;
        }
    }

    /**
     * Draws random candidates and removes those with no products from the given list, so the loop
     * ends after at most size draws. With brands A, B, C where only C has products, drawing A then
     * C removes A and returns C. The list is changed in place, so callers pass a copy.
     */
    private Optional<SkinCareBrand> pickRandomBrand(List<SkinCareBrand> blist)
    {
        while (!blist.isEmpty()) {
            int brandIdx = this.random.nextInt(blist.size());
            SkinCareBrand candidate = blist.get(brandIdx);
            List<Product> filtered = getProductsForBrand(candidate);
            if (!filtered.isEmpty()) {
                return Optional.of(candidate);
            } else {
                blist.remove(candidate);
            }
        }
        return Optional.absent();
    }

    /**
     * Asks brandCenter for a brand's products matching the shown record: one score with skin age
     * for single-score tabs, all four scores for ALL. selectedScore must not be null, since
     * switching on a null enum throws NullPointerException, and currentSkinRecord must be non-null
     * for those cases; ACNE falls to the empty list.
     */
    private List<Product> getProductsForBrand(final SkinCareBrand brand)
    {
        List<Product> filtered = Collections.emptyList();
        final SkinCareDaily.SkinRecord sr = this.currentSkinRecord;
        switch (this.selectedScore) {
            case SPOT:
                filtered = this.brandCenter.getProductsByScore(brand.getId(), Product.Type.SPOT, sr.skinAge, sr.spot);
                break;
            case WRINKLE:
                filtered = this.brandCenter.getProductsByScore(brand.getId(), Product.Type.WRINKLE, sr.skinAge, sr.wrinkle);
                break;
            case TEXTURE:
                filtered = this.brandCenter.getProductsByScore(brand.getId(), Product.Type.TEXTURE, sr.skinAge, sr.texture);
                break;
            case DARK_CIRCLE:
                filtered = this.brandCenter.getProductsByScore(brand.getId(), Product.Type.DARK_CIRCLE, sr.skinAge, sr.darkCircle);
                break;
            case ALL:
                filtered = this.brandCenter.getProductsByScores(brand.getId(), sr.skinAge, sr.spot, sr.wrinkle, sr.texture, sr.darkCircle);
                break;
            default:
                break;
        }
        return filtered;
    }

    /**
     * Builds the cart widget over the cart views; its checkout callback opens the cart page and,
     * when that worked, keeps the URL and marks the cart pending so onResume reloads the count
     * with that page's cookies.
     */
    private void setupCartWidget()
    {
        this.cartWidget = (new ShoppingCartWidget
                .Builder(this, this.cartContainer))
                .countView(this.cartCount)
                .checkoutCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        if (openCartUrl(result)) {
                            pendingCartUrl = result;
                            cartPending.set(true);
                            cartInfo = cartWidget.getHelper().getCartInfo();
                            YMKSkinDiary.setSessionSourceId("shop_cart")
                                    .cartItemCount(cartInfo != null ? cartInfo.getTotalQuantity() : 0)
                                    .send();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable)
                    {
                        Log.e("SkinCareDailyActivity", "shoppingCartWidget checkout cart server response error.", throwable);
                        // On failure the toast separates a reachable network, where the server is
                        // blamed, from no network.
                        if (YMKNetworkAPI.isNetworkConnected()) {
                            ToastUtils.showTextRes(R.string.network_server_not_available);
                        } else {
                            ToastUtils.showTextRes(R.string.network_not_available);
                        }
                    }
                })
                .sourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    /**
     * Needs both cart views bound; each call builds a new widget and then loads the count.
     */
    private void refreshCartIfReady()
    {
        if (this.cartContainer == null) return;
        if (this.cartCount == null) return;
        this.setupCartWidget();
        this.loadCartCount();
    }

    /**
     * Applies the account country, refreshes one-week and one-day data for both record types,
     * reloads the cart and starts both syncs.
     */
    private void onCountryChanged()
    {
        CountryPickerActivity.applyAccountCountry(this, this);
        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);

        refreshCartIfReady();
        SkinCareDaily.sync();
        AcneDaily.sync();
    }

    /**
     * Returns true once a page was started. It returns false when the activity permission check
     * fails or parsing or launching throws. Web URLs open in the in-app viewer through a redirect
     * URL; any other scheme goes to Intents.openUri.
     */
    private boolean openCartUrl(String url)
    {
        if (!PermissionChecker.forActivity(this).pass()) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if ("http".equals(scheme) || "https".equals(scheme)) {
                String redirectUrl = UrlUtils.buildRedirectUrl(url, uri, null, null);

                Intent it = new Intent(getApplicationContext(), WebViewerExActivity.class);
                it.putExtra("RedirectUrl", redirectUrl);
                it.putExtra("Title",
                        Globals.getInstance().getString(R.string.ycs_shopping_cart_title));
                it.putExtra("PULL_TO_REFRESH", false);

                startActivity(it);
            } else {
                Intents.openUri(this, uri, "ymk", "", true, true);
            }

            return true;
        } catch (Exception e) {
            Log.d("SkinCareDailyActivity", "", e);
            return false;
        }
    }

    /**
     * Marks the tab matching view as selected. When the score actually changes, it recolors the
     * skin chart and shows or hides the acne panel and cart, then rebuilds the product list. A
     * view matching no holder changes nothing.
     */
    private void onScoreTabSelected(View view)
    {
        int selectedIndex = -1;
        for (int i = 0; i < this.scoreHolders.length; i++) {
            boolean matched = this.scoreHolders[i].setSelectedIfMatch(view);
            if (matched) selectedIndex = i;
        }

        if (selectedIndex != -1) {
            // Index 5 is the acne tab, whose no-data text sits in the acne panel; other scores
            // color the skin chart's no-data text.
            if (selectedIndex == 5) {
                noDataTextAcne.setTextColor(getResources().getColor(scoreColors[selectedIndex]));
            } else {
                noDataText.setTextColor(getResources().getColor(scoreColors[selectedIndex]));
            }

            if (this.selectedScore == null || selectedIndex != this.selectedScore.ordinal()) {
                this.selectedScore = SkinCareDaily.Score.values()[selectedIndex];

                if (selectedIndex != 5) {
                    this.updateChartColors(this.selectedScore);
                    this.acnePanel.setVisibility(View.GONE);

                    // the badge shows "99+" for large counts
                    String countText = cartCount.getText().toString();
                    // endsWith is checked first so "99+" is never given to parseInt.
                    if (countText.endsWith("+") || Integer.parseInt(countText) > 0) {
                        cartContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.acnePanel.setVisibility(View.VISIBLE);
                    cartContainer.setVisibility(View.GONE);
                }

                applyProductList(getDisplayedProducts());
            }
        }
    }

    /**
     * Selects the tab pair at the index of view in either row, sets bold type on it, updates both
     * no-data texts and redraws both charts for the new period. A view matching no tab changes
     * only the tab states.
     */
    private void selectPeriod(final View view)
    {
        SkinCareDaily.Period period = null;
        for (int index = 0; index < this.skinPeriodTabs.length; index++) {
            boolean selected = view == this.skinPeriodTabs[index] ||
                    view == this.acnePeriodTabs[index];
            this.skinPeriodTabs[index].setSelected(selected);
            this.skinPeriodTabs[index].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            this.acnePeriodTabs[index].setSelected(selected);
            this.acnePeriodTabs[index].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

            if (selected) {
                period = SkinCareDaily.Period.values()[index];
            }
        }

        if (period != null) {
            this.noDataText.setText(Globals.getInstance().getString(this.noDataStringIds[period.ordinal()]));
            this.noDataTextAcne.setText(Globals.getInstance().getString(this.noDataStringIds[period.ordinal()]));
            this.period = period;

            // In acne mode the skin chart is redrawn with chartScore, the last skin score it
            // showed; the acne chart gets initAcne as its flag, so outside acne mode the acne
            // record shown is not reselected here.
            this.showScorePeriod(this.period, this.selectedScore == SkinCareDaily.Score.ACNE ? this.chartScore : this.selectedScore);
            this.showAcnePeriod(this.period, this.initAcne);
        }
    }

    /**
     * Makes the record current and fills scores, date, skin age, brands, avatar and products.
     * oneDayDate is passed only from the acne chart; a null record on today's date counts as no
     * data.
     */
    private void showSkinRecord(SkinCareDaily.SkinRecord skinRecord, Date oneDayDate)
    {
        this.currentSkinRecord = skinRecord;
        boolean noData = skinRecord == null && oneDayDate != null && DateUtils.isToday(oneDayDate);
        // Empty scores read 0 when the period has skin data, and -1, shown as a camera button,
        // when it has none or when today has no record. With no skin records at all every skin tab
        // shows the camera button.
        int defaultVal = this.hasSkinData() && !noData ? 0 : -1;
        this.scoreHolders[SkinCareDaily.Score.ALL.ordinal()].setScore(skinRecord != null ? skinRecord.totalScore : defaultVal, skinRecord != null);
        this.scoreHolders[SkinCareDaily.Score.SPOT.ordinal()].setScore(skinRecord != null ? skinRecord.spot : defaultVal, skinRecord != null);
        this.scoreHolders[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(skinRecord != null ? skinRecord.wrinkle : defaultVal, skinRecord != null);
        this.scoreHolders[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(skinRecord != null ? skinRecord.texture : defaultVal, skinRecord != null);
        this.scoreHolders[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(skinRecord != null ? skinRecord.darkCircle : defaultVal, skinRecord != null);

        this.recordDate.setText(skinRecord != null ? (DateUtils.formatDate(skinRecord.date) + " " + DateUtils.formatTime(skinRecord.date)) : "");
        this.recordSkinAge.setText(skinRecord != null ? String.valueOf(skinRecord.skinAge) : "0");

        this.updateBrands(skinRecord);
        this.updateDiaryDays(skinRecord);

        this.bindAvatar(skinRecord);
        this.applyProductList(this.getDisplayedProducts());
    }

    /**
     * In acne mode the product panel follows the acne info panel, but stays hidden while there are
     * no acne products.
     */
    private void setAcneInfoVisibility(int visibility)
    {
        final View acneInfoPanel = this.acnePanel.findViewById(R.id.acneInfoPanel);
        acneInfoPanel.setVisibility(visibility);
        if (this.selectedScore == SkinCareDaily.Score.ACNE) {
            this.productPanel.setVisibility(CollectionUtils.isEmpty((Collection) this.acneProducts) ? View.GONE : visibility);
        }
    }

    /**
     * Starts loading products for the record, then sets the acne tab: today without a record shows
     * the camera button (-1); with acne data, a missing record shows a disabled 0 and a record
     * shows its grade; without acne data a disabled 0 is shown.
     */
    private void showAcneRecord(AcneDaily.AcneRecord acneRecord, Date date)
    {
        loadAcneProducts(acneRecord);

        if (DateUtils.isToday(date) && acneRecord == null) {
            this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(-1, false);
            this.setAcneInfoVisibility(View.GONE);
        } else if (this.hasAcneData()) {
            if (acneRecord == null) {
                this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
                this.setAcneInfoVisibility(View.GONE);
            } else {
                this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(acneRecord.geaGrade, true);
                // Restores the acne tab's selected state in acne mode, which an earlier setScore
                // without data may have cleared.
                if (selectedScore == SkinCareDaily.Score.ACNE) {
                    View acneView = this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView();
                    this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setSelectedIfMatch(acneView);
                }

                this.setAcneInfoVisibility(View.VISIBLE);
            }
        } else {
            this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
            this.setAcneInfoVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the brand list for the record; a default brand is chosen only while no brand is
     * set, so a chosen brand stays across records.
     */
    private void updateBrands(final SkinCareDaily.SkinRecord sr)
    {
        if (this.brandCenter == null || sr == null) {
            this.brands = Collections.emptyList();
        } else {
            this.brands = this.brandCenter.filterBrands(sr.skinAge, sr.spot, sr.wrinkle, sr.texture, sr.darkCircle);
        }
        if (this.currentBrand == SkinCareBrand.nullBrand
                && !this.brands.isEmpty()) {
            this.selectDefaultBrand();
        }
    }

    /** The brands of the shown record and its products, once the brand center has loaded. */
    private void onBrandsLoaded()
    {
        if (this.currentSkinRecord != null) {
            this.updateBrands(this.currentSkinRecord);
            this.applyProductList(this.getDisplayedProducts());
        }
    }

    /**
     * Selects the brand found by findDefaultBrandIndex; -1 leaves the brand unset.
     */
    private void selectDefaultBrand()
    {
        int brandIdx = this.findDefaultBrandIndex();
        if (brandIdx >= 0) {
            this.selectBrand(this.brands.get(brandIdx));
        }
    }

    /**
     * The first featured brand, in list order, that has products for the current score wins.
     * Featured brands without products are dropped and a random brand with products is drawn from
     * the rest. For [F1 without products, N1, N2], F1 is removed and the pick is random between N1
     * and N2, skipping one without products.
     */
    private int findDefaultBrandIndex()
    {
        List<SkinCareBrand> blist = new ArrayList<>(this.brands);
        Iterator<SkinCareBrand> iterator = blist.iterator();
        while (iterator.hasNext()) {
            SkinCareBrand brand = iterator.next();
            if (brand.isFeatured()) {
                List<Product> filtered = this.getProductsForBrand(brand);
                if (!filtered.isEmpty())
                    return this.brands.indexOf(brand);
                iterator.remove();
            }
        }
        if (blist.isEmpty()) {
            return -1;
        }
        Optional<SkinCareBrand> randomBrand = this.pickRandomBrand(blist);
        if (randomBrand.isPresent()) {
            return this.brands.indexOf(randomBrand.get());
        }
        return -1;
    }

    private void updateDiaryDays(final SkinCareDaily.SkinRecord skinRecord)
    {
        int days = AccountManager.getDiaryDays(skinRecord != null ? skinRecord.date : new Date());
        String.valueOf(days <= 0 ? 0 : days);
    }

    /**
     * Shows the default mugshot when the shown record has no photo URL; otherwise the
     * circle-cropped avatar loads with the current drawable as placeholder, so the old image stays
     * until the new one arrives. showSkinRecord sets currentSkinRecord to sr first, so both refer
     * to the same record.
     */
    private void bindAvatar(final SkinCareDaily.SkinRecord sr)
    {
        if (this.currentSkinRecord == null ||
                this.currentSkinRecord.originalUrl == null ||
                this.currentSkinRecord.originalUrl.toString().isEmpty()) {
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.bc_avatar_mugshot))
                    .into(this.avatar);
        } else {
            this.avatar.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(sr.avatarUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(this.avatar.getDrawable()).error(R.drawable.bc_avatar_mugshot).circleCrop())
                    .into(this.avatar);
        }

        this.avatar.setOnClickListener(this.avatarClickListener);
        if (TestConfigHelper.getInstance().isDebugMode()) {
            this.avatar.setOnLongClickListener(this.avatarLongClickListener);
        }
    }

    /**
     * Rebuilds both chart maps for a period, filled up to today. For periods longer than one day
     * whose two series start on different days, the other series' first date is added as a null
     * slot to one map, so both charts get an x slot on that date.
     */
    private void loadPeriodRecords(SkinCareDaily.Period period)
    {
        TreeMap<Date, SkinCareDaily.SkinRecord> skins = SkinCareDaily.fillPeriod(this.today, this.skinRecords, period, true);
        TreeMap<Date, AcneDaily.AcneRecord> acnes = AcneDaily.fillPeriod(this.today, this.acneRecords, period, true);
        this.skinChartRecords = new TreeMap<>();
        this.acneChartRecords = new TreeMap<>();

        if (period != SkinCareDaily.Period.TITLE_1D) {
            if (skins != null && !skins.isEmpty() && acnes != null && !acnes.isEmpty()) {
                if (!DateUtils.isSameDay(skins.firstKey(), acnes.firstKey())) {
                    long timeInterval = DateUtils.daysBetween(skins.firstKey(), acnes.firstKey());
                    // A positive day count adds the skin map's first date to the acne map; any
                    // other count adds the acne map's first date to the skin map. These null slots
                    // are put first, so putAll below overrides them if the same key exists.
                    if (timeInterval > 0) {
                        acneChartRecords.put(skins.firstKey(), null);
                    } else {
                        skinChartRecords.put(acnes.firstKey(), null);
                    }
                }
            }
        }

        if (skins != null) {
            skinChartRecords.putAll(skins);
        }

        if (acnes != null) {
            acneChartRecords.putAll(acnes);
        }
    }

    /**
     * Redraws the skin chart for the period and score; an empty period clears the shown record,
     * draws the single placeholder slot and shows the no-data text.
     */
    private void showScorePeriod(SkinCareDaily.Period period, SkinCareDaily.Score score)
    {
        if (period == null || score == null) {
            return;
        }

        this.loadPeriodRecords(period);
        SkinCareDaily.normalizeRecords(this.skinChartRecords);

        if (this.skinChartRecords == null || this.skinChartRecords.isEmpty()) {
            this.showSkinRecord(null, null);
            this.drawSkinChart(skinEmptyRecords, period, score);

            setSkinNoDataVisible(true);
        } else {
            this.drawSkinChart(this.skinChartRecords, period, score);
            this.skinLineChart.setVisibility(View.VISIBLE);

            setSkinNoDataVisible(false);
        }
    }

    /**
     * The stored record is deleted only when it has a uid; the object is always flagged deleted
     * and its thumbnails blanked, and the face images then load those blank values.
     */
    private void deleteAcneRecord(AcneDaily.AcneRecord acneRecord)
    {
        if (!TextUtils.isEmpty(acneRecord.uid)) {
            AcneDaily.deleteRecord(acneRecord.uid);
        }
        acneRecord.isDeleted = true;
        acneRecord.frontFaceThumbnail = "";
        acneRecord.leftFaceThumbnail = "";
        acneRecord.rightFaceThumbnail = "";
    }

    /**
     * Does nothing when dateObtained is false. A null record shows the empty acne state for the
     * shown skin record's date or now; otherwise the record becomes current, is checked against
     * the deleted set by date key, and its three face thumbnails and counts are shown.
     */
    private void selectAcneRecord(AcneDaily.AcneRecord acneRecord, boolean dateObtained)
    {
        if (!dateObtained) {
            return;
        }

        if (acneRecord == null) {
            showAcneRecord(null, currentSkinRecord != null ? currentSkinRecord.date : new Date());
        } else {
            currentAcneRecord = acneRecord;
            showAcneRecord(currentAcneRecord, currentAcneRecord.date);
            boolean deleted = AcneDaily.getDeletedRecords().keySet().contains(acneRecord.date);
            if (deleted) {
                deleteAcneRecord(acneRecord);
            }

            ImageView frontFaceImage = (ImageView) this.acnePanel.findViewById(R.id.frontFaceImage);
            if (acneRecord.frontFaceThumbnail != null) {
                Glide.with(this).load(acneRecord.frontFaceThumbnail).into(frontFaceImage);
            }
            ImageView leftFaceImage = (ImageView) this.acnePanel.findViewById(R.id.leftFaceImage);
            if (acneRecord.leftFaceThumbnail != null) {
                Glide.with(this).load(acneRecord.leftFaceThumbnail).into(leftFaceImage);
            }
            ImageView rightFaceImage = (ImageView) this.acnePanel.findViewById(R.id.rightFaceImage);
            if (acneRecord.rightFaceThumbnail != null) {
                Glide.with(this).load(acneRecord.rightFaceThumbnail).into(rightFaceImage);
            }

            TextView frontFaceInfo = (TextView) this.acnePanel.findViewById(R.id.frontFaceInfo);
            TextView leftFaceInfo = (TextView) this.acnePanel.findViewById(R.id.leftFaceInfo);
            TextView rightFaceInfo = (TextView) this.acnePanel.findViewById(R.id.rightFaceInfo);
            // Each face gets the same formatted HTML line with three counts: pimples, blackheads
            // and pigmented marks.
            frontFaceInfo.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                    acneRecord.frontFacePimple,
                    acneRecord.frontFaceBlackhead,
                    acneRecord.frontFacePigmentedMark)));
            leftFaceInfo.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                    acneRecord.leftFacePimple,
                    acneRecord.leftFaceBlackhead,
                    acneRecord.leftFacePigmentedMark)));
            rightFaceInfo.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                    acneRecord.rightFacePimple,
                    acneRecord.rightFaceBlackhead,
                    acneRecord.rightFacePigmentedMark)));
        }
    }

    /**
     * Stores the raw acne map; in acne mode it also asks for a scroll to the acne panel and
     * selects the period tab and the acne score tab.
     */
    private void setAcneRecords(TreeMap<Date, AcneDaily.AcneRecord> acneRecords, SkinCareDaily.Period period)
    {
        this.acneRecords = acneRecords;
        if (this.initAcne) {
            this.scrollPending = true;
            this.selectPeriod(this.skinPeriodTabs[period.ordinal()]);
            this.onScoreTabSelected(this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView());
        }
    }

    /**
     * Recomputes both chart maps, then draws the acne chart. An empty period shows the placeholder
     * and the empty acne state; otherwise, outside acne mode and for multi-day periods, the acne
     * record on the shown skin record's day (possibly null) is selected, and else the newest raw
     * acne record.
     */
    private void showAcnePeriod(SkinCareDaily.Period period, boolean isGeneratedAcneData)
    {
        this.loadPeriodRecords(period);

        if (this.acneChartRecords == null || this.acneChartRecords.isEmpty()) {
            this.drawAcneChart(acneEmptyRecords, period);
            setAcneNoDataVisible(true);
            this.selectAcneRecord(null, true);
        } else {
            this.drawAcneChart(this.acneChartRecords, period);
            setAcneNoDataVisible(false);

            if (!this.initAcne && currentSkinRecord != null && this.period != SkinCareDaily.Period.TITLE_1D) {
                AcneDaily.AcneRecord ar = findAcneRecordForDate(currentSkinRecord.date);
                this.selectAcneRecord(ar, isGeneratedAcneData);
            } else {
                this.selectAcneRecord(this.acneRecords.lastEntry().getValue(), isGeneratedAcneData);
            }
        }
    }

    /**
     * Safe before bindViews, when the text view is still null.
     */
    private void setSkinNoDataVisible(boolean visible)
    {
        if (this.noDataText == null) {
            return;
        }

        this.noDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setAcneNoDataVisible(boolean visible)
    {
        if (this.noDataTextAcne == null) {
            return;
        }

        this.noDataTextAcne.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * If acne access was lost and the screen was opened in acne mode, a dialog sends the user to
     * skin analysis and closes this screen. Otherwise the brand is reset and the brand center key
     * blanked, so loadScreen creates a new center and rebuilds the screen for the account.
     */
    private void handleAccountUpdate()
    {
        // if the initAcne is true, we should find out whether or not the new user can get this privilege
        if (this.acneWasEnabled && !AcneDaily.isEnabled() && this.initAcne) {
            new AlertDialog
                    .AlertDialogBuilder(this)
                    .withoutTitle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setMessage(R.string.account_not_support_acne)
                    .show();
        } else {
            this.currentBrand = SkinCareBrand.nullBrand;
            this.getIntent().putExtra("BRAND_CENTER_KEY", "");
            this.loadScreen();
        }
    }

    /**
     * Shows a touch-eating register overlay when no user is logged in, with its back button routed
     * to the normal back handling, and returns whether a user is logged in.
     */
    private boolean setupRegisterPanel()
    {
        boolean isLogin = AccountManager.getUserInfo() != null;
        if (!isLogin) {
            PromoteRegisterEvent.sourcePage = "my_skin_diary";
        }

        View registerPanel = this.findViewById(R.id.register_panel);
        registerPanel.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        // Consume all touches on the register panel
        registerPanel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });
        View promoteBackButton = registerPanel.findViewById(R.id.promote_back_button);
        promoteBackButton.setOnClickListener(backClickListener);

        PromoteRegisterView promoteRegisterView = (PromoteRegisterView) registerPanel.findViewById(R.id.bc_promote_register_view);
        promoteRegisterView.setup(this, null, null);

        return isLogin;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume so logging in elsewhere hides the overlay when the user returns.
        this.setupRegisterPanel();

        StatusManager.getInstance().setPageName("skinCareDailyActivity");

        // Reloads the cart count once after a checkout or shoppable product page.
        if (this.cartPending.get()) {
            this.cartPending.set(false);
            this.loadCartCount();
        }

        Globals.getInstance().setPausedPage(null);

        // While the detail dialog is open, the preview page's show event is sent instead of the
        // diary's.
        if (this.detailDialog != null && this.detailDialog.isShowing()) {
            SkincarePreviewEvent
                    .setSessionSourceId("show")
                    .setPage("diary_preview")
                    .send();
        } else {
            YMKSkinDiary
                    .setSessionSourceId("show")
                    .acneVisible(this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                    .fromAcne(initAcne)
                    .send();
        }

        this.clearTrackingSets();
        checkAccountState();
    }

    /**
     * Reads the user info on an I/O thread and handles it on the main thread. In RxJava 2, a null
     * from the callable reaches the error consumer as a NullPointerException, so a logged-out
     * state ends in logAccountError.
     */
    private void checkAccountState()
    {
        Single
                .fromCallable(new Callable<UserInfo>()
                {
                    @Override
                    public UserInfo call() throws Exception
                    {
                        return AccountManager.getUserInfo();
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<UserInfo>()
                {
                    @Override
                    public void accept(UserInfo userInfo) throws Exception
                    {
                        onUserInfo(userInfo);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        logAccountError(throwable);
                    }
                });
    }

    /**
     * A logged-in user leads to a full country refresh through onCountryChanged.
     */
    private void onUserInfo(UserInfo userInfo) throws Exception
    {
        Log.d("SkinCareDailyActivity", "check account userInfo: " + userInfo);
        //Logged in
        if (userInfo != null) {
            //Refresh country
            this.onCountryChanged();
        }
    }

    private static void logAccountError(Throwable throwable) throws Exception
    {
        Log.e("SkinCareDailyActivity", "check account error: ", throwable);
    }

    @Override
    protected void onPause()
    {
        // The exit event is skipped while the detail dialog is showing, because opening it already
        // sent one.
        Globals.getInstance().setPausedPage("skinCareDailyActivity");

        if (this.detailDialog == null || !this.detailDialog.isShowing()) {
            this.sendDiaryExitEvent();
        }

        super.onPause();
        // Brand list counters are flushed on every pause; routine ids reset so routines are
        // reported again in the next visit.
        this.sendBrandListShow();
        this.sendBrandListClick();
        this.routineShownIds.clear();
    }

    private void sendDiaryExitEvent()
    {
        YMKSkinDiary
                .setSessionSourceId(null)
                .cartVisible(cartContainer.getVisibility() == View.VISIBLE)
                .skinUpdated(skinUpdatePending)
                .send();
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registrations made in onCreate, loadScreen and loadDiaryData.
        AcneDaily.release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);

        Globals.getInstance().unregisterReceiver(this.networkReceiver);
        AccountManager.removeListener(this.accountListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back is taken over only when no fragment is on the back stack and the key press was
        // tracked and not cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            handleBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * When the intent names a back-target class, that activity is started and this one finishes;
     * coming from the skin camera flag, the target is told to return to CameraActivity, and the
     * camera-facing flag is passed on.
     */
    @Override
    public boolean goBackToTarget()
    {
        String backTargetKey = getResources().getString(R.string.BACK_TARGET_CLASS);
        Class backTarget = (Class) getIntent().getSerializableExtra(backTargetKey);
        boolean fromYMKSkinCam = getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false);
        if (backTarget != null) {
            Intent backIntent = new Intent(this.getApplicationContext(), backTarget);
            if (fromYMKSkinCam) {
                backIntent.putExtra(backTargetKey, CameraActivity.class);
            }
            backIntent.putExtra("CAMERA_FACING_BACK", getIntent().getBooleanExtra("CAMERA_FACING_BACK", false));
            startActivity(backIntent);
            finish();
            return true;
        }
        return super.goBackToTarget();
    }

    @Override
    public boolean handleBackPressed()
    {
        YMKSkinDiary
                .setSessionSourceId("back")
                .send();

        return super.handleBackPressed();
    }

    /**
     * Reads one score from a record; a null record, or ACNE, gives 0.
     */
    private static int getScoreValue(SkinCareDaily.SkinRecord sr, SkinCareDaily.Score score)
    {
        if (sr != null) {
            switch (score) {
                case SPOT:
                    return sr.spot;
                case WRINKLE:
                    return sr.wrinkle;
                case TEXTURE:
                    return sr.texture;
                case DARK_CIRCLE:
                    return sr.darkCircle;
                case ALL:
                    return sr.totalScore;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * -1 marks a missing record, which drawAcneChart skips.
     */
    private static int getAcneGrade(AcneDaily.AcneRecord ar)
    {
        if (ar != null) {
            return ar.geaGrade;
        }
        return -1;
    }

    /**
     * The placeholder dates 0 and Long.MAX_VALUE get a blank label; one-day charts show times,
     * longer charts show month/day in a US locale so digits stay ASCII.
     */
    private String formatChartLabel(Date date, SkinCareDaily.Period period)
    {
        if (date.getTime() == 0 || date.getTime() == Long.MAX_VALUE) {
            return " ";
        } else {
            if (SkinCareDaily.Period.TITLE_1D == period) {
                return DateUtils.formatTime(date);
            } else {
                return new SimpleDateFormat("MM/dd", Locale.US).format(date);
            }
        }
    }

    /**
     * One-week charts label every slot; one-day charts label all slots up to 7, else only the
     * second and second-to-last. Longer periods label the first and last day and every
     * getDays()/6-th slot, so getDays() must be at least 6 there. With getDays() of 30, labels go
     * at 0, 5, 10, 15, 20, 25 and 29.
     */
    private boolean isLabelVisible(SkinCareDaily.Period period, int index, int size)
    {
        if (period == SkinCareDaily.Period.TITLE_1W) {
            return true;
        } else if (period == SkinCareDaily.Period.TITLE_1D) {
            if (size <= 7) {
                return true;
            } else if (index == 1 || index == size - 2) {
                return true;
            }
        } else {
            if (index == 0 || index == period.getDays() - 1) {
                return true;
            } else if (index % (period.getDays() / 6) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the skin line for one score. X is the position in the map, null slots included;
     * points exist only for non-null records, so point indices skip null slots. Y labels run 20 to
     * 80 in steps of 20.
     */
    private void drawSkinChart(
            Map<Date, SkinCareDaily.SkinRecord> skinRecords,
            SkinCareDaily.Period period,
            SkinCareDaily.Score score)
    {
        if (skinRecords == null || score == null) {
            return;
        }

        // Remembered so selectPeriod can redraw the same score while the acne tab is selected.
        this.chartScore = score;

        List<AxisValue> axisX = new ArrayList<>();
        List<AxisValue> axisY = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        int i = 0;
        int maxValue = 0;
        int minValue = 100;
        int skinRecordsSize = skinRecords.size();

        for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : skinRecords.entrySet()) {
            if (isLabelVisible(period, i, skinRecordsSize)) {
                axisX.add(new AxisValue(i).setLabel(formatChartLabel(entry.getKey(), period)));
            } else {
                axisX.add(new AxisValue(i).setLabel(""));
            }

            if (entry.getValue() != null) {
                SkinCareDaily.SkinRecord sr = entry.getValue();
                int scoreValue = getScoreValue(sr, score);
                values.add(new PointValue(i, scoreValue));

                if (scoreValue < minValue) minValue = scoreValue;
                if (scoreValue > maxValue) maxValue = scoreValue;
            }
            i++;
        }

        // One-day charts span their slots; longer periods always span getDays() slots, so a short
        // history keeps the full period width.
        int maxX;
        if (period == SkinCareDaily.Period.TITLE_1D) {
            maxX = axisX.size() - 1;
        } else {
            maxX = period.getDays() - 1;
        }

        for (i = 20; i < 100; i += 20) {
            axisY.add(new AxisValue(i).setLabel("" + i));
        }

        Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]));
        line.setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasLines(true);
        line.setAreaTransparency(30);
        // Point markers are drawn only when the x range has fewer than 30 slots.
        line.setHasPoints(maxX + 0 < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);

        this.skinChartData = new LineChartData(Collections.singletonList(line));

        // configure chart.
        this.skinChartData.setAxisXBottom(new Axis(axisX)
                .setTextSize(9)
                .setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color))
        );

        this.skinChartData.setAxisYLeft(new Axis(axisY)
                .setTextSize(9)
                .setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.transparent))
        );

        this.skinChart.setChartRenderer(this.skinChart.getChartRenderer());
        this.skinChart.setChartPadding(20, 0, 20, 0);
        this.skinChart.setLineChartData(this.skinChartData);
        // Outside acne mode, or on one-day charts, the newest point and last label are selected,
        // which fires SkinChartTouchListener and shows that record.
        if (!initAcne || this.period == SkinCareDaily.Period.TITLE_1D) {
            this.skinChart.setValueSelectionEnabled(true);
            this.skinChart.getAxesRenderer().setSelectedLabelIndex(skinRecords.size() - 1);
            this.skinChart.selectValue(new SelectedValue(this.skinChartData.getLines().size() - 1,
                    values.size() - 1, SelectedValue.SelectedValueType.LINE));
        }

        this.skinChart.setZoomEnabled(false);
        this.skinChart.setScrollEnabled(false);

        this.setChartViewport(0, maxX, -1, -1, this.skinChart);
    }

    /**
     * Builds the acne line: grades become y values through toChartY, missing grades are skipped,
     * and the y axis has five labels from 0 to "4+".
     */
    private void drawAcneChart(
            Map<Date, AcneDaily.AcneRecord> acneRecords,
            SkinCareDaily.Period period)
    {
        if (acneRecords == null) {
            return;
        }

        List<AxisValue> axisX = new ArrayList<>();
        List<AxisValue> axisY = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        int i = 0;
        int acneRecordsSize = acneRecords.size();

        for (Map.Entry<Date, AcneDaily.AcneRecord> entry : acneRecords.entrySet()) {
            if (isLabelVisible(period, i, acneRecordsSize)) {
                axisX.add(new AxisValue(i).setLabel(formatChartLabel(entry.getKey(), period)));
            } else {
                axisX.add(new AxisValue(i).setLabel(""));
            }

            if (entry.getValue() != null) {
                int grade = getAcneGrade(entry.getValue());
                if (grade > -1) {
                    values.add(new PointValue(i, toChartY(grade)));
                }
            }
            i++;
        }

        int maxX;
        if (period == SkinCareDaily.Period.TITLE_1D) {
            maxX = axisX.size() - 1;
        } else {
            maxX = period.getDays() - 1;
        }

        for (i = 0; i <= 4; i++) {
            axisY.add(new AxisValue(toChartY(i)).setLabel("" + i + (i == 4 ? "+" : "")));
        }

        Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setAreaColor(ContextCompat.getColor(this, R.color.skin_care_acne_light_color));
        line.setPointColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasLines(true);
        line.setAreaTransparency(30);
        line.setHasPoints(maxX + 0 < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);

        this.acneChartData = new LineChartData(Collections.singletonList(line));

        // configure chart.
        this.acneChartData.setAxisXBottom(new Axis(axisX)
                .setTextSize(9)
                .setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color))
        );

        this.acneChartData.setAxisYLeft(new Axis(axisY)
                .setTextSize(9)
                .setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.transparent))
        );

        this.acneChart.setChartRenderer(this.acneChart.getChartRenderer());
        this.acneChart.setChartPadding(20, 0, 20, 0);
        this.acneChart.setLineChartData(this.acneChartData);

        // In acne mode or one-day view the newest point is selected; otherwise the point for the
        // acne record on the shown skin record's day, if one exists.
        if (initAcne || this.period == SkinCareDaily.Period.TITLE_1D) {
            this.acneChart.setValueSelectionEnabled(true);
            this.acneChart.getAxesRenderer().setSelectedLabelIndex(acneRecords.size() - 1);
            this.acneChart.selectValue(new SelectedValue(this.acneChartData.getLines().size() - 1,
                    values.size() - 1, SelectedValue.SelectedValueType.LINE));
        } else if (this.currentSkinRecord != null) {
            int index = this.indexOfAcneRecord(this.findAcneRecordForDate(this.currentSkinRecord.date));
            if (index > -1) {
                this.acneChart.selectValue(new SelectedValue(this.acneChartData.getLines().size() - 1,
                        index, SelectedValue.SelectedValueType.LINE));
            }
        }

        this.acneChart.setZoomEnabled(false);
        this.acneChart.setScrollEnabled(false);

        this.setChartViewport(0, maxX, -1, -1, this.acneChart);
    }

    /**
     * Viewport arguments are left, top, right, bottom. The maximum viewport spans 0..maxX by
     * 0..100; every call in this class passes -1 for both y bounds, so the current viewport also
     * shows the full 0..100 range.
     */
    private void setChartViewport(float minX, float maxX, float minY, float maxY, LineChartView chart)
    {
        Viewport defaultCamera = new Viewport(0, 100, maxX, 0);
        float offset = 0.9f;
        Viewport camera = minY > -1 && maxY > -1 ?
                new Viewport(minX, (minY + 100) / 2, maxX, maxY * offset) :
                new Viewport(minX, 100, maxX, 0);
        chart.setMaximumViewport(defaultCamera);
        chart.setCurrentViewport(camera);
    }

    /**
     * Rewrites the skin points in place for a new score without rebuilding the chart; the counter
     * advances only on non-null records so it matches the point order drawSkinChart used. The line
     * data must come from the same skinChartRecords.
     */
    private void updateChartColors(SkinCareDaily.Score score)
    {
        if (this.skinChartRecords != null && !this.skinChartRecords.isEmpty()) {
            int i = 0;
            int maxValue = 0;
            int minValue = 100;

            for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : this.skinChartRecords.entrySet()) {
                SkinCareDaily.SkinRecord sr = entry.getValue();
                if (sr != null) {
                    PointValue value = this.skinChartData.getLines().get(0).getValues().get(i);
                    int scoreValue = getScoreValue(sr, score);
                    value.set(value.getX(), scoreValue);

                    if (scoreValue < minValue) minValue = scoreValue;
                    if (scoreValue > maxValue) maxValue = scoreValue;

                    i++;
                }
            }

            this.setChartViewport(skinChart.getCurrentViewport().left,
                    skinChart.getCurrentViewport().right, -1, -1, skinChart);
        }

        // Line colors follow the score's entries in scoreColors and scoreLightColors, then the
        // change is animated.
        if (this.skinChartData != null &&
                this.skinChartData.getLines().get(0) != null) {
            this.skinChartData.getLines().get(0)
                    .setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]))
                    .setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]))
                    .setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        }

        if (this.skinChart != null) this.skinChart.startDataAnimation();
    }

    /**
     * Sets every point's y to a random value from 0 up to 80, keeping x.
     */
    private void animateChartJitter()
    {
        for (Line line : this.skinChartData.getLines()) {
            for (PointValue value : line.getValues()) {
                value.set(value.getX(), (float) Math.random() * 80f);
            }
        }
    }

    // Update new SkinRecords
    @Override
    public void onSkinRecordsUpdated(final SkinCareDaily.Period periodLoaded, final TreeMap<Date, SkinCareDaily.SkinRecord> srs)
    {
        // Marks that one-day data has arrived so the one-day tab does not request another refresh.
        if (SkinCareDaily.Period.TITLE_1D == periodLoaded) {
            this.oneDayLoaded = true;
        }

        // One-day updates apply only while today is shown and longer updates only while it is not;
        // the redraw uses the period currently on screen, not the one loaded.
        if ((SkinCareDaily.Period.TITLE_1D == periodLoaded && this.showingToday) ||
                (SkinCareDaily.Period.TITLE_1D != periodLoaded && !this.showingToday)) {
            SkinCareDaily.SkinRecord previousRecord = this.currentSkinRecord;
            this.onSkinRecordsLoaded(this.period, srs);
        }

        // The skin red dot is set from every update, even one not drawn.
        updateRedDot(skinRedDot, srs.keySet());
    }

    //Update new AcneRecords
    @Override
    public void onAcneRecordsUpdated(final SkinCareDaily.Period periodLoaded, final TreeMap<Date, AcneDaily.AcneRecord> ars)
    {
        // Same filter as for skin; periodLoaded is passed to setAcneRecords, which uses it to pick
        // the tab in acne mode.
        if ((SkinCareDaily.Period.TITLE_1D == periodLoaded && this.showingToday) ||
                (SkinCareDaily.Period.TITLE_1D != periodLoaded && !this.showingToday)) {
            this.setAcneRecords(ars, periodLoaded);
            this.showAcnePeriod(this.period, true);
        }

        updateRedDot(acneRedDot, ars.keySet());
    }

    /**
     * Shows the dot when none of the dates is today, including for an empty set.
     */
    private void updateRedDot(View view, Set<Date> dates)
    {
        Date today = new Date();
        boolean noRecordToday = true;

        for (Date date : dates) {
            if (DateUtils.isSameDay(today, date)) {
                noRecordToday = false;
                break;
            }
        }

        view.setVisibility(noRecordToday ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * First non-null chart record on the same calendar day, or null.
     */
    private SkinCareDaily.SkinRecord findSkinRecordForDate(final Date date)
    {
        if (this.skinChartRecords == null) {
            return null;
        }

        SkinCareDaily.SkinRecord record = null;
        for (SkinCareDaily.SkinRecord cursor : this.skinChartRecords.values()) {
            if (cursor != null && DateUtils.isSameDay(date, cursor.date)) {
                record = cursor;
                break;
            }
        }

        return record;
    }

    /**
     * Point index of a record on the skin line: only non-null entries count and dates must be
     * exactly equal. With {d1: A, d2: null, d3: B}, B gives 1; null or absent gives -1.
     */
    private int indexOfSkinRecord(final SkinCareDaily.SkinRecord sr)
    {
        if (sr == null) {
            return -1;
        }

        int result = 0;
        for (SkinCareDaily.SkinRecord cursor : skinChartRecords.values()) {
            if (cursor != null) {
                if (cursor.date.equals(sr.date)) {
                    return result;
                } else {
                    result++;
                }
            }
        }

        return -1;
    }

    /**
     * Acne counterpart of findSkinRecordForDate.
     */
    private AcneDaily.AcneRecord findAcneRecordForDate(final Date date)
    {
        if (this.acneChartRecords == null) {
            return null;
        }

        AcneDaily.AcneRecord record = null;
        for (AcneDaily.AcneRecord cursor : this.acneChartRecords.values()) {
            if (cursor != null && DateUtils.isSameDay(date, cursor.date)) {
                record = cursor;
                break;
            }
        }

        return record;
    }

    /**
     * Acne counterpart of indexOfSkinRecord, matching the point order drawAcneChart uses for
     * records with a grade.
     */
    private int indexOfAcneRecord(final AcneDaily.AcneRecord ar)
    {
        if (ar == null) {
            return -1;
        }

        int result = 0;
        for (AcneDaily.AcneRecord cursor : acneChartRecords.values()) {
            if (cursor != null) {
                if (cursor.date.equals(ar.date)) {
                    return result;
                } else {
                    result++;
                }
            }
        }

        return -1;
    }

    /**
     * Compares, off the main thread, the time of the newest stored record over a three-month fill
     * with the given record's time. Any exception, such as an empty map, counts as no update; true
     * sets skinUpdatePending, which stays set.
     */
    private void checkSkinUpdate(final SkinCareDaily.SkinRecord latestRecord)
    {
        final SkinCareDaily.SkinRecord tmp = latestRecord;
        new PromisedTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean run(Void aVoid) throws PromisedTask.TaskError
            {
                TreeMap<Date, SkinCareDaily.SkinRecord> skin = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                skin = SkinCareDaily.fillPeriod(new Date(), skin, SkinCareDaily.Period.TITLE_3M, false);
                try {
                    if (skin.lastEntry().getValue().time.getTime() != tmp.time.getTime()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute(null)
                .done(new PromisedTask.Callback<Boolean>()
                {
                    @Override
                    protected void onDone(Boolean aBoolean)
                    {
                        if (aBoolean) {
                            skinUpdatePending = true;
                        }
                    }
                });
    }

    /**
     * A missing cart id hides the badge; otherwise the cart is queried, with the checkout page's
     * cookies when a checkout just happened, and the callback runs only while the activity check
     * passes.
     */
    private void loadCartCount()
    {
        this.cartId = this.cartWidget.getCartId();
        if (this.cartId == null) {
            this.updateCartBadge(0);
            return;
        }

        Checker.Condition activityCondition = PermissionChecker.forActivity(this);
        String cookie = null;
        if (!TextUtils.isEmpty(this.pendingCartUrl)) {
            cookie = CookieManager.getInstance().getCookie(this.pendingCartUrl);
            this.pendingCartUrl = null;
        }
        FutureHelper.addCallback(NetworkStore.INSTANCE.queryShoppingCart(cartId, cookie), PermissionChecker.guard(activityCondition, new FutureCallback<QueryShoppingCartResponse>()
        {
            @Override
            public void onSuccess(QueryShoppingCartResponse result)
            {
                // A response without a cart id hides the cart; failures are only logged, leaving
                // the badge unchanged.
                if (result != null && result.cartId != null) {
                    cartId = Long.valueOf(result.cartId);
                    updateCartBadge(result.totalQuantity);
                    cartWidget.updateCart(result.cartId, result.totalQuantity);
                } else {
                    cartContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                Log.d("SkinCareDailyActivity", "", throwable);
            }
        }));
    }

    /**
     * Hidden at 0; counts of 100 or more read "99+", so 150 shows "99+" and 42 shows "42".
     */
    private void updateCartBadge(int totalQuantity)
    {
        this.cartContainer.setVisibility(totalQuantity > 0 ? View.VISIBLE : View.GONE);
        this.cartCount.setText(totalQuantity < 100 ? String.valueOf(totalQuantity) : "99+");
    }

    /**
     * Resets per-visit dedupe lists so products and brand icons are reported again.
     */
    private void clearTrackingSets()
    {
        if (!CollectionUtils.isEmpty(this.pendingCookies)) {
            this.pendingCookies.clear();
        }
        this.productShownIds.clear();
        this.brandIconShownIds.clear();
    }

    /**
     * Sets the brand and, for a real brand, simulates a click on the ALL tab; if ALL is already
     * selected that click returns early and only the brand changes.
     */
    public void selectBrand(SkinCareBrand brand)
    {
        setCurrentBrand(brand);
        if (this.currentBrand != SkinCareBrand.nullBrand) {
            this.scoreClickListener.onClick(this.scoreHolders[SkinCareDaily.Score.ALL.ordinal()].getView());
        }
    }

    /**
     * Loads the brand icon, reports it once, shows the picker indicator only when more than one
     * brand exists, and colors the border by score; ACNE keeps the current border.
     */
    public void setCurrentBrand(SkinCareBrand brand)
    {
        this.currentBrand = brand;
        Glide.with(this).load(Uri.parse(this.currentBrand.getIconUrl())).into(this.brandIcon);
        trackBrandIconShow(this.currentBrand.getId());
        this.brandIndicator.setVisibility(this.brands.size() > 1 ? View.VISIBLE : View.GONE);
        switch (this.selectedScore) {
            case SPOT:
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                break;
            case WRINKLE:
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                break;
            case TEXTURE:
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                break;
            case DARK_CIRCLE:
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                break;
            case ALL:
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new adapter and horizontal layout for the product strip. An empty list for a skin
     * score falls back to a random brand, and an empty result hides the panel. The old scroll
     * listener is removed before the new one is added, so only one tracks visibility, and snapping
     * is on only when expanded.
     */
    private void bindProductMenu(List<Product> products, boolean expanded)
    {
        List<Product> shownProducts;
        if (CollectionUtils.isEmpty((Collection) products) && this.selectedScore != SkinCareDaily.Score.ACNE) {
            shownProducts = pickRandomBrandProducts(products);
        } else {
            shownProducts = products;
        }
        if (CollectionUtils.isEmpty((Collection) shownProducts)) {
            this.productPanel.setVisibility(View.GONE);
        }
        this.productMenuAdapter = new ProductMenuAdapter(this, shownProducts, expanded, this.selectedScore, this.productMenuClickListener, this.productMenuSelectListener);
        this.productGrid.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.productGrid.setAdapter(this.productMenuAdapter);
        this.productGrid.removeOnScrollListener(this.productScrollListener);
        this.productScrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                trackProductShow();
                trackRoutineShow();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
        };
        this.productGrid.addOnScrollListener(this.productScrollListener);
        if (expanded) {
            this.recyclerSnapHelper.attachToRecyclerView(this.productGrid);
        } else {
            this.recyclerSnapHelper.attachToRecyclerView((RecyclerView) null);
        }
    }

    /**
     * Does nothing without a product URL. Skin-score products open in the web shop; shoppable ones
     * hide its top bar and mark the cart pending for onResume. Acne products open their store URL
     * in the web viewer.
     */
    private void openProductDetail(Product product)
    {
        if (TextUtils.isEmpty(product.getProductUrl())) {
            return;
        }
        if (this.selectedScore != SkinCareDaily.Score.ACNE) {
            YMKSkinDiary.setSessionSourceId("more_info").productId(product.getProductId()).page(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
            Intent intent = new Intent(this, PfWebShopActivity.class);
            intent.putExtra("RedirectUrl", product.getProductUrl());
            if (!product.isShoppable()) {
                intent.putExtra("Title", Globals.getInstance().getString(R.string.app_name));
            } else {
                this.cartPending.set(true);
                intent.putExtra("HideTopBar", true);
            }
            startActivity(intent);
        } else {
            YMKSkinDiary.setSessionSourceId("find_store").productId(product.getProductId()).page(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
            Intent intent = new Intent(this, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", product.getStoreUrl());
            startActivity(intent);
        }
    }

    /**
     * Collapsed state: the left container returns to its place, the back arrow hides, and the
     * strip is rebuilt unexpanded.
     */
    private void hideBrandMenu()
    {
        this.bottomLeftContainer.setTranslationX(0.0F);
        this.backMenu.setVisibility(View.INVISIBLE);
        bindProductMenu(getDisplayedProducts(), false);
    }

    /**
     * Expanded state: the left container shifts by the f_40dp dimension, the back arrow shows, and
     * the strip is rebuilt with snapping.
     */
    private void showBrandMenu()
    {
        float offset = DimensionUtils.getDimensionPixelSize(R.dimen.f_40dp);
        this.backMenu.setVisibility(View.VISIBLE);
        this.bottomLeftContainer.setTranslationX(offset);
        bindProductMenu(getDisplayedProducts(), true);
    }

    /**
     * A tap on the collapsed strip expands it and selects the tapped item; showBrandMenu replaces
     * the adapter first, so selection and scrolling apply to the new one. In the expanded strip,
     * shoppable skin-score products go to the cart unless sold out, and others open their info
     * page.
     */
    private void onProductMenuItemClick(int position)
    {
        if (!this.productMenuAdapter.isExpanded()) {
            YMKSkinDiary.setSessionSourceId("product_detail_show").send();
            showBrandMenu();
            this.productMenuAdapter.setSelection(position);
            RecyclerViewUtils.scrollToPosition(this.productGrid, position);
            Product product = ((ProductMenuAdapter.ProductItem) this.productMenuAdapter.getSelectedItem()).getProduct();
            new ProductDetailShowEvent(SkinCareFeatureName.fromScore(this.selectedScore), product.getProductId()).send();
        } else {
            this.productMenuAdapter.setSelection(position);
            final Product product = ((ProductMenuAdapter.ProductItem) this.productMenuAdapter.getSelectedItem()).getProduct();
            if (product.isShoppable() && this.selectedScore != SkinCareDaily.Score.ACNE) {
                if (product.isSoldOut()) {
                    ToastUtils.showTextRes(R.string.ycs_sold_out);
                } else {
                    // The widget's current cart id is sent so the product is added to the same
                    // cart; the response updates the badge, the widget and the event.
                    Long currentCartId = this.cartWidget.getCartId();
                    FutureHelper.addCallback(NetworkStore.INSTANCE.addProduct(product.getProductId(), currentCartId), new FutureCallback<AddProductResponse>()
                    {
                        @Override
                        public void onSuccess(AddProductResponse response)
                        {
                            if (response != null && response.cartId != null) {
                                cartId = Long.valueOf(response.cartId);
                                updateCartBadge(response.totalQuantity);
                                cartWidget.updateCart(response.cartId, response.totalQuantity);
                                ToastUtils.showTextRes(R.string.skin_add_to_cart);
                                YMKSkinDiary.setSessionSourceId("add_cart").productId(product.getProductId()).page(YMKSkinDiary.Page.fromScore(selectedScore))
                                        .send();
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable)
                        {
                            if (YMKNetworkAPI.isNetworkConnected()) {
                                ToastUtils.showTextRes(R.string.skin_add_to_cart_failed);
                            } else {
                                ToastUtils.showTextRes(R.string.network_not_available);
                            }
                        }
                    });
                }
            } else {
                YMKSkinDiary.setSessionSourceId("more_info").productId(product.getProductId()).page(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
                Intent intent = new Intent(this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getProductUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * In acne mode the first item's routine is reported once until the next onPause.
     */
    private void trackRoutineShow()
    {
        if (this.selectedScore == SkinCareDaily.Score.ACNE && this.productMenuAdapter.getItem(0) != null) {
            String routine = ((ProductMenuAdapter.ProductItem) this.productMenuAdapter.getItem(0)).getProduct().getRoutine();
            if (!this.routineShownIds.contains(routine)) {
                YMKSkinDiary.setSessionSourceId("product_routine_show").routine(routine).page(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
                this.routineShownIds.add(routine);
            }
        }
    }

    /**
     * Reports each newly visible product once, skipped while the brand dialog is open; the tracker
     * is reset so only positions seen since the last call count.
     */
    private void trackProductShow()
    {
        if (this.productViewTracker == null) {
            return;
        }
        if (this.brandListingDialog != null && this.brandListingDialog.isShowing()) {
            return;
        }
        for (Integer position : this.productViewTracker.collectVisiblePositions()) {
            ProductMenuAdapter.ProductItem item = (ProductMenuAdapter.ProductItem) this.productMenuAdapter.getItem(position.intValue());
            if (item != null) {
                Product product = item.getProduct();
                if (!this.productShownIds.contains(product.getProductId())) {
                    this.productShownIds.add(product.getProductId());
                    YMKSkinDiary.Builder event = YMKSkinDiary.setSessionSourceId("product_show").productId(product.getProductId()).page(YMKSkinDiary.Page.fromScore(this.selectedScore));
                    if (this.selectedScore != SkinCareDaily.Score.ACNE) {
                        event.brandId(this.currentBrand.getId());
                    }
                    event.send();
                }
            }
        }
        this.productViewTracker.reset();
    }

    /**
     * Reports each brand icon once until clearTrackingSets, skipped while the brand dialog is
     * open.
     */
    private void trackBrandIconShow(String brandId)
    {
        if (this.brandListingDialog != null && this.brandListingDialog.isShowing()) {
            return;
        }
        if (!this.brandIconShownIds.contains(brandId)) {
            this.brandIconShownIds.add(brandId);
            YMKSkinDiary.setSessionSourceId("brand_icon_show").brandId(brandId).page(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
        }
    }

    /**
     * Sends the counts only when there are any, and always clears the map in place; after a dialog
     * dismissal that is the map object the dialog returned.
     */
    private void sendBrandListShow()
    {
        if (!this.brandListShown.isEmpty()) {
            YMKSkinDiary.setSessionSourceId("brand_list_show").brandCounts(this.brandListShown).send();
        }
        this.brandListShown.clear();
    }

    private void sendBrandListClick()
    {
        if (!this.brandListClicked.isEmpty()) {
            YMKSkinDiary.setSessionSourceId("brand_list_click").brandCounts(this.brandListClicked).send();
        }
        this.brandListClicked.clear();
    }

    // Maps an acne grade (0..4+) to a chart Y value; higher grades are drawn lower.
    private int toChartY(int grade)
    {
        return (4 - (grade > 4 ? 4 : grade)) * 20 + 10;
    }

    /**
     * Wraps one score tab: its value and label, the score container and a camera button shown when
     * there is no data. Fields stay null when the tab view or child is missing, and each method
     * checks them.
     */
    private class ScoreHolder
    {
        private TextView scoreValue, scoreText;
        private final View view;
        private View scoreContainer, cameraButton;
        private final boolean isAcne;

        ScoreHolder(View view, final int index)
        {
            this.view = view;
            // Only the acne tab's camera button opens the acne camera, and only its value is
            // capped at "4+".
            this.isAcne = index == SkinCareDaily.Score.ACNE.ordinal();
            if (this.view != null) {
                this.scoreValue = (TextView) this.view.findViewById(R.id.score_value);
                this.scoreText = (TextView) this.view.findViewById(R.id.score_text);
                this.scoreContainer = this.view.findViewById(R.id.score_container);
                this.cameraButton = this.view.findViewById(R.id.camera_button);
            }

            if (this.cameraButton != null) {
                this.cameraButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        trackScoreEvent();
                        YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_RING, null);
                        YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_RING, null);

                        Intent intent = new Intent(SkinCareDailyActivity.this, isAcne ? AcneCamActivity.class : SkinCareActivity.class);
                        intent.putExtra(DimensionUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        startActivity(intent);
                    }

                    private void trackScoreEvent()
                    {
                        // Tracking ids in Score ordinal order, indexed by the holder's index.
                        String sourceId = new String[]{"all", "spot", "wrinkle", "texture", "dark_circle", "acne"}[index];

                        YMKSkinDiary
                                .setSessionSourceId(sourceId)
                                .send();
                    }
                });
            }
        }

        /**
         * Negative values show an empty value and the camera button; the tab is enabled when value
         * is above 0 or data is available. setScore(-1, false) shows the camera, setScore(0,
         * false) a disabled "0", and an acne value of 5 reads "4+".
         */
        public void setScore(int value, boolean dataAvailable)
        {
            if (this.scoreValue != null) {
                this.scoreValue.setText(value >= 0 ? (this.isAcne && value >= 4 ? "4+" : String.valueOf(value)) : "");
            }
            boolean showCameraButton = value < 0;
            this.setCameraVisible(showCameraButton);
            this.updateEnabled(value, value > 0 || dataAvailable);
        }

        /**
         * Changes selection and label weight only when the state differs, and returns whether this
         * holder's view is tabView.
         */
        boolean setSelectedIfMatch(View tabView)
        {
            boolean selected = false;
            if (this.view != null) {
                selected = this.view == tabView;
                if ((selected) != (this.view.isSelected())) {
                    this.view.setSelected(selected);
                    this.scoreText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }

            return selected;
        }

        /**
         * A tab without data is deselected and disabled; its label stays enabled when value is -1,
         * because the camera button is then what the tab shows.
         */
        public void updateEnabled(int value, boolean dataAvailable)
        {
            if (this.view == null) {
                return;
            }

            if (this.view.isSelected() && !dataAvailable) {
                this.view.setSelected(false);
            }

            this.view.setEnabled(dataAvailable);

            if (this.scoreContainer != null) {
                this.scoreContainer.setEnabled(dataAvailable);
            }

            if (this.scoreValue != null) {
                this.scoreValue.setEnabled(dataAvailable);
            }

            if (this.scoreText != null) {
                this.scoreText.setEnabled(
                        value == -1 /*camera button displayed*/ ||
                                dataAvailable);
            }
        }

        /**
         * Swaps the score container for the camera button, deselects the tab when the camera
         * shows, and makes the label normal weight then; otherwise the label keeps its current
         * style.
         */
        private void setCameraVisible(boolean visible)
        {
            if (this.cameraButton != null) {
                this.cameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            if (this.scoreContainer != null) {
                this.scoreContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
            }

            if (this.view != null) {
                boolean selected = this.view.isSelected();
                if (selected && visible) {
                    this.view.setSelected(!visible);
                }
            }

            if (this.scoreText != null) {
                Typeface tf = this.scoreText.getTypeface();
                this.scoreText.setTypeface(null, visible || tf == null ? Typeface.NORMAL : tf.getStyle());
            }
        }

        public View getView()
        {
            return this.view;
        }
    }

    // Selecting a point on the skin chart shows that record and the matching acne record.
    private class SkinChartTouchListener implements LineChartOnValueSelectListener
    {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value)
        {
            // X equals the position in skinChartRecords, null slots included, so toArray at that
            // index gives the touched day's record.
            int index = (int) value.getX();
            if (index >= 0 &&
                    SkinCareDailyActivity.this.skinChartRecords != null &&
                    index < SkinCareDailyActivity.this.skinChartRecords.size()) {
                SkinCareDaily.SkinRecord sr = (SkinCareDaily.SkinRecord)
                        (SkinCareDailyActivity.this.skinChartRecords.values().toArray())[index];
                SkinCareDailyActivity.this.showSkinRecord(sr, null);

                // Checked only until an update is found.
                if (SkinCareDailyActivity.this.currentSkinRecord != null &&
                        !SkinCareDailyActivity.this.skinUpdatePending) {
                    SkinCareDailyActivity.this.checkSkinUpdate(SkinCareDailyActivity.this.currentSkinRecord);
                }

                // For longer periods the acne record on the same day is shown and selected on the
                // acne chart, with index -1 when that day has none.
                if (SkinCareDailyActivity.this.period != SkinCareDaily.Period.TITLE_1D && sr != null) {
                    AcneDaily.AcneRecord ar = findAcneRecordForDate(sr.date);
                    selectAcneRecord(ar, true);

                    int acneIndex = indexOfAcneRecord(ar);
                    if (acneChart != null && acneChartData != null) {
                        acneChart.setSelectValue(new SelectedValue(acneChartData.getLines().size() - 1,
                                acneIndex, SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected()
        {

        }
    }

    private class AcneChartTouchListener implements LineChartOnValueSelectListener
    {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value)
        {
            // X equals the position in acneChartRecords, null slots included.
            int index = (int) value.getX();
            if (index >= 0 &&
                    SkinCareDailyActivity.this.acneChartRecords != null &&
                    index < SkinCareDailyActivity.this.acneChartRecords.size()) {
                AcneDaily.AcneRecord ar = (AcneDaily.AcneRecord)
                        (SkinCareDailyActivity.this.acneChartRecords.values().toArray())[index];
                SkinCareDailyActivity.this.selectAcneRecord(ar, true);

                // For longer periods the skin record on the same day is shown; passing the acne
                // date makes a missing skin record on today show camera buttons instead of zeros.
                if (SkinCareDailyActivity.this.period != SkinCareDaily.Period.TITLE_1D && ar != null) {
                    SkinCareDaily.SkinRecord sr = findSkinRecordForDate(ar.date);
                    showSkinRecord(sr, ar.date);
                    int skinIndex = indexOfSkinRecord(sr);
                    if (skinChart != null && skinChartData != null) {
                        skinChart.setSelectValue(new SelectedValue(skinChartData.getLines().size() - 1,
                                skinIndex, SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected()
        {

        }
    }

    /**
     * Syncs when connectivity goes from off to on. connected starts from the state at construction
     * and follows every change received here.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver
    {
        private boolean connected;

        public NetworkChangeReceiver(Context context)
        {
            this.connected = ConnectionUtils.isConnected(context);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a change from disconnected to connected starts both syncs; any other broadcast
            // just records the current state.
            boolean connected = ConnectionUtils.isConnected(context);
            if (!this.connected && connected) {
                this.connected = true;

                SkinCareDaily.sync();
                AcneDaily.sync();
            }
            this.connected = connected;
        }
    }

    /**
     * Carries the background step's result in loadDiaryData to the main thread: the starting maps,
     * the chosen period and whether the whole log should be refreshed.
     */
    private class SkinDiaryResult
    {
        SkinCareDaily.Period period;
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
        TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
        boolean queryWholeLog;

        SkinDiaryResult(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords,
                        TreeMap<Date, AcneDaily.AcneRecord> acneRecords,
                        SkinCareDaily.Period period,
                        boolean queryWholeLog)
        {
            this.skinRecords = skinRecords;
            this.acneRecords = acneRecords;
            this.period = period;
            this.queryWholeLog = queryWholeLog;
        }
    }
}
