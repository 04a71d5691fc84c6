/*
 * Builds the editor state for a stored look and applies looks or single effects through the
 * Stylist and VenusHelper. prepareOriginalLookSettingAsync chains three stages: it loads the look
 * data on AsyncTask's thread pool, downloads any missing components, and then merges the look with
 * the current image's edit state on the same pool. loadDefaultOriginalLook runs that chain for the
 * "default_original_looks" id, applies intensity 80, runs a Stylist task and finally stores the
 * result in StatusManager. applyMakeupIfReady chooses between running a look by id and applying a
 * plain effect task. Each step is wrapped in a DebugTrace section that is closed when that step
 * ends.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.os.AsyncTask;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.cyberlink.youcammakeup.jniproxy.VenusImage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace.TraceSection;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist.StylistTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter.LookType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.WatermarkToolbar.WatermarkState;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FluentFutures;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.ActivityUtils;
import com.pf.ymk.model.YMKPrimitiveData.Effect;
import com.pf.ymk.model.YMKPrimitiveData.LookData;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import w.dialogs.BusyIndicatorDialog;

public class LookApplyHelper {

    /**
     * The returned future completes with the merged look state. prepareLookSettingTrace spans the
     * whole chain and is closed only in the last stage, by applyOriginalLookSetting.
     */
    public static ListenableFuture<DataEditCenter> prepareOriginalLookSettingAsync(String lookGuid) {
        TraceSection prepareLookSettingTrace = DebugTrace.begin("LookApplyHelper", "prepareOriginalLookSettingAsync");

        TraceSection getLookTrace = DebugTrace.begin("LookApplyHelper", "TemplateUtils::getLook");
        // The trace section is handed to loadLookData, so it is closed on the pool thread right
        // after the look is read rather than when this method returns.
        ListenableFutureTask<LookData> getLook = ListenableFutureTask.create(() -> loadLookData(lookGuid, getLookTrace));

        // A ListenableFutureTask does nothing until it is run, so this submit is what starts the
        // chain.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(getLook);

        FluentFutures getLookWithDownloadingMissingComponent =
            FluentFutures.from(getLook).transformAsync((AsyncFunction<LookData, Object>) input -> {
                TraceSection checkAndDownloadMissingComponentTrace = DebugTrace.begin("LookApplyHelper", "DownloadMakeupHelper::checkLookAndDownloadMissingComponent");
                // The future returned here becomes this stage's result, and the transform below
                // receives its value as LookData.
                ListenableFuture result = DownloadMakeupHelper.checkLookAndDownloadMissingComponent(input);
                // The download trace is closed from the callback's onComplete, so its span covers
                // the asynchronous download and not just the call that starts it.
                FutureHelper.addCallback(result, new FutureCallbackAdapter<LookData>() {
                    @Override
                    public void onComplete() {
                        checkAndDownloadMissingComponentTrace.close();
                    }
                });
                return result;
            });

        // The merge stage is given AsyncTask.THREAD_POOL_EXECUTOR explicitly.
        return getLookWithDownloadingMissingComponent
            .transform((Function<LookData, DataEditCenter>) lookData -> applyOriginalLookSetting(prepareLookSettingTrace, lookData), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static LookData loadLookData(String lookGuid, TraceSection trace) throws Exception {
        LookData lookData = PanelDataCenter.getLook(lookGuid);
        trace.close();
        return lookData;
    }

    /**
     * Closes its own trace first and then the outer one begun in prepareOriginalLookSettingAsync,
     * which marks the end of the whole preparation.
     */
    private static DataEditCenter applyOriginalLookSetting(TraceSection prepareLookSettingTrace, LookData lookData) {
        TraceSection prepareOriginalLookSettingTrace = DebugTrace.begin("LookApplyHelper", "prepareOriginalLookSettingAsync::prepareOriginalLookSetting");
        DataEditCenter result = buildLookState(lookData);
        prepareOriginalLookSettingTrace.close();
        prepareLookSettingTrace.close();
        return result;
    }

    /**
     * Starts from DataEditCenter.getLook for the look, passing the current image's edit center
     * when one exists. It then calls copySpecificSetting with the current editor state and sets
     * the global watermark state from the look's type.
     */
    private static DataEditCenter buildLookState(final LookData lookData) {
        TraceSection getEffectsOfLookTrace = DebugTrace.begin("LookApplyHelper", "PanelDataCenter::getEffectsOfLook");
        List<Effect> effects = PanelDataCenter.getEffectsOfLook(lookData);
        getEffectsOfLookTrace.close();

        boolean hasSkinSmoother   = false;
        boolean hasDoubleEyelid   = false;

        // The image's edit center stays null when there is no ImageStateInfo or no edit holder,
        // and DataEditCenter.getLook is then called with null.
        final long imageId = StatusManager.getInstance().getImageId();
        final ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(imageId);
        DataEditCenter dataEditCenter = null;
        if (imageStateInfo != null && imageStateInfo.getDataEditHolder() != null) {
            dataEditCenter = imageStateInfo.getDataEditHolder().getDataEditCenter();
        }
        TraceSection getLookTrace = DebugTrace.begin("LookApplyHelper", "MakeupState::getLook");
        DataEditCenter lookState = DataEditCenter.getLook(lookData, dataEditCenter);
        getLookTrace.close();

        // Only SKIN_SMOOTHER and DOUBLE_EYELID are noted. Other beauty modes pass through the
        // switch untouched, and a repeated mode just sets the same flag again.
        for (final Effect effect : effects) {
            switch (effect.beautyMode) {
                case SKIN_SMOOTHER: {
                    hasSkinSmoother = true;
                    break;
                }
                case DOUBLE_EYELID: {
                    hasDoubleEyelid = true;
                    break;
                }
            }
        }

        // When StatusManager has no data editor, an empty DataEditCenter is used as the source.
        DataEditCenter currentDataEditCenter = EditorFacade.statusManager.getDataEditor() != null ? EditorFacade.statusManager.getDataEditor() : new DataEditCenter();
        TraceSection copySpecificSettingTrace = DebugTrace.begin("LookApplyHelper", "MakeupState::copySpecificSetting");
        // Each flag passed is true exactly when the look has no effect of that mode. For example,
        // a look with a skin smoother but no double eyelid passes false, true.
        lookState.copySpecificSetting(currentDataEditCenter, !hasSkinSmoother, !hasDoubleEyelid);
        copySpecificSettingTrace.close();

        TraceSection getLookTypeTrace = DebugTrace.begin("LookApplyHelper", "PanelDataCenter::getLookType");
        final LookType lookDataLookType = PanelDataCenter.getLookType(lookData.getGuid());
        getLookTypeTrace.close();

        // The watermark is turned on only for a COSTUME look with quick launch off and the
        // watermark preference on. Every other case sets it off, so a watermark left from an
        // earlier look does not carry over.
        if (!QuickLaunchSettings.isEnabled() && PreferenceHelper.isWatermarkEnabled() && lookDataLookType == LookType.COSTUME) {
            WatermarkState.setEnabled(true);
        } else {
            WatermarkState.setEnabled(false);
        }

        return lookState;
    }

    /**
     * Runs VenusHelper's intensity pass at 80 on the image built from the given state. It then
     * records 80 as the look intensity and clears the edited flag on the returned state.
     */
    public static DataEditCenter applyDefaultIntensity(DataEditCenter dataEditCenter) {
        VenusImage image = VenusHelper.toVenusImage(dataEditCenter);
        DataEditCenter venusData = VenusHelper.applyResult(dataEditCenter, VenusHelper.getInstance().applyIntensity(image, 80));
        venusData.setLookIntensity(80);
        venusData.setEdited(false);
        return venusData;
    }

    /**
     * The look future is delivered on the main thread, and so is the Stylist task's result. On
     * that result the accessory info is filled in, the Stylist is refreshed and the state is
     * stored in StatusManager, in that order, before the task info is emitted.
     */
    public static Single<BeautifierTaskInfo> loadDefaultOriginalLook() {
        return RxHelper
            .fromFuture(LookApplyHelper.prepareOriginalLookSettingAsync("default_original_looks"), CallingThread.MAIN)
            .flatMap((io.reactivex.functions.Function<DataEditCenter, SingleSource<? extends BeautifierTaskInfo>>) dataEditCenter -> {
                DataEditCenter dataEditCenterWithDefaultOriginalLook = applyDefaultIntensity(dataEditCenter);
                BeautifierTaskInfo info = BeautifierTaskInfo.builder()
                    .look()
                    .lookId("default_original_looks")
                    .makeup()
                    .build();

                return RxHelper.fromFuture(Stylist.getInstance().applyTask(
                    new StylistTask.Builder(dataEditCenterWithDefaultOriginalLook, info).build()), CallingThread.MAIN)
                        .map(beautifierTaskInfo -> {
                            // Accessory info is written into the state before the state is stored,
                            // so StatusManager receives the filled-in object.
                            LookApplyHelper.applyVenusLookSettings(dataEditCenterWithDefaultOriginalLook);
                            Stylist.getInstance().refresh();
                            StatusManager.getInstance().setDataEditCenter(dataEditCenterWithDefaultOriginalLook);
                            return beautifierTaskInfo;
                        });
            });
    }

    public static void applyVenusLookSettings(DataEditCenter dataEditCenter) {
        if (dataEditCenter.getEyeWear() != null) {
            dataEditCenter.getEyeWear().setInfo(VenusHelper.getInstance().getEyewearInfo());
        }

        if (dataEditCenter.getHairBand() != null) {
            dataEditCenter.getHairBand().setInfo(VenusHelper.getInstance().getHairbandInfo());
        }

        if (dataEditCenter.getNecklace() != null) {
            dataEditCenter.getNecklace().setInfo(VenusHelper.getInstance().getNecklaceInfo());
        }

        if (dataEditCenter.getEarrings() != null) {
            dataEditCenter.getEarrings().setLeftInfo(VenusHelper.getInstance().getAccessoryInfo(AccessoryType.LEFT_EARRING));
            dataEditCenter.getEarrings().setRightInfo(VenusHelper.getInstance().getAccessoryInfo(AccessoryType.RIGHT_EARRING));
        }

        if (dataEditCenter.getHat() != null) {
            dataEditCenter.getHat().setInfo(VenusHelper.getInstance().getHatInfo());
        }
    }

    /**
     * Emits false at once, without running anything, when the Stylist is not ready. Otherwise a
     * state with a look id runs that look, and anything else, including null, applies the given
     * effect task.
     */
    public static Single<Boolean> applyMakeupIfReady(DataEditCenter dataEditCenter, ActivityUtils.EffectTask task, boolean isClearAll) {
        if (!Stylist.getInstance().isReady()) {
            return Single.just(false);
        }

        if (LookApplyHelper.isValidState(dataEditCenter)) {
            return runLookById(dataEditCenter.getLookId(), isClearAll);
        }

        return VenusHelper.getInstance().applyEffect(task, isClearAll);
    }

    /**
     * The Stylist task gets a fresh DataEditCenter that holds only the look id, and it shows a
     * busy indicator with the processing text while it runs.
     */
    private static Single<Boolean> runLookById(String lookId, boolean isClearAll) {
        BeautifierTaskInfo beautifyInfo = BeautifierTaskInfo.builder()
            .look()
            .build();

        DataEditCenter dataEditCenter = new DataEditCenter();
        dataEditCenter.setLookId(lookId);
        StylistTask stylistTask = new StylistTask.Builder(dataEditCenter, beautifyInfo)
            .setShowBusy(true)
            .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .build();

        // Single.fromFuture waits on the future by blocking, and subscribeOn moves that wait to
        // the io scheduler. An error from either stage ends the Single with that error, and
        // success is always mapped to true.
        return Single.fromFuture(Stylist.getInstance().applyTask(stylistTask))
            .flatMap((io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>) beautifierTaskInfo -> LookApplyHelper.applyBeautifierTask(isClearAll, beautifierTaskInfo))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .map(beautifierTaskInfo -> LookApplyHelper.returnSuccess(beautifierTaskInfo));
    }

    /**
     * Returns VenusHelper's SingleSource as is; the flatMap above subscribes to it after the
     * Stylist task completes.
     */
    private static SingleSource applyBeautifierTask(boolean isClearAll,
                                         BeautifierTaskInfo beautifierTaskInfo) throws Exception {
        return VenusHelper.getInstance().applyBeautifierTask(beautifierTaskInfo, isClearAll);
    }

    /**
     * Always returns true; failure reaches the caller only through the Single's error path.
     */
    private static Boolean returnSuccess(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
        return true;
    }

    /**
     * A null state, or one without a look id, is invalid.
     */
    private static boolean isValidState(DataEditCenter state) {
        return state != null && !android.text.TextUtils.isEmpty(state.getLookId());
    }
}
