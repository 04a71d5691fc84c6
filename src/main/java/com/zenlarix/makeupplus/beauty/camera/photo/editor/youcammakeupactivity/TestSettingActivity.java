/*
 * Hosts a developer test-settings screen that shows build and server facts, offers cleanup, export
 * and crash tools, and edits the overrides held by the TestConfigHelper singleton. Fixed rows go
 * into the info, clean, hot and IAP lists once in onCreate, while the setting-file list is torn
 * down and rebuilt from TestConfigHelper whenever it is reloaded. Switch and dialog edits mostly
 * change only the row's shown value and enable the apply button, which serves as the
 * unsaved-changes flag. Apply first runs cache cleanup, then copies every row back into
 * TestConfigHelper on an io thread, saves, rebuilds the list and asks to relaunch. Deleting the
 * config file and switching servers follow similar clean-then-restart paths.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.BeautyCircleNavigator;
import com.cyberlink.youcammakeup.jniproxy.CommonJNI;
import com.facebook.device.yearclass.YearClass;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity.FragmentActivityNavigator;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner.BannerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.WorkManagerTestDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BaseConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper.CameraConfigValue;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.DownloadItemUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.MakeupDownloadTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuTestTools;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CleanHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.PermissionHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.banner.BannerUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.PurchasePreferences;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.about.AppInfoProvider;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.PfCommon;
import com.pf.common.android.AppFiles;
import com.pf.common.checks.ObjectUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.CrashMaker;
import com.pf.common.futures.FluentFutures;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.io.IO;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.permission.PermissionFlow;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.NetworkRecord;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.CameraFeatureChecker;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.PfCameraFactory;

import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import w.PreferenceView;
import w.dialogs.AlertDialog;

/**
 * Single screen whose row fields, override flags and apply-button state are shared by the many
 * click listeners below; all of them assume they run on the main thread unless a scheduler is
 * named.
 */
public class TestSettingActivity
        extends BaseFragmentActivity
{
    /**
     * Pattern for the export folder name: date and time joined by an underscore, with hyphens
     * instead of colons so the name is usable as a directory name; Locale.US keeps the digits
     * ASCII whatever the device locale is.
     */
    private static final SimpleDateFormat fileNameDateFormat= new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * Row views for the settings list. populateSettingList reassigns them every time it rebuilds
     * the list, and saveTestConfig reads their current value or checked state back when applying.
     */
    private PreferenceView enableRetrieveSkinRecordPreference;
    private PreferenceView skinCareScoreInputPreference;
    private PreferenceView forceOpeningTutorialPreference;
    private PreferenceView showSkuDownloadToastPreference;
    private PreferenceView showSkuDebugInfoToastPreference;
    private PreferenceView enableGcButtonPreference;
    private PreferenceView videoConsultFreeButtonPreference;
    private PreferenceView videoConsultFrameDumperPreference;
    private PreferenceView videoConsultFrameDumperDecodePreference;
    private PreferenceView adaptiveCameraFpsPreference;
    private PreferenceView webContentDebugPreference;
    private PreferenceView makeupCamSaveOriginalPreference;
    private PreferenceView acneSaveOriginalPreference;
    private PreferenceView videoConsultRequestHdPreference;
    private PreferenceView videoConsultProvideHdPreference;
    private PreferenceView videoConsultForceCbrPreference;
    private PreferenceView downloadMoreMakeupPreference;
    private PreferenceView filterLayoutPreference;
    private PreferenceView forceGpuBenchmarkPreference;
    private PreferenceView printNetworkRequestPreference;
    private PreferenceView liveEyeContactPreference;
    /**
     * Built once in populateMainLists and updated by refreshBcServer, so it may be null only
     * before onCreate has filled the info list.
     */
    private PreferenceView bcServerPreference;
    private PreferenceView forceAdSourcePreference;
    private PreferenceView admobMediationPreference;
    private PreferenceView bannerMediationPreference;
    /**
     * Shows the advertising id; refreshStatus fills it on every resume, and saveTestConfig writes
     * its text back as the configured advertising id.
     */
    private PreferenceView advertisingIdPreference;
    private PreferenceView cameraLibraryPreference;
    private PreferenceView faceOrientationPreference;
    private PreferenceView cameraConfigPreference;
    private PreferenceView cameraMirrorPreference;
    private PreferenceView testServerPreference;
    private PreferenceView countryPreference;
    private PreferenceView ipCountryPreference;
    private PreferenceView skuBypassDateCheckPreference;
    private PreferenceView testUpgradeFailedPreference;
    private PreferenceView dbIntegrityPreference;
    private PreferenceView debugLiveFpsPreference;
    private PreferenceView consultationFastPassPreference;
    private PreferenceView forceConsultationCountlyPreference;
    private PreferenceView enableMemoryToastPreference;
    private PreferenceView bannerAdUnitPreference;
    private PreferenceView checkIntervalPreference;
    private PreferenceView idleTimePreference;

    /**
     * Order matters: the layout must be set before populateMainLists looks up the list containers,
     * and both steps must finish before onResume, because refreshStatus there uses
     * advertisingIdPreference and deleteFileButton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.debug("TEST_SETTING", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        populateMainLists();
        bindBottomButtons();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the paused-page marker that onPause sets, so it names this page only while the
        // screen is in the background.
        Globals.getInstance().setPausedPage(null);

        Log.debug("TEST_SETTING", "onResume");
        // Reloads the config on every resume, so a config file created or removed elsewhere is
        // reflected in the delete button's enabled state.
        refreshStatus();
        refreshBcServer();

    }

    @Override
    protected void onPause()
    {
        // Records this page as the paused one before the base class handles the pause; onResume
        // clears it again.
        Globals.getInstance().setPausedPage("testSettingPage");
        super.onPause();
    }

    @Override
    public boolean handleBack()
    {
        // An enabled apply button means at least one row was edited but not applied; those edits
        // live only in the row views and are lost once the activity finishes.
        if (applyButton.isEnabled()) {
            ToastUtils.show((CharSequence)"Did not write file, change discard !!!");
        }
        finish();
        // finish() has already run, so isFinishing() is true at this point and the method reports
        // the back press as handled whatever the base class returns.
        return super.handleBack() || isFinishing();
    }


    /**
     * Any toggle, on or off, only flags the row as changed; the new checked state reaches
     * TestConfigHelper when saveTestConfig runs on apply.
     */
    private final CompoundButton.OnCheckedChangeListener testSwitchListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked)
        {
            markChanged(PreferenceView.fromButton(button));
        }
    };


    /**
     * Lambda form that forwards to onSwitchCheckedChanged, which adds an immediate side effect
     * when a switch is turned off.
     */
    private final CompoundButton.OnCheckedChangeListener iapSwitchListener = (button, checked)->{

        onSwitchCheckedChanged(button, checked);

    };

    /**
     * Unlike the test switches, turning this switch off acts at once: the saved subscription and
     * the account-hold info are cleared without waiting for apply, while turning it on only flags
     * the row.
     */
    private void onSwitchCheckedChanged(CompoundButton button, boolean checked)
    {
        markChanged(PreferenceView.fromButton(button));
        if (!checked)
        {
            IAPInfo.getInstance().saveSubscription(null, null);
            PurchasePreferences.setAccountHoldInfo(null);
        }
    }

    /**
     * Appends one banner config as indented text: two dashes for section headers, four for ad-unit
     * fields and item indexes, six for item fields. With two banners the output holds blocks
     * headed "----[0]" and "----[1]". It returns the same builder it was given, so calls can be
     * chained.
     */
    private static final StringBuilder appendAdUnitInfo(final BannerConfig bannerConfig, final StringBuilder builder){
        // append internal ad unit
        builder.append("--AdUnit\n");
        final BannerConfig.AdUnit adUnit = bannerConfig.getAdUnit();
        builder.append("----adUnitID=" + adUnit.getAdUnitID() + "\n");
        builder.append("----rotationPeriod=" + adUnit.getRotationPeriod() + "\n");
        builder.append("----adUnitVersion=" + adUnit.getAdUnitVersion() + "\n");
        builder.append("----maxDisplayCount=" + adUnit.getMaxDisplayCount() + "\n");

        //append banner items
        builder.append("--Banners\n");
        final List<BannerConfig.BannerItem> items = bannerConfig.getBanners();

        // Indexes start at zero and follow the order of getBanners(); an empty list leaves only
        // the "--Banners" header.
        for(int i=0;i<items.size();i++){
            final BannerConfig.BannerItem item = items.get(i);
            builder.append("----[" + i + "]\n");
            builder.append("------adUnitItemID=" + item.getAdUnitItemID() + "\n");
            builder.append("------endDate=" + item.getEndDate() + "\n");
            builder.append("------rotationMS=" + item.getRotationMS() + "\n");
            builder.append("------adImageURL=" + item.getAdImageURL() + "\n");
            builder.append("------lastModified=" + item.getLastModified() + "\n");
            builder.append("------type=" + item.getType() + "\n");
            builder.append("------actionURL=" + item.getActionURL() + "\n");
            builder.append("------maxAppVersion=" + item.getMaxAppVersion() + "\n");
            builder.append("------minAppVersion=" + item.getMinAppVersion() + "\n");

        }
        return  builder;
    }

    /**
     * Closes through the same back-press path as the system back key rather than calling finish()
     * directly.
     */
    private final View.OnClickListener closeClickListener = new View.OnClickListener(){
        public void onClick(View view){
            onBackPressed();
        }
    };


    /**
     * Apply runs in three stages: optional SKU and cache cleanup when a country was overridden,
     * launcher banner cache reset, then an asynchronous save of every row.
     */
    private final View.OnClickListener applyClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // applyChanges is started from onComplete, so the save begins only after the cleanup
            // future has finished.
            buildApplyFuture().addCallback(new FutureCallbackAdapter<Object>() {
                @Override
                public void onComplete()
                {
                    applyChanges();
                }
            });
        }

        // When neither country flag is set, an already completed future stands in for the SKU
        // cleanup, so the banner reset still runs through the same chain. CallingThread.ANY lets
        // the transform run on whichever thread completes the first future.
        private FluentFutures<?> buildApplyFuture(){
            return FluentFutures.from((countryOverridden || ipCountryOverridden)? CountryPickerActivity.cleanSkuAndCaches() : Futures.immediateFuture(null))
                    .transform(this::cleanAndResetBanners, CallingThread.ANY);
        }

        // The argument is the result of the previous stage and is ignored; the stage returns null
        // only so it fits the transform signature.
        private Object cleanAndResetBanners(Object o){
            resetLauncherBannerCaches();
            // Remove current launcher banner cache
            BannerUtils.clearBannerCache();
            return null;
        }

        // The button is disabled right away, before the io save finishes, so a second tap cannot
        // start another save while this one runs.
        private void applyChanges(){
            saveConfigAsync();
            applyButton.setEnabled(false);
        }
    };

    private final View.OnClickListener deleteFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation first; only OK in that dialog reaches clearDataAsync.
            showDeleteFileDialog();
        }
    };

    private final View.OnClickListener clearDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both cleaners run synchronously on the main thread as soon as the row or button is
            // tapped, with no confirmation dialog.
            AppDataCleaner.clearAll();
            CleanHelper.clearAppUserData();
        }
    };

    private final View.OnClickListener dumpLauncherBannerClickListener = (view)->showLauncherBannerDump(view);

    /**
     * Builds a readable dump of the launcher banner state and shows it in a scrollable dialog
     * whose neutral button copies the unparsed JSON.
     */
    private void showLauncherBannerDump(View view){
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
        StringBuilder builder = new StringBuilder();
        // The printed racing flag comes from PreferenceHelper, while the choice of cache slot
        // below is made with QuickLaunchSettings.isRacingMode().
        builder.append("LauncherBannerLastSeenId=" + PreferenceHelper.getLauncherBannerLastSeenId() + "\n");
        builder.append("isRacingMode=" + PreferenceHelper.isRacingMode() + "\n");

        builder.append("\n");

        // In racing mode the racing current slot is shown instead of the normal one; the next slot
        // below is always the non-racing one.
        final String currentStr = (QuickLaunchSettings.isRacingMode()) ? BannerAdUnitCache.RACING_CURRENT.get() : BannerAdUnitCache.CURRENT.get();
        if(!TextUtils.isEmpty(currentStr)){
            // The cached JSON is parsed as an ItemListResponse and only its first result is
            // dumped, so the result list must hold at least one entry.
            final BannerConfig currentBannerConfig = gson.fromJson(currentStr, ItemListResponse.class).getResult().get(0);
            builder.append("Current Cache\n");
            appendAdUnitInfo(currentBannerConfig, builder);
            builder.append("\n");
        }

        final String nextStr = BannerAdUnitCache.NEXT.get();
        if(!TextUtils.isEmpty(nextStr)){
            final BannerConfig nextBannerConfig = gson.fromJson(nextStr, ItemListResponse.class).getResult().get(0);
            builder.append("Next Cache\n");
            appendAdUnitInfo(nextBannerConfig, builder);
            builder.append("\n");
        }
        
        // String concatenation turns a null cache value into the text "null", so the raw copy
        // still names both slots when one is empty.
        final String raw = "Current Cache\n" + currentStr + "\n" + "Next Cache\n" + nextStr + "\n";
        new AlertDialog.AlertDialogBuilder(this).message(builder.toString()).neutralButton("Copy Raw", ((dialog, which)-> {copyToClipboard(raw, dialog, which);})).layout(R.layout.pf_alert_dialog_android_style_no_title_scrollable).show();
    }

    private final View.OnClickListener exportFeedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any failure while building, creating folders or copying lands in the catch block and
            // shows the same export error toast.
            try {
                NetworkFeedback.FeedbackConfig feedbackConfig = Globals.getFeedbackConfig();
                PreviewFeedbackActivity.Options.Builder args = new PreviewFeedbackActivity.Options.Builder();
                // Export mode is set on the options so buildFeedback produces the report and
                // attachments for export.
                args.exportMode(true);

                NetworkFeedback.Report feedback = PreviewFeedbackActivity.buildFeedback(
                        args.build(),
                        feedbackConfig
                );

                // Stops with an error toast when no report was built or it carries no attachments,
                // so no empty export folder is created.
                if (feedback == null || CollectionUtils.isEmpty((Collection) feedback.attachments)) {
                    ToastUtils.showText("Export error!");
                    return;
                }

                SimpleDateFormat dateFormat = fileNameDateFormat;
                // Each export gets its own timestamped folder under the config folder, so a second
                // export one second later lands in a separate directory.
                File dirPath = new File(TestConfigHelper.CONFIG_FOLDER, dateFormat.format(new Date()));
                if (!dirPath.exists()) {
                    dirPath.mkdirs();
                }

                for (NetworkFile.UploadFileInfo attachment : feedback.attachments) {
                    // Attachments with no path, or whose file no longer exists, are skipped
                    // silently rather than failing the export.
                    if (attachment == null || TextUtils.isEmpty(attachment.path)) {
                        continue;
                    }
                    File src = new File(attachment.path);
                    if (!src.exists()) {
                        continue;
                    }
                    // The copy keeps the source file's name inside the export folder.
                    FileHelper.copy(src, new File(dirPath, src.getName()));
                }
                ToastUtils.showText("Export successful, " + dirPath);
            } catch (Throwable e) {
                ToastUtils.showText("Export error!");
            }
        }
    };

    private final View.OnClickListener exportDbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs on the main thread and shows the toast right after exportDatabase returns.
            AppContext.exportDatabase();
            ToastUtils.show((CharSequence)"Database exported!");
        }
    };

    //-----Hot functions

    private final View.OnClickListener javaCrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashMaker.JAVA.crash();
        }
    };

    private final View.OnClickListener cCrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashMaker.C.crash();
        }
    };

    private final View.OnClickListener clearInternalDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The busy session covers the screen while the io work runs and is closed in both the
            // success and the error callback.
            final BusySession busySession = createDefaultSession();
            // cleanAllAsync runs on the io scheduler and its result is observed on the main
            // thread, so the dialog and the busy session are touched only there; the disposable is
            // registered through addDisposable.
            addDisposable(CleanHelper.cleanAllAsync().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new io.reactivex.functions.Action() {
                                @Override
                                public void run() throws Exception {
                                    busySession.close();
                                    // Success ends with a dialog asking the user to restart the
                                    // app; this path does not kill the process itself.
                                    new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).messageRes(R.string.test_setting_restart_app).positiveButton(R.string.dialog_Ok, null).show();
                                }
                            }, throwable -> {
                                busySession.close();
                                // Errors are handed to the shared RxSchedulers error consumer
                                // after the busy session is closed.
                                RxSchedulers.ERROR_CONSUMER.accept(throwable);
                            }));
        }
    };



    private final View.OnClickListener deleteIabClickListener = (view)->deleteIabConfigClick(view);
    private final View.OnClickListener consumeProClickListener = (view)->consumeProPurchase(view);
    private final View.OnClickListener paymentFailureClickListener = (view)->showPaymentFailureDialog(view);
    private final View.OnClickListener paymentSuccessClickListener = (view)->showPaymentSuccessDialog(view);

    /**
     * Index i maps to i * 90 degrees for face detection, and index 4 ("Auto") maps to the stored
     * value -1; FaceOrientationListener and populateSettingList depend on this order.
     */
    private final List<String> rotationLabels = ImmutableList.of("0", "90", "180", "270", "Auto");
    /**
     * Index = (front ? 0 : 4) + orientation / 90, and the last entry (index 8) means no camera
     * config override; toCameraConfigIndex and CameraConfigListener depend on this order.
     */
    private final List<String> cameraConfigLabels = ImmutableList.of("Front, 0°", "Front, 90°", "Front, 180°", "Front, 270°", "Rear, 0°", "Rear, 90°", "Rear, 180°", "Rear, 270°", "Use CameraInfo");
    /**
     * The selected index is stored directly as the camera mirror value, and populateSettingList
     * uses the stored value as an index into this list, so its order must match those values.
     */
    private final List<String> mirrorLabels = ImmutableList.of("Use Brand Setting", "No flip", "Flip portrait", "Flip landscape");

    private final View.OnClickListener countryClickListener = (view)->showCountryDialog(view);
    private final View.OnClickListener ipCountryClickListener = (view)->showIpCountryDialog(view);
    /**
     * Set when OK is pressed in the country or IP country dialog; buildApplyFuture reads them to
     * decide whether SKU and caches are cleaned before saving. Nothing in the shown code resets
     * them, so once set they stay set for this activity instance.
     */
    private boolean countryOverridden;
    private boolean ipCountryOverridden;

    private final View.OnClickListener bannerUnitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The dialog is prefilled with the ID currently held by TestConfigHelper, not with the
            // row's possibly edited value.
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).inputMode().singleLineInput().message((CharSequence)"Input Test Banner AD Unit Item ID:")
                    .inputText(TestConfigHelper.getInstance().getBannerAdUnitItemId()).cancelable(true).negativeButton(R.string.dialog_Cancel, null).positiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                @Override
                public void onInput(DialogInterface dialog, int which, String input) {
                    applyButton.setEnabled(true);
                    // The launcher banner caches are reset as soon as OK is pressed, before apply;
                    // the new ID itself reaches TestConfigHelper only through saveTestConfig.
                    resetLauncherBannerCaches();
                    bannerAdUnitPreference.setValue(input);
                    // The instanceof check keeps this listener usable from views other than a
                    // PreferenceView; the input is still stored in the row either way.
                    if (view instanceof PreferenceView) {
                        ((PreferenceView)view).setAlert(true);
                    }
                }
            }).show();
        }
    };

    private final View.OnClickListener checkIntervalClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            // Input is free text capped to a single line; it is stored as a string with no number
            // check, and saveTestConfig passes it on as is.
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).inputMode().singleLineInput().messageRes(R.string.test_setting_set_device_status_checking_interval).inputText(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).cancelable(true).negativeButton(R.string.dialog_Cancel, null).positiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                public void onInput(DialogInterface dialog, int which, String input) {
                    applyButton.setEnabled(true);
                    // The cast that follows assumes the clicked view is the PreferenceView row
                    // built in populateSettingList.
                    checkIntervalPreference.setValue(input);
                    ((PreferenceView)view).setAlert(true);
                }
            }).show();
        }
    };

    private final View.OnClickListener idleTimeClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            // Same flow as the checking interval dialog, for the dialog idle time; the text is
            // kept as typed.
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).inputMode().singleLineInput().messageRes(R.string.test_setting_set_device_status_changing_dialog_idle_time).inputText(TestConfigHelper.getInstance().getDeviceStatusDialogIdleTime()).cancelable(true).negativeButton(R.string.dialog_Cancel, null).positiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                public void onInput(DialogInterface dialog, int which, String input) {
                    applyButton.setEnabled(true);
                    idleTimePreference.setValue(input);
                    ((PreferenceView)view).setAlert(true);
                }
            }).show();
        }
    };

    private final View.OnClickListener deviceInfoClickListener = (view)->detectDeviceYearClass(view);


    /**
     * Opens the BeautyCircle expert setting screen through its Intents helper.
     */
    private final View.OnClickListener bcExpertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startExpertSetting(TestSettingActivity.this);
        }
    };


    private final View.OnClickListener serverUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The current server decides both the dialog text and the target: OK always switches
            // to the opposite of what is active now.
            final boolean testServer = YMKNetworkAPI.isTestServer();
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).title(testServer ? R.string.test_setting_switch_to_production_title :
                            R.string.test_setting_switch_to_testing_title).messageRes(testServer ? R.string.test_setting_switch_to_production :
                            R.string.test_setting_switch_to_testing).positiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The banner cache is cleared before the switch because applyAndRestart ends
                    // by killing the process.
                    BannerUtils.clearBannerCache();
                    applyAndRestart(!testServer);
                }
            }).negativeButton(R.string.dialog_Cancel, null).show();
        }
    };

    private final View.OnClickListener bcServerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // bcRefreshTask is handed to the switcher so the BC server row shows the new server
            // name once it changes.
            BcLib.showServerSwitcher(TestSettingActivity.this, bcRefreshTask);
        }
    };

    /**
     * Public so the BC server switcher can run it; it only refreshes the row text.
     */
    public Runnable bcRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshBcServer();
        }
    };

    private final View.OnClickListener preferenceReaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Names of the shared preference files the preference reader screen is asked to show.
            ArrayList<String> list = new ArrayList<>();
            list.add("YOUCAMMAKEUP_ANDROID_SETTING");
            list.add("YOUCAMMAKEUP_ANDROID_QUICK_LAUNCH_SETTING");
            list.add("BeautyCircle");

            Intents.startPreferenceReader(TestSettingActivity.this, list);
        }
    };

    private final View.OnClickListener networkHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // NetTask records come first, followed by any BeautyCircle records; a null or empty
            // BeautyCircle list is skipped.
            ArrayList result = new ArrayList<>();
            result.addAll(NetTask.getRecords().values());
            ArrayList<NetworkRecord> bcMessages = BeautyCircleNavigator.getNetworkRecords();
            if (!CollectionUtils.isEmpty(bcMessages)) {
                result.addAll(bcMessages);
            }

            Intents.startNetworkHistory(TestSettingActivity.this, result);
        }
    };

    private final View.OnClickListener forceAdSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Labels are rebuilt on each click; the chosen label text itself is what
            // saveTestConfig writes as the forced ad source.
            final List<String> labels = new ArrayList<>();
            labels.add("Auto");
            labels.add("Native Ad");
            labels.add("Banner Ad");
            labels.add("None");

            // indexOf returns -1 when the row's value matches none of the labels, so no item is
            // pre-checked in that case.
            final int selectedIndex = labels.indexOf(forceAdSourcePreference.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(labels, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the row changes here; TestConfigHelper receives the value when apply
                    // runs saveTestConfig.
                    updateForceAdSource(labels.get(which));
                    markChanged(view);
                    dialog.dismiss();
                }
            }).title(R.string.test_setting_force_ad_source).show();
        }
    };

    private final View.OnClickListener admobMediationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Same pattern as the ad source dialog: the selected label text becomes the forced
            // AdMob mediation source on apply.
            final List<String> labels = new ArrayList<>();
            labels.add("Auto");
            labels.add("Google");
            labels.add("InMobi");
            labels.add("Adx");

            final int selectedIndex = labels.indexOf(admobMediationPreference.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(labels, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateAdmobMediation(labels.get(which));
                    markChanged(view);
                    dialog.dismiss();
                }
            }).title(R.string.test_setting_force_admob_mediation_source).show();
        }
    };

    private final View.OnClickListener bannerMediationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Same pattern with a shorter label set for the forced banner mediation source.
            final List<String> labels = new ArrayList<>();
            labels.add("Auto");
            labels.add("Google");
            labels.add("Adx");

            final int selectedIndex = labels.indexOf(bannerMediationPreference.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(labels, selectedIndex, (dialog, which)->{onBannerMediationSelected(labels, view, dialog, which);}).title(R.string.test_setting_force_banner_mediation_source).show();
        }

        // Updates the row, flags it as changed and closes the dialog; the value is saved only on
        // apply.
        private void onBannerMediationSelected(List<String> labels, View view, DialogInterface dialog, int which){
            updateBannerMediation(labels.get(which));
            markChanged(view);
            dialog.dismiss();
        }
    };

    private final View.OnClickListener clearLauncherBannerClickListener = (view)->onClearLauncherBannerClick(view);

    private final View.OnClickListener dumpPreferencesClickListener = new View.OnClickListener() {
        // Target folder for the dump, built once per listener as the config folder plus
        // "shared_prefs".
        private final File sharedPrefsDir = new File(IO.withTrailingSeparator(BaseConfigHelper.CONFIG_FOLDER) + "shared_prefs");

        public void onClick(View view) {
            // A null listing returns before anything is deleted, so an earlier dump stays in
            // place.
            File[] sharedPrefsFiles = AppFiles.listSharedPreferences();
            if (sharedPrefsFiles == null) {
                return;
            }
            // The previous dump folder is removed first so files from an earlier dump cannot
            // remain next to the new copies.
            FileHelper.delete(sharedPrefsDir);
            sharedPrefsDir.mkdirs();
            for (File file : sharedPrefsFiles) {
                File dstFile = new File(sharedPrefsDir, file.getName());
                // A failing copy is logged and the loop moves on, so one unreadable file does not
                // stop the rest of the dump.
                try {
                    com.google.common.io.Files.copy(file, dstFile);
                }
                catch (Throwable e) {
                    Log.e("TestSettingActivity", "onDumpPreferencesButtonClick", e);
                }
            }
        }
    };

    private final View.OnClickListener skuTestClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            new SkuTestTools.SkuTestDialog(TestSettingActivity.this).show();
        }
    };

    private final View.OnClickListener pfWorkManagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WorkManagerTestDialog.show(TestSettingActivity.this);
        }
    };

    /**
     * Lists the front camera's preview sizes that match an encoding profile, with "Disabled"
     * prepended, and writes the choice to TestConfigHelper at once. selectedPreviewIndex and
     * previewSizeLabels are rebuilt on each click.
     */
    private final View.OnClickListener cameraPreviewSizeClickListener = new View.OnClickListener() {
        private int selectedPreviewIndex = -1;
        private List<String> previewSizeLabels;

        // Keeps only camera sizes that equal some encoding profile size, in the camera's own
        // order; Point compares by x and y, so equal dimensions match.
        private List<Point> filterSupportedPoints(final Iterable<Camera.Size> supportedPreviewSizes) {
            return FluentIterable.from(supportedPreviewSizes).transform(sz -> sizeToPoint(sz)).filter(Predicates.in(getEncodingPoints())).toList();
        }

        private Collection<Point> getEncodingPoints() {
            // Collected into a set so the membership test in filterSupportedPoints is a lookup by
            // width and height.
            return FluentIterable.from(LiveMakeupBenchmark.EncodingProfile.values()).transform(profileToPoint).toSet();
        }

        private final Function<LiveMakeupBenchmark.EncodingProfile,Point> profileToPoint = profile -> {
            ObjectUtils.requireNonNull(profile);
            return new Point(profile.width, profile.height);
        };

        private Point sizeToPoint(Camera.Size size) {
            ObjectUtils.requireNonNull(size);
            return new Point(size.width, size.height);
        }

        // Example: camera points [1280x720, 640x480] with 640x480 configured give index 1,
        // incremented to 2, and labels ["Disabled", "1280x720", "640x480"], so index 2 is checked.
        // With no match, -1 becomes 0 and "Disabled" is checked.
        private void loadPreviewSizes() {
            selectedPreviewIndex = -1;
            previewSizeLabels = new ArrayList<>();
            List<Point> points = filterSupportedPoints(getCameraPreviewSizes());

            for (int i = 0; i < points.size(); i++) {
                Point p = points.get(i);
                previewSizeLabels.add(String.format(Locale.US, "%dx%d", new Object[] {p.x, p.y}));
                if (p.x == TestConfigHelper.getInstance().getCameraPreviewWidth() && p.y == TestConfigHelper.getInstance().getCameraPreviewHeight()) {
                    selectedPreviewIndex = i;
                }
            }
            // Shifts the found index by one to account for "Disabled", which is inserted at
            // position 0 after the loop.
            selectedPreviewIndex++;

            previewSizeLabels.add(0, "Disabled");
        }

        // Opens the front camera only to read its parameters and always releases it in finally;
        // any failure, such as the camera being busy, yields an empty list, leaving only
        // "Disabled".
        private Iterable<Camera.Size> getCameraPreviewSizes() {
            Camera camera = null;
            int cameraId = CameraFeatureChecker.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            try {
                camera = Camera.open(cameraId);
                return camera.getParameters().getSupportedPreviewSizes();
            } catch (Throwable t) {
                Log.e("TestSettingActivity", "onCameraPreviewSizeClick", t);
                return Collections.emptyList();
            } finally {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        Log.e("TestSettingActivity", "onCameraPreviewSizeClick::release", e);
                    }
                }
            }
        }

        @Override
        public void onClick(final View view) {
            loadPreviewSizes();

            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(previewSizeLabels, selectedPreviewIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedIndex) {
                    markChanged(view);
                    applyButton.setEnabled(true);

                    // Index 0 ("Disabled") stores a size of 0 x 0; other indexes parse the "WxH"
                    // label back into width and height.
                    if (selectedIndex == 0) {
                        // Unlike most rows, the preview size is written to TestConfigHelper right
                        // away, while markChanged still enables apply.
                        TestConfigHelper.getInstance().setCameraPreviewSize(0, 0);
                    } else if (selectedIndex > 0) {
                        String[] split = previewSizeLabels.get(selectedIndex).split("x");
                        TestConfigHelper.getInstance().setCameraPreviewSize(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
                    }
                    // A negative index leaves the remembered selection unchanged.
                    selectedPreviewIndex = selectedIndex < 0 ? selectedPreviewIndex : selectedIndex;
                    ToastUtils.showResource(R.string.test_setting_camera_preview_size_hint);
                    dialog.dismiss();
                }
            }).title(R.string.test_setting_camera_preview_size).show();
        }
    };

    private final View.OnClickListener photoOutputSizeClickListener = (view)->openPhotoOutputSizeInfo(view);
    private final View.OnClickListener advertisementInfoClickListener = (view)->openAdvertisementInfo(view);
    private final View.OnClickListener contentVersionClickListener = (view)->openContentVersionInfo(view);
    private final View.OnClickListener allCameraInfoClickListener = (view)->requestCameraPermissionsAndShow(view);
    private final View.OnClickListener downloadMakeupClickListener = (view)->showDownloadMakeupDialog(view);
    private final List<String> dbIntegrityLabels = FluentIterable.from(TestConfigHelper.DBIntegrity.values()).transform(integrity -> getDbIntegrityLabel(integrity)).toList();
    private final View.OnClickListener dbIntegrityClickListener = (view)->showDbIntegrityDialog(view);
    private final List<String> cameraLibraryLabels = ImmutableList.of("Camera1", "Camera2");
    private final View.OnClickListener shadeGroupClickListener = PermissionChecker.guard(ActivityUtils.aliveCondition(this), (View.OnClickListener) view->openShadeGroupFinder(view));

    private final void copyToClipboard(String content, DialogInterface dialog, int which){
        final ClipboardManager clipboard = ObjectUtils.requireNonNull((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE));
        final ClipData clip = ClipData.newPlainText(null, content);
        clipboard.setPrimaryClip(clip);

        ToastUtils.show(content);
    }

    static void resetLauncherBannerCaches(){
        clearLauncherBannerCaches();
    }


    /**
     * Reads the back camera's zoom ratios once and caches them as text; the dialog only displays
     * them, and picking one just closes it.
     */
    private class ZoomLevelListener implements View.OnClickListener
    {
        private List<String> zoomLevels;

        boolean hasZoomLevels()
        {
            // The list is created on the first call even if the camera then fails, so an empty
            // result is cached and the camera is not opened again.
            if (zoomLevels != null)
            {
                return !zoomLevels.isEmpty();
            }
            zoomLevels = new ArrayList<>();
            Camera.Parameters parameters = null;
            boolean zoomSupported = false;
            Camera camera = null;
            int cameraId = CameraFeatureChecker.getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            try
            {
                // Opens the back camera only to query parameters; it is released in finally on
                // both success and failure.
                camera = Camera.open(cameraId);
                parameters = camera.getParameters();
                zoomSupported = parameters.isZoomSupported();
                if (zoomSupported)
                {
                    // Camera.Parameters gives zoom ratios in hundredths, so 100 means 1x and 200
                    // means 2x.
                    for (Integer integer : parameters.getZoomRatios())
                    {
                        zoomLevels.add(String.format(Locale.US, "%d", new Object[] {integer}));
                    }
                }
            }
            catch (Exception e2)
            {
                Log.e("Camera", "getCameraZoomLevel", e2);
            }
            finally
            {
                if (camera != null)
                {
                    try
                    {
                        camera.release();
                    }
                    catch (Exception finalE)
                    {
                        Log.e("TestSettingActivity", "isZoomSupported", finalE);
                    }
                }
            }
            return !zoomLevels.isEmpty();
        }

        @Override
        public void onClick(View v)
        {
            if (!hasZoomLevels()) {
                return;
            }
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(zoomLevels, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).title(R.string.test_setting_camera_zoom_level).show();
        }
    }

    private class MirrorListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // indexOf gives -1 when the row text matches no label, leaving nothing pre-checked.
            final int selectedIndex = mirrorLabels.indexOf(cameraMirrorPreference.getValue());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(mirrorLabels, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markChanged(view);
                    // The index is stored directly as the mirror value in TestConfigHelper at
                    // once, matching the lookup in populateSettingList.
                    TestConfigHelper.getInstance().setCameraMirror(which);
                    cameraMirrorPreference.setValue(mirrorLabels.get(which));
                    dialog.dismiss();
                }
            }).title(R.string.test_setting_camera_mirror).show();
        }
    }

    private class CameraConfigListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final List<String> labels = cameraConfigLabels;
            final int selectedIndex = cameraConfigLabels.indexOf(cameraConfigPreference.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(labels, selectedIndex, (dialog, which)->{onCameraConfigSelected(view, dialog, which);}).layout(R.layout.set_camera_config_dialog).title(R.string.test_setting_camera_config).neutralButton(R.string.dialog_Delete, (dialog, which)->{onCameraConfigReset(dialog, which);}).negativeButton(R.string.dialog_Cancel, null).create().show();
        }

        /**
         * Decodes the index back into facing and rotation: 0 to 3 are front, 4 to 7 are rear, and
         * (which % 4) * 90 is the rotation, so 6 gives rear at 180 degrees. The last label clears
         * the override instead.
         */
        private void onCameraConfigSelected(View view, DialogInterface dialog, int which){
            markChanged(view);
            cameraConfigPreference.setValue(cameraConfigLabels.get(which));
            if (which < (cameraConfigLabels.size() - 1)) {
                TestConfigHelper.getInstance().setCameraConfig(which / 4 == 0, (which % 4) * 90);
            } else {
                TestConfigHelper.getInstance().clearCameraConfig();
            }
            dialog.dismiss();
        }

        /**
         * The neutral Delete button clears the stored camera config and resets the row to the last
         * label; it changes only the row and the config, leaving the apply button as it is.
         */
        private void onCameraConfigReset(DialogInterface dialog, int which){
            TestConfigHelper.getInstance().clearCameraConfig();
            cameraConfigPreference.setValue(String.valueOf(cameraConfigLabels.get(cameraConfigLabels.size() - 1)));
        }
    }

    private class CameraLibraryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final List<String> labels = cameraLibraryLabels;
            final int selectedIndex = cameraLibraryLabels.indexOf(cameraLibraryPreference.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(labels,  selectedIndex, (dialog, which) -> onCameraLibrarySelected(view, dialog, which)).layout(R.layout.set_camera_config_dialog).title(R.string.test_setting_camera_library).negativeButton(R.string.dialog_Cancel, null).create().show();
        }

        /**
         * The selection is written to TestConfigHelper immediately as an ordinal of
         * PfCameraFactory.CameraLibrary.
         */
        private void onCameraLibrarySelected(View view, DialogInterface dialog, int which){
            markChanged(view);
            cameraLibraryPreference.setValue(cameraLibraryLabels.get(which));
            TestConfigHelper.getInstance().setCameraLibrary(toCameraLibraryValue(which));
            dialog.dismiss();
        }

        /**
         * Index 0 maps to CAMERA_1 and 1 to CAMERA_2; any other index falls back to CAMERA_1.
         * populateSettingList uses the stored value as an index into cameraLibraryLabels, so the
         * ordinals must line up with the label order.
         */
        private int toCameraLibraryValue(int selectedIndex) {
            switch (selectedIndex) {
                case 0:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();

                case 1:
                    return PfCameraFactory.CameraLibrary.CAMERA_2.ordinal();

                default:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
            }
        }
    }

    private class FaceOrientationListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            final List<String> labels = rotationLabels;
            final int selectedIndex = rotationLabels.indexOf(faceOrientationPreference.getValue());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(labels, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markChanged(view);
                    // Index 4 ("Auto") is stored as -1; other indexes as multiples of 90, so index
                    // 3 stores 270.
                    TestConfigHelper.getInstance().setFaceDetectionOrientation(which != 4 ? which * 90 : -1);
                    faceOrientationPreference.setValue(labels.get(which));
                    dialog.dismiss();
                }
            }).title(R.string.test_setting_face_detection_orientation).show();
        }
    }







    /**
     * Inverse of the index decoding in CameraConfigListener: no config maps to the last label, and
     * a rear config at 270 degrees maps to 4 + 3 = 7.
     */
    private int toCameraConfigIndex(CameraConfigValue value) {
        return (value != null) ? ((value.isFront ? 0 : 4) + value.orientation / 90) : (cameraConfigLabels.size() - 1);
    }

    //IAP Release Function------invoke
    private static void deleteIabConfigClick(View view) {
        IabConfig.deleteConfig();
        ToastUtils.show((CharSequence)"Delete complete!");
    }

    private static void consumeProPurchase(View view){
        // Creates a fresh IAPUtils and calls refreshProductDetails, then shows the toast right
        // away without waiting for any result.
        new IAPUtils().refreshProductDetails();
        ToastUtils.show((CharSequence)"Consume pro purchase complete!");
    }

    private void showPaymentFailureDialog(View view) {
        // Shows the payment-failed dialog through the shared navigator; the null and true
        // arguments are passed as given.
        BaseFragmentActivity.FragmentActivityNavigator.showPaymentFailedDialog(this, null, true);
    }

    private void showPaymentSuccessDialog(View view) {
        FragmentActivityNavigator.showPaymentSucceededDialog(this, true);
    }

    /**
     * The input is capped at five characters and prefilled from the row; OK sets countryOverridden
     * so apply cleans SKU data and caches before saving.
     */
    private void showCountryDialog(final View view) {
        new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).inputMode().singleLineInput().message((CharSequence) "Hard Code Country Code").inputText(countryPreference.getValue().toString()).maxInputLength(5).cancelable(true).negativeButton(R.string.dialog_Cancel, null).positiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
            @Override
            public void onInput(DialogInterface dialog, int which, String input) {
                applyButton.setEnabled(true);
                countryPreference.setValue(input);
                countryOverridden = true;
                ((PreferenceView) view).setAlert(true);
            }
        }).show();
    }



    /**
     * Same flow as the country dialog for the forced IP country; OK sets ipCountryOverridden.
     */
    private void showIpCountryDialog(final View view) {
        new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).inputMode().singleLineInput().messageRes(R.string.test_setting_force_ip_country).inputText(ipCountryPreference.getValue().toString()).maxInputLength(5).cancelable(true).negativeButton(R.string.dialog_Cancel, null).positiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
            @Override
            public void onInput(DialogInterface dialog, int which, String input) {
                applyButton.setEnabled(true);
                ipCountryPreference.setValue(input);
                ipCountryOverridden = true;
                ((PreferenceView) view).setAlert(true);
            }
        }).show();
    }


    /**
     * The year class is computed on the io scheduler and the result comes back on the main thread,
     * where it opens the device info screen; failures are only logged.
     */
    private void detectDeviceYearClass(View view) {
        addDisposable(Single.fromCallable(this::queryYearClass).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::showYearClass, this::logYearClassError));
    }

    private Integer queryYearClass() throws Exception {
        return YearClass.get(getApplicationContext());
    }

    private void showYearClass(Integer yearClass) throws Exception {
        Log.debug("TestSettingActivity", "get device year class: " + yearClass);
        Intents.startDeviceInfo(this, QuickLaunchPreferenceHelper.DeviceSettings.getDeviceId(), yearClass);
    }

    private void logYearClassError(Throwable e) throws Exception {
        Log.e("TestSettingActivity", "get device year class error: ", e);
    }

    /**
     * Null-guarded because it can run from onResume and from bcRefreshTask; the row is filled in
     * onCreate.
     */
    private void   refreshBcServer() {
        if (bcServerPreference != null) {
            bcServerPreference.setValue(BcLib.getServerName());
        }
    }

    /**
     * The shared dirty signal: enables apply and marks the row with an alert state, so handleBack
     * can warn that edits will be discarded.
     */
    private void markChanged(View view){
        applyButton.setEnabled(true);
        if (view instanceof PreferenceView) {
            ((PreferenceView)view).setAlert(true);
        }
    }

    /**
     * These update helpers change only the row's text and skip the call while the row does not
     * exist yet.
     */
    private void updateForceAdSource(String s)
    {
        if (forceAdSourcePreference != null) {
            forceAdSourcePreference.setValue(s);
        }
    }

    private void updateAdmobMediation(String s)
    {
        if (admobMediationPreference != null) {
            admobMediationPreference.setValue(s);
        }
    }

    private void updateBannerMediation(String s)
    {
        if (bannerMediationPreference != null)
            bannerMediationPreference.setValue(s);
    }



    private static void onClearLauncherBannerClick(View view)
    {
       clearLauncherBannerCaches();
        ToastUtils.show((CharSequence)"Clear YMK_LAUNCHER_BANNER cache!");
    }

    /**
     * Clears all four banner slots, current and next for both normal and racing mode, then resets
     * the launcher banner state kept in PreferenceHelper.
     */
    private static void clearLauncherBannerCaches(){
        BannerAdUnitCache.CURRENT.clear();
        BannerAdUnitCache.NEXT.clear();
        BannerAdUnitCache.RACING_CURRENT.clear();
        BannerAdUnitCache.RACING_NEXT.clear();
        PreferenceHelper.resetLauncherBannerState();
    }



    /**
     * Wraps saveTestConfig so it runs on the io scheduler rather than the main thread.
     */
    private io.reactivex.Completable buildSaveCompletable()
    {
        return io.reactivex.Completable.fromRunnable((Runnable) this::saveTestConfig).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Copies every row in the settings list into TestConfigHelper, then saves and clears the
     * cache. Values set directly on TestConfigHelper by the camera, preview size and download
     * dialogs are not copied here; they are already on the same singleton. Text rows are passed as
     * their string value, and the DB integrity row is mapped back from its display name.
     */
    private void saveTestConfig(){
        final TestConfigHelper configHelper = TestConfigHelper.getInstance();
        configHelper.setTestServer(testServerPreference.isChecked());
        configHelper.setCountry(countryPreference.getValue().toString());
        configHelper.setForceIpCountry(ipCountryPreference.getValue().toString());
        configHelper.setSkuBypassDateCheck(skuBypassDateCheckPreference.isChecked());
        configHelper.setForceAdSource(forceAdSourcePreference.getValue().toString());
        configHelper.setForceAdmobMediationSource(admobMediationPreference.getValue().toString());
        configHelper.setForceBannerMediationSource(bannerMediationPreference.getValue().toString());
        configHelper.setTestUpgradeFailed(testUpgradeFailedPreference.isChecked());
        configHelper.setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(dbIntegrityPreference.getValue().toString()));
        configHelper.setAdvertisingId(advertisingIdPreference.getValue().toString());
        configHelper.setDebugLiveFps(debugLiveFpsPreference.isChecked());
        configHelper.setConsultationFastPass(consultationFastPassPreference.isChecked());
        configHelper.setForceSendConsultationCountlyEvent(forceConsultationCountlyPreference.isChecked());
        configHelper.setMemoryToastEnabled(enableMemoryToastPreference.isChecked());
        configHelper.setRetrieveSkinRecordEnabled(enableRetrieveSkinRecordPreference.isChecked());
        configHelper.setSkinCareScoreInputDialogEnabled(skinCareScoreInputPreference.isChecked());
        configHelper.setBannerAdUnitItemId(bannerAdUnitPreference.getValue().toString());
        configHelper.setForceOpeningTutorial(forceOpeningTutorialPreference.isChecked());
        configHelper.setShowSkuDownloadToast(showSkuDownloadToastPreference.isChecked());
        configHelper.setShowSkuDebugInfoToast(showSkuDebugInfoToastPreference.isChecked());
        configHelper.setGcButtonEnabled(enableGcButtonPreference.isChecked());
        configHelper.setVideoConsultationFreeButton(videoConsultFreeButtonPreference.isChecked());
        configHelper.setVideoConsultFrameDumperEnabled(videoConsultFrameDumperPreference.isChecked());
        configHelper.setVideoConsultFrameDumperDecodeEnabled(videoConsultFrameDumperDecodePreference.isChecked());
        configHelper.setAdaptiveCameraFpsByQviEnabled(adaptiveCameraFpsPreference.isChecked());
        configHelper.setWebContentDebug(webContentDebugPreference.isChecked());
        configHelper.setMakeupCamSaveOriginalPhoto(makeupCamSaveOriginalPreference.isChecked());
        configHelper.setAcneSaveOriginalPhoto(acneSaveOriginalPreference.isChecked());
        configHelper.setVideoConsultProvideHd(videoConsultProvideHdPreference.isChecked());
        configHelper.setVideoConsultRequestHd(videoConsultRequestHdPreference.isChecked());
        configHelper.setVideoConsultForceCbr(videoConsultForceCbrPreference.isChecked());
        configHelper.setDeviceStatusCheckingInterval(checkIntervalPreference.getValue().toString());
        configHelper.setDeviceStatusDialogIdleTime(idleTimePreference.getValue().toString());
        configHelper.setFilterLayout(filterLayoutPreference.isChecked());
        configHelper.setForceGpuBenchmark(forceGpuBenchmarkPreference.isChecked());
        configHelper.setPrintNetworkRequest(printNetworkRequestPreference.isChecked());
        configHelper.setLiveEyeContactIntensityEnabled(liveEyeContactPreference.isChecked());
        // save() comes after every setter, so the stored file reflects all row values together.
        configHelper.save();
        CleanHelper.clearCache();
    }

    private void saveConfigAsync(){
        // Results are observed on the main thread because onSaveCompleted rebuilds views and shows
        // dialogs.
        addDisposable(buildSaveCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onSaveCompleted));
    }

    /**
     * Rebuilding the list reloads TestConfigHelper, so the rows show what was actually stored
     * rather than what was typed.
     */
    private  void onSaveCompleted() throws Exception{
                populateSettingList();
                refreshStatus();
                new ToastUtils.Builder().longDuration().message(PfCommon.getContext().getResources().getText(R.string.common_done)).show();
                showRelaunchDialog();
    }

    private  void  populateMainLists(){
        Log.debug("TEST_SETTING", "updateUiStatus");

        // Reload first so every value read while building the rows comes from the current config
        // file.
        TestConfigHelper.getInstance().reload();
        // These layout buttons reuse the same listeners as some rows below, so both paths behave
        // the same.
        findViewById(R.id.clearDataBtn).setOnClickListener(clearDataClickListener);
        findViewById(R.id.exportDatabaseBtn).setOnClickListener(exportDbClickListener);
        findViewById(R.id.deviceInfoBtn).setOnClickListener(deviceInfoClickListener);
        findViewById(R.id.networkHistoryBtn).setOnClickListener(networkHistoryClickListener);

        LinearLayout info_list = (LinearLayout)findViewById(R.id.info_list);

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_build_version)
                .value(AppInfoProvider.getVersionName() + " (" + AppInfoProvider.getVersionCode() + ")").build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_server_url)
                .clickListener(serverUrlClickListener).highlighted(true)
                .value(YMKNetworkAPI.getApiDomain()).build());

        // Kept in a field because refreshBcServer updates it later.
        info_list.addView(bcServerPreference = new PreferenceItem(this)
                .title(R.string.test_setting_bc_server)
                .clickListener(bcServerClickListener).value(BcLib.getServerName()).build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_bc_expert)
                .clickListener(bcExpertClickListener)
                .build());

                info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_preference_reader)
                .clickListener(preferenceReaderClickListener)
                .build());

        // Built without a value; refreshStatus fills it on each resume.
        info_list.addView(advertisingIdPreference = new PreferenceItem(this)
                .title(R.string.test_setting_advertising_id)
                .build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_title_skincare_intro)
                .value(PreferenceHelper.getSkincareIntroSetting().getValue()).build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_title_photo_output_size)
                .clickListener(photoOutputSizeClickListener).build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_advertisement_info)
                .clickListener(advertisementInfoClickListener).build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_content_version_info)
                .clickListener(contentVersionClickListener).build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_show_all_camera_info)
                .clickListener(allCameraInfoClickListener).build());

        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_native_pointer_size)
                .value(Integer.toString(CommonJNI.RuntimeHelper_GetNativePointerSizeInBits())).build());

        // The shade group listener is already guarded by an alive check, and here it is further
        // wrapped by the activity's click listener factory.
        info_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_shade_group_finder)
                .clickListener(getClickListenerFactory().wrap(shadeGroupClickListener)).build());

        //----------Clean functions

        LinearLayout clean_list = (LinearLayout)findViewById(R.id.clean_list);
        clean_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_clear_data)
                .clickListener(clearDataClickListener).build());

        // Wrapped so the internal-data cleanup runs only once PermissionChecker.forActivity allows
        // it.
        clean_list.addView(new PreferenceItem(this)
        .title(R.string.test_setting_clear_internal_data)
        .clickListener(PermissionChecker.guard(PermissionChecker.forActivity(this), clearInternalDataClickListener))
        .build());

        clean_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_clear_launcher_banner_cache)
                .clickListener(clearLauncherBannerClickListener).build());

        clean_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_export_db)
                .clickListener(exportDbClickListener)
                .build());


        clean_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_dump_preferences)
                .clickListener(dumpPreferencesClickListener).build());

        clean_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_export_feedback)
                .clickListener(exportFeedbackClickListener)
                .build());

        clean_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_dump_launcher_banner)
                .clickListener(dumpLauncherBannerClickListener).build());

        // ---------Hot functions

        LinearLayout hot_list = (LinearLayout)findViewById(R.id.hot_list);
        hot_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_make_java_crash)
                .clickListener(javaCrashClickListener).build());

        hot_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_make_c_crash)
                .clickListener(cCrashClickListener).build());

        hot_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_sku_testing)
                .clickListener(skuTestClickListener).build());

        // Opens the back camera while onCreate is running; the zoom row is added only when it
        // reports zoom ratios, and the listener keeps the cached list for later clicks.
        ZoomLevelListener zoomLevelListener = new ZoomLevelListener();
        if (zoomLevelListener.hasZoomLevels()) {
            hot_list.addView(new PreferenceItem(this)
                    .title(R.string.test_setting_camera_zoom_level)
                    .clickListener(zoomLevelListener)
                    .build());
        }


        hot_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_pfworkmanager_test)
                .clickListener(pfWorkManagerClickListener)
                .build());

        // The stored category must be the name of a CategoryType constant, since valueOf throws
        // IllegalArgumentException for any other string.
        hot_list.addView(downloadMoreMakeupPreference = new PreferenceItem(this)
                .title(R.string.test_setting_download_more_makeup)
                .clickListener(downloadMakeupClickListener)
                .value(CategoryType.valueOf(TestConfigHelper.getInstance().getDownloadMoreMakeupCategory()).toString()).build());

        //-------IAP

        LinearLayout iap_list =  (LinearLayout)findViewById(R.id.iap_list);
        // The IAP rows use PreferenceView.Builder directly; PreferenceItem adds nothing beyond its
        // constructor.
        iap_list.addView(new PreferenceView.Builder(this)
                .title(R.string.test_setting_payment_unsuccessful_dialog)
                .clickListener(paymentFailureClickListener).build());

        iap_list.addView(new PreferenceView.Builder(this)
                .title(R.string.test_setting_payment_successful_dialog)
                .clickListener(paymentSuccessClickListener).build());

        // ------ Setting File

        populateSettingList();
}

    /**
     * Rebuilds the whole settings list from TestConfigHelper: all rows are removed and recreated,
     * and their fields reassigned. Unapplied row edits are therefore dropped on every rebuild. It
     * runs from onCreate, after a save and after the config file is deleted.
     */
    private void populateSettingList()
    {
        TestConfigHelper.getInstance().reload();
        LinearLayout setting_list =  (LinearLayout)findViewById(R.id.setting_file_list);
        //Clear all
        setting_list.removeAllViews();

        // Used directly as an index, so the stored camera library must be 0 or 1 or get() throws.
        final int cameraLibraryIndex = TestConfigHelper.getInstance().getCameraLibrary();
        setting_list.addView(cameraLibraryPreference = new PreferenceItem(this)
                .title(R.string.test_setting_camera_library)
                .clickListener(new CameraLibraryListener())
                .value(cameraLibraryLabels.get(cameraLibraryIndex)).build());

        final int x = TestConfigHelper.getInstance().getFaceDetectionOrientation();
        // Inverse of FaceOrientationListener: -1 gives index 4 ("Auto"), and 180 gives 180 / 90 =
        // 2, so the row shows "180".
        final int faceOrientationIndex = (x < 0) ? 4 : (x / 90);
        setting_list.addView(faceOrientationPreference = new PreferenceItem(this)
                .title(R.string.test_setting_face_detection_orientation)
                .clickListener(new FaceOrientationListener())
                .value(String.valueOf(rotationLabels.get(faceOrientationIndex))).build());


        final int cameraConfigIndex = toCameraConfigIndex(TestConfigHelper.getInstance().getCameraConfig());
        setting_list.addView(cameraConfigPreference = new PreferenceItem(this)
                .title(R.string.test_setting_camera_config)
                .clickListener(new CameraConfigListener())
                .value(String.valueOf(cameraConfigLabels.get(cameraConfigIndex))).build());


        // Used directly as an index into mirrorLabels, so only 0 to 3 are valid stored values.
        final int cameraMirrorIndex = TestConfigHelper.getInstance().getCameraMirror();
        setting_list.addView(cameraMirrorPreference = new PreferenceItem(this)
                .title(R.string.test_setting_camera_mirror)
                .clickListener(new MirrorListener())
                .value(mirrorLabels.get(cameraMirrorIndex)).build());

        setting_list.addView(forceAdSourcePreference = new PreferenceItem(this)
                .title(R.string.test_setting_force_ad_source)
                .clickListener(forceAdSourceClickListener)
                .value(TestConfigHelper.getInstance().getForceAdSource()).build());

        setting_list.addView(admobMediationPreference = new PreferenceItem(this)
                .title(R.string.test_setting_force_admob_mediation_source)
                .clickListener(admobMediationClickListener)
                .value(TestConfigHelper.getInstance().getForceAdmobMediationSource()).build());

        setting_list.addView(bannerMediationPreference = new PreferenceItem(this)
                .title(R.string.test_setting_force_banner_mediation_source)
                .clickListener(bannerMediationClickListener)
                .value(TestConfigHelper.getInstance().getForceBannerMediationSource()).build());

        // This row has no value text; its dialog reads the configured preview size when clicked.
        setting_list.addView(new PreferenceItem(this)
                .title(R.string.test_setting_camera_preview_size)
                .clickListener(cameraPreviewSizeClickListener).build());


        setting_list.addView(countryPreference = new PreferenceItem(this)
                .title(R.string.test_setting_country)
                .clickListener(countryClickListener)
                .value(TestConfigHelper.getInstance().getCountry()).build());

        setting_list.addView(ipCountryPreference = new PreferenceItem(this)
                .title(R.string.test_setting_force_ip_country)
                .clickListener(ipCountryClickListener)
                .value(TestConfigHelper.getInstance().getForceIpCountry()).build());

        setting_list.addView(bannerAdUnitPreference = new PreferenceItem(this)
                .title(R.string.test_setting_banner_ad_unit_item_id)
                .clickListener(bannerUnitClickListener)
                .value(TestConfigHelper.getInstance().getBannerAdUnitItemId()).build());


        setting_list.addView(checkIntervalPreference = new PreferenceItem(this)
                .title(R.string.test_setting_set_device_status_checking_interval)
                .clickListener(checkIntervalClickListener)
                .value(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).build());

        setting_list.addView(idleTimePreference = new PreferenceItem(this)
                .title(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                .clickListener(idleTimeClickListener)
                .value(TestConfigHelper.getInstance().getDeviceStatusDialogIdleTime()).build());

        setting_list.addView(testServerPreference = new PreferenceItem(this)
                .title(R.string.test_setting_is_test_server)
                .checkedChangeListener(testSwitchListener)
                .checked(YMKNetworkAPI.isTestServer()).build());

        setting_list.addView(skuBypassDateCheckPreference = new PreferenceItem(this)
                .title(R.string.test_setting_sku_bypass_date_check)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isSkuBypassDateCheck()).build());

        setting_list.addView(testUpgradeFailedPreference = new PreferenceItem(this)
                .title(R.string.test_setting_test_upgrade_failed)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isTestUpgradeFailed()).build());

        setting_list.addView(dbIntegrityPreference = new PreferenceItem(this)
                .title(R.string.test_setting_test_db_integrity)
                .clickListener(dbIntegrityClickListener)
                .value(TestConfigHelper.getInstance().getDbIntegrity().displayName).build());

        setting_list.addView(debugLiveFpsPreference = new PreferenceItem(this)
                .title(R.string.test_setting_debug_live_fps)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isDebugLiveFps()).build());

        setting_list.addView(consultationFastPassPreference = new PreferenceItem(this)
                .title(R.string.test_setting_consultation_fast_pass)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isConsultationFastPass()).build());


        setting_list.addView(forceConsultationCountlyPreference = new PreferenceItem(this)
                .title(R.string.test_setting_force_send_consultation_countly_event)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isForceSendConsultationCountlyEvent()).build());

        setting_list.addView(enableMemoryToastPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_memory_toast)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isMemoryToastEnabled()).build());

        setting_list.addView(enableRetrieveSkinRecordPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_retrieve_skin_record)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isRetrieveSkinRecordEnabled()).build());

        setting_list.addView(skinCareScoreInputPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_skin_care_score_input_dialog)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isSkinCareScoreInputDialogEnabled()).build());

        setting_list.addView(forceOpeningTutorialPreference = new PreferenceItem(this)
                .title(R.string.test_setting_force_enable_opening_tutorial)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isForceOpeningTutorial()).build());

        setting_list.addView(showSkuDownloadToastPreference = new PreferenceItem(this)
                .title(R.string.test_setting_show_sku_download_toast)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isShowSkuDownloadToast()).build());

        setting_list.addView(showSkuDebugInfoToastPreference = new PreferenceItem(this)
                .title(R.string.test_setting_show_sku_debug_info_toast)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isShowSkuDebugInfoToast()).build());

        setting_list.addView(enableGcButtonPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_gc_button)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isGcButtonEnabled()).build());

        setting_list.addView(videoConsultFreeButtonPreference = new PreferenceItem(this)
                .title(R.string.test_setting_is_video_consultation_free_button)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultationFreeButton()).build());

        setting_list.addView(videoConsultFrameDumperPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_video_consult_frame_dumper)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultFrameDumperEnabled()).build());

        setting_list.addView(videoConsultFrameDumperDecodePreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_video_consult_frame_dumper_decode)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultFrameDumperDecodeEnabled()).build());

        setting_list.addView(adaptiveCameraFpsPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_adaptive_camera_fps_by_qvi)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isAdaptiveCameraFpsByQviEnabled()).build());

        setting_list.addView(webContentDebugPreference = new PreferenceItem(this)
                .title(R.string.test_setting_web_content_debug)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isWebContentDebug()).build());

        setting_list.addView(makeupCamSaveOriginalPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_makeup_cam_save_original_photo)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isMakeupCamSaveOriginalPhoto()).build());

        setting_list.addView(acneSaveOriginalPreference = new PreferenceItem(this)
                .title(R.string.test_setting_acne_save_original_photo)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isAcneSaveOriginalPhoto()).build());

        setting_list.addView(videoConsultProvideHdPreference = new PreferenceItem(this)
                .title(R.string.test_setting_video_consult_provide_hd)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultProvideHd()).build());

        setting_list.addView(videoConsultRequestHdPreference = new PreferenceItem(this)
                .title(R.string.test_setting_video_consult_request_hd)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultRequestHd()).build());

        setting_list.addView(videoConsultForceCbrPreference = new PreferenceItem(this)
                .title(R.string.test_setting_video_consult_force_cbr)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultForceCbr()).build());

        setting_list.addView(filterLayoutPreference = new PreferenceItem(this)
                .title(R.string.test_setting_filter_layout)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isFilterLayout()).build());

        setting_list.addView(forceGpuBenchmarkPreference = new PreferenceItem(this)
                .title(R.string.test_setting_force_gpu_benchmark)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isForceGpuBenchmark()).build());

        setting_list.addView(printNetworkRequestPreference = new PreferenceItem(this)
                .title(R.string.test_setting_print_network_request)
                .checkedChangeListener(testSwitchListener)
                .checked(NetworkTaskManager.isPrintRequestEnabled()).build());

        setting_list.addView(liveEyeContactPreference = new PreferenceItem(this)
                .title(R.string.test_setting_enable_live_eye_contact_intensity)
                .checkedChangeListener(testSwitchListener)
                .checked(TestConfigHelper.getInstance().isLiveEyeContactIntensityEnabled()).build());
    }


    /**
     * Package-private; its enabled state is the unsaved-changes flag that markChanged and the
     * input dialogs set and that handleBack checks.
     */
    View applyButton;
    private  View deleteFileButton;

    private  void bindBottomButtons(){
        findViewById(R.id.closeTestSettingBtn).setOnClickListener(closeClickListener);

        applyButton = findViewById(R.id.testSettingApplyBtn);
        applyButton.setOnClickListener(applyClickListener);
        // Starts disabled, so apply becomes available only after the first edit.
        applyButton.setEnabled(false);

        deleteFileButton = findViewById(R.id.deleteFileBtn);
        deleteFileButton.setOnClickListener(deleteFileClickListener);

    }

    /**
     * Reload before checking hasConfigFile so the delete button follows the file as it is now;
     * delete is enabled only while a config file exists.
     */
    private void refreshStatus(){
        TestConfigHelper.getInstance().reload();
        advertisingIdPreference.setValue(QuickLaunchPreferenceHelper.getAdvertisingId());
        boolean canDeleteFile = TestConfigHelper.getInstance().hasConfigFile();
        deleteFileButton.setEnabled(canDeleteFile);

    }

    /**
     * Saves the server flag, clears the cache and then kills this process so the next launch uses
     * the other server. Any other values already set on the TestConfigHelper singleton are saved
     * by the same save() call.
     */
    private void applyAndRestart(boolean isTestServer){
        final TestConfigHelper configHelper = TestConfigHelper.getInstance();
        configHelper.setTestServer(isTestServer);
        configHelper.save();
        CleanHelper.clearCache();

        ToastUtils.Builder toastBuilder = new ToastUtils.Builder();
        toastBuilder.longDuration()
                .message(PfCommon.getContext().getResources().getText(R.string.common_done))
                .show();

        // Exit hooks run before the process is killed.
        Globals.getInstance();
        Globals.onBeforeExit();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        try
        {
            // The sleep only matters if the kill has not yet taken effect; an interrupt simply
            // returns.
            Thread.sleep(30000L);
        }
        catch (InterruptedException e)
        {
            return;
        }
    }

    /**
     * Removes the config file and clears the cache; called on the io scheduler by clearDataAsync.
     */
    private void clearTestConfig() {
        TestConfigHelper.getInstance().deleteConfigFile();
        CleanHelper.clearCache();

    }

    private  void clearDataAsync() {
        // Disabling apply first drops any pending row edits, since the list is rebuilt from the
        // now-default config afterwards.
        applyButton.setEnabled(false);
        final BusySession busySession = createDefaultSession();
        // doFinally closes the busy session on both success and error; errors go to the shared
        // error consumer and skip onClearCompleted.
        io.reactivex.Completable.fromRunnable((Runnable) this::clearTestConfig).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(()->{busySession.close();}).subscribe(this::onClearCompleted, RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * After the file is gone, the rebuild shows the values TestConfigHelper reloads without a
     * file, and refreshStatus disables the delete button.
     */
    private void onClearCompleted() throws Exception {
        populateSettingList();
        refreshStatus();

        final ToastUtils.Builder toastBuilder = new ToastUtils.Builder();
        toastBuilder.longDuration()
                .message(PfCommon.getContext().getResources().getText(R.string.common_done))
                .show();
        showRelaunchDialog();
    }


    private void showDeleteFileDialog() {
        new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).messageOnly()
                .messageRes(R.string.test_setting_delete_file_warning)
                .positiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearDataAsync();
                    }
                })
                .negativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    /**
     * OK runs the exit hooks and kills this process; Cancel leaves the app running with the newly
     * stored config on disk.
     */
    public void showRelaunchDialog() {
        new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).messageOnly()
                .messageRes(R.string.test_setting_relaunch_request)
                .positiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Globals.getInstance();
                        Globals.onBeforeExit();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                        // Reached only if the process is still alive after the 30-second sleep.
                        throw new AssertionError("Must not be here because the above should kill this process!");
                    }
                })
                .negativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    /**
     * Labels follow DBIntegrity.values() order and use the display name, which
     * DBIntegrity.fromDisplayName maps back when saving.
     */
    private static String getDbIntegrityLabel(TestConfigHelper.DBIntegrity integrity) {
        return integrity.displayName;
    }

    /**
     * Labels follow CategoryType.values() order, so categoryIndex from that list lines up with the
     * label positions.
     */
    private void showDownloadMakeupDialog(View view) {
        final List<CategoryType> categoryTypes = com.google.common.collect.Lists.newArrayList(CategoryType.values());
        final int categoryIndex = categoryTypes.indexOf(CategoryType.valueOf(downloadMoreMakeupPreference.getValue().toString()));
        final List<String> makeupSecLabels = new ArrayList<>();
        for (CategoryType secCatType : CategoryType.values()) {
            makeupSecLabels.add(secCatType.toString());
        }

        new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).choiceItems(makeupSecLabels, categoryIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping an item stores the category in TestConfigHelper at once and updates the
                // row; the Download button then reads that row.
                TestConfigHelper.getInstance().setDownloadMoreMakeupCategory(makeupSecLabels.get(which));
                downloadMoreMakeupPreference.setValue(makeupSecLabels.get(which));
            }
        }).positiveButton(R.string.common_download, (dialog, which)->{downloadSelectedMakeup(dialog, which);}).title(R.string.test_setting_download_more_makeup).show();
    }

    private  void downloadSelectedMakeup(DialogInterface dialog, int which){
        // valueOf on the row text requires the row to hold an exact CategoryType constant name.
        final CategoryType makeupType = CategoryType.valueOf(downloadMoreMakeupPreference.getValue().toString());
        // LOOKS is refused here. Every other category starts a download task, whose
        // results are only logged.
        switch (makeupType) {
            case LOOKS:
                ToastUtils.show((CharSequence) "Please select another item to download!");
                break;
            default:
                MakeupDownloadTask task = new MakeupDownloadTask(this, makeupType, new DownloadItemUtility.DownloadItemCallback() {
                    @Override
                    public void onComplete(MakeupItemMetadata data) {
                        Log.debug("TestSettingActivity", "downloadMoreMakeup completes " + data.getGuid());
                    }

                    @Override
                    public void onError(MakeupItemMetadata data, Throwable ex) {
                        Log.debug("TestSettingActivity", "downloadMoreMakeup error " + data.getGuid(), ex);
                    }

                    @Override
                    public void onProgress(MakeupItemMetadata data, double progress) {

                    }
                });
                task.start();
                break;
        }
        // The dialog is closed in both branches, including the refused LOOKS case.
        dialog.dismiss();
    }

    private void showDbIntegrityDialog(View view) {
        // indexOf gives -1 if the row text is not one of the display names, leaving nothing
        // pre-checked.
        final int selectedIndex = dbIntegrityLabels.indexOf(dbIntegrityPreference.getValue().toString());
        new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).singleChoiceItems(dbIntegrityLabels, selectedIndex, (dialog, which)->{onDbIntegritySelected(view, dialog, which);}).title(R.string.test_setting_test_db_integrity).create().show();
    }

    private void onDbIntegritySelected(View view, DialogInterface dialog, int which){
                markChanged(view);
                String item = dbIntegrityLabels.get(which);
                dbIntegrityPreference.setValue(item);
                // Written to TestConfigHelper at once; saveTestConfig writes the same value again
                // from the row on apply.
                TestConfigHelper.getInstance().setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(item));
                dialog.dismiss();

    }

    private void openAdvertisementInfo(View view) {
        startActivity(new Intent(this, AdvertisementActivity.class));
    }

    private void openContentVersionInfo(View view) {
        startActivity(new Intent(this, ContentVersionInfoActivity.class));
    }

    private void openPhotoOutputSizeInfo(View view) {
        startActivity(new Intent(this, PhotoOutputSizeInfoActivity.class));
    }

    /**
     * Does nothing once the activity is no longer alive. Otherwise the camera permission flow
     * runs; a denial shows a toast, and a grant opens the camera info screen.
     */
    private void requestCameraPermissionsAndShow(final View view) {
        if (ActivityUtils.isAlive(this)) {
            Log.debug("TestSettingActivity", "createCameraPermissions");
            final PermissionFlow flow = createCameraPermissionRequest(this);

            Log.debug("TestSettingActivity", "RuntimePermissions#requestPermissions");
            addDisposable(flow.request().a(new PermissionFlow.PermissionCallback(flow) {
                @Override
                public void onDenied() {
                    Toast.makeText(TestSettingActivity.this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onGranted() {
                    Intent i = new Intent(TestSettingActivity.this, ShowAllCameraInfoActivity.class);
                    startActivity(i);
                }
            }, RxSchedulers.ERROR_CONSUMER));
        }
    }

    /**
     * Builds a permission flow for the camera permissions listed by CameraCtrl, with a settings
     * dialog that uses the camera-failure message.
     */
    private PermissionFlow createCameraPermissionRequest(final Activity activity) {
        ObjectUtils.requireNonNull(activity);
        return PermissionHelper.createSettingsDialog(activity, R.string.permission_camera_fail).setRequiredPermissions(CameraCtrl.getRequiredPermissions()).build();
    }

    private void openShadeGroupFinder(View view) {
        startActivity(new Intent(this, ShadeGroupFinderActivity.class));
    }

    /**
     * Builder used for most rows; it only passes the context to PreferenceView.Builder and behaves
     * the same.
     */
    public static class PreferenceItem extends PreferenceView.Builder
    {
        public PreferenceItem(Context context) {
            super(context);
        }

    }



}
