/*
 * Runs the color picker that overlays a photo-editing or live-makeup panel, where the user picks
 * and adjusts swatch colors for the current SKU and then uploads the result. The create factories
 * return ColorPickerImpl only while a color-picker SKU session is active, and otherwise return the
 * no-op EMPTY instance, so callers never need a null check. Inside ColorPickerImpl, adjuster
 * callbacks edit a ColorList working copy, push it to the ColorPickerConfig, and register each
 * async job with the host panel through UnitHost. Static helpers turn the launching intent's
 * extras into PickerArgs and confirm leaving the session. EditCompareHandler swaps in a compare
 * color list and bitmap while the compare button is held, and puts the previous colors back on
 * hide.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.compare.CompareFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

/**
 * The constructor is private, so the only subclasses are the nested EMPTY instance and
 * ColorPickerImpl.
 */
public abstract class ColorPickerUnit {
    // No-op picker used while the color picker session is not active.
    private static final ColorPickerUnit EMPTY = new ColorPickerUnit() {
        @Override
        public List<YMKPrimitiveData.ColorValue> getColors() {
            return Collections.emptyList();
        }

        @Override
        public void selectIndex(int index) {

        }

        @Override
        public void setBrowValues(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation) {

        }

        @Override
        public void set3dMode(final boolean enabled) {
        }

        @Override
        public void setLipstickColor(final YmkDatabase.LipstickColors.LipstickColorInfo info) {

        }

        @Override
        public void setEditCenter(final DataEditCenter center) {

        }

        @Override
        public void setColors(Iterable<YMKPrimitiveData.ColorValue> colors) {

        }

        @Override
        public void setSkuId(final String skuId) {

        }

        @Override
        public void setPatterns(final List<ColorPickerAdjuster.PatternInfo> patterns, final int index) {

        }

        @Override
        public void setButtonsEnabled(boolean enabled) {

        }

        @Override
        public void setSeekBarUnits(final SeekBarUnit... seekBarUnits) {

        }

        @Override
        public int getSelectedIndex() {
            return 0;
        }

        @Override
        public void setCameraButtonVisible(final boolean visible) {

        }

        @Override
        public void setAdjusterEnabled(final boolean enabled) {

        }

        @Override
        public boolean consumePending() {
            return false;
        }

        @Override
        public boolean isPressed() {
            return false;
        }

        @Override
        public void showPhotoButton() {

        }

        // Callers of the no-op picker get null here, the same result ColorPickerImpl gives when it
        // has no adjuster.
        @Override
        public DataEditCenter getEditCenter() {
            return null;
        }

        @Override
        public boolean isShowing() {
            return false;
        }

        @Override
        public void init() {
        }
    };

    /**
     * This is read again on every create call, so the session state at creation time decides which
     * implementation a panel keeps for its lifetime.
     */
    private static boolean isNewColorPicker() {
        return SkuDownloader.ColorPickerSkuDownloader.isSessionActive();
    }

    /**
     * Photo-editing variant: when the session is active, the ColorPickerImpl constructor for this
     * panel type also shows the PhotoChooser over the picker view.
     */
    public static ColorPickerUnit create(final EditingSessionPanel panel, final ColorPickerConfig config) {
        return isNewColorPicker() ? new ColorPickerUnit.ColorPickerImpl(panel, config) : ColorPickerUnit.EMPTY;
    }

    /**
     * Live-makeup variant: same choice as above, but the host leaves the panel's other views and
     * the toolbar alone when the picker opens or closes.
     */
    public static ColorPickerUnit create(final BaseMakeupPanel panel, final ColorPickerConfig config) {
        return isNewColorPicker() ? new ColorPickerUnit.ColorPickerImpl(panel, config) : ColorPickerUnit.EMPTY;
    }

    public abstract List<YMKPrimitiveData.ColorValue> getColors();

    public abstract void selectIndex(final int index);

    public abstract void showPhotoButton();

    public abstract boolean isPressed();

    public abstract void setCameraButtonVisible(final boolean flag);

    public abstract void setColors(final Iterable<YMKPrimitiveData.ColorValue> colors);

    public abstract void setSkuId(final String skuId);

    public abstract void setButtonsEnabled(final boolean enabled);

    public abstract void setSeekBarUnits(final SeekBarUnit... seekBarUnits);

    public abstract void setLipstickColor(final YmkDatabase.LipstickColors.LipstickColorInfo info);

    public abstract void setEditCenter(final DataEditCenter center);

    public abstract void setBrowValues(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation);

    public abstract void set3dMode(final boolean enabled);

    public abstract int getSelectedIndex();

    public abstract void setAdjusterEnabled(final boolean enabled);

    public abstract boolean consumePending();

    public abstract void setPatterns(final List<ColorPickerAdjuster.PatternInfo> patterns, final int index);

    public abstract DataEditCenter getEditCenter();

    /**
     * The picker is open over the panel.
     */
    public abstract boolean isShowing();

    /**
     * Starts with the picker closed; call after setSeekBarUnits, whose units lose the picker flag.
     */
    public abstract void init();

    private ColorPickerUnit() {
    }

    /**
     * Tells whether filter-SKU (SKU set) mode is on, meaning the downloader has a non-empty filter
     * list. Many branches test this live on each call instead of caching it, so it switches
     * behavior between the per-swatch index picker and the SKU set flow.
     */
    public static boolean hasFilterSkus() {
        return !CollectionUtils.isEmpty(SkuDownloader.ColorPickerSkuDownloader.getFilterSkus());
    }

    /**
     * Returns without showing anything when the permission check fails. "No thanks" only dismisses
     * the dialog; "leave" clears the picker session and goes home through clearAndLeave.
     */
    public static void showLeaveConfirmation(final BaseFragmentActivity activity) {
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(activity)).setWarningStyle().setNegativeButton(R.string.confirm_no_thanks, null).setPositiveButton(R.string.confirm_leave, (dialog, which) -> clearAndLeave(activity, dialog, which)).setMessage(R.string.confirm_leave_page_description).show();
    }

    /**
     * The busy session opens before the work starts, and doFinally closes it on both success and
     * error. Home is opened only on success; an error goes to the shared error handler and leaves
     * the user on the page.
     */
    private static void clearAndLeave(final BaseFragmentActivity activity, final DialogInterface dialog, final int which) {
        final BusySession session = activity.createDefaultSession();
        Single.defer((Callable) ColorPickerUnit::clearAndUpdate).subscribeOn(Schedulers.io()).doFinally(session::close).subscribe((Consumer<String>) s -> openHome(activity, s), RxSchedulers.ERROR_HANDLER);
    }

    /**
     * Single.defer makes both steps run at subscription time on the io scheduler. The session is
     * cleared first, and the URI domain update whose Single is returned runs after that.
     */
    private static SingleSource clearAndUpdate() throws Exception {
        SkuDownloader.ColorPickerSkuDownloader.clearSession();
        return RxHelper.runOn(YMKNetworkAPI.updateUriDomain(), CallingThread.ANY);
    }

    /**
     * The string from the domain update is not used; reaching here only means the update
     * succeeded.
     */
    private static void openHome(final BaseFragmentActivity activity, final String s) throws Exception {
        IntentHelper.startHome(activity);
    }

    /**
     * Builds PickerArgs from the intent extras, or returns null when the permission check fails,
     * there is no intent, or the extras don't fit the mode. Filter-SKU mode needs only a SKU set
     * id and fills the other strings with "". SKU-template modes need a SKU id and palette, and
     * the pattern may be missing. Other modes need SKU id, palette and pattern plus a defined
     * mode. For example, with filter SKUs present and an empty set id, the method returns null
     * without trying the other branches.
     */
    public static PickerArgs getPickerArgs(final Activity activity) {
        if (!PermissionChecker.check(activity).pass()) {
            return null;
        }
        if (activity.getIntent() == null) {
            return null;
        }
        final Intent intent = activity.getIntent();
        final String skuId = intent.getStringExtra("COLOR_PICKER_SKU_ID");
        final String type = intent.getStringExtra("COLOR_PICKER_SKU_TYPE");
        final String palette = intent.getStringExtra("COLOR_PICKER_PALETTE_ID");
        final String pattern = intent.getStringExtra("COLOR_PICKER_PATTERN_ID");
        final String subIndex = intent.getStringExtra("COLOR_PICKER_SUB_PALETTE_INDEX");
        final String skuSetId = intent.getStringExtra("COLOR_PICKER_SKU_SET_ID");
        // The mode is worked out from the type extra before any branch runs, and the filter-SKU
        // branch keeps it even though it checks nothing else about the mode.
        final BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(type);
        if (hasFilterSkus()) {
            if (!TextUtils.isEmpty(skuSetId)) {
                return new PickerArgs("", "", "", beautyMode, "", skuSetId);
            }
        } else if (SkuTemplateUtils.isSkuTemplate(beautyMode)) {
            if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(palette)) {
                return new PickerArgs(skuId, palette, pattern, beautyMode, subIndex, "");
            }
        } else if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(palette) && !TextUtils.isEmpty(pattern) && beautyMode != BeautyMode.UNDEFINED) {
            return new PickerArgs(skuId, palette, pattern, beautyMode, subIndex, "");
        }
        return null;
    }

    /**
     * Maps an environment string to a constant by exact, case-sensitive match. "demo" gives DEMO,
     * while "Demo", null or any unknown string gives NONE.
     */
    public enum ConsoleEnv {
        PRODUCTION("production"), DEMO("demo"), NONE("");

        final String name;

        ConsoleEnv(final String s) {
            this.name = s;
        }

        public static ConsoleEnv fromName(final String name) {
            for (final ConsoleEnv display : values()) {
                if (display.name.equals(name)) {
                    return display;
                }
            }
            return NONE;
        }
    }

    /**
     * The working picker: it owns the views found in the host fragment's layout, the adjuster, the
     * optional swatch index picker and the ColorList, and it routes every change through
     * ColorPickerConfig and the UnitHost.
     */
    private static class ColorPickerImpl extends ColorPickerUnit {
        /**
         * The working copy of swatch colors and the selection. Adjuster callbacks edit it, and
         * each loadColors call passes a fresh deep copy of it on.
         */
        private final ColorList colorList;
        private final ViewGroup container;
        private final View pickerView;
        private View cameraButton;
        private View photoButton;
        private View compareButton;
        private View closeButton;
        private View resetButton;
        /**
         * editButton is set only when the downloader ignores status, and adjustButton with
         * uploadButton only in the other case. The unused group stays null, which is why later
         * code checks these for null.
         */
        View editButton;
        View uploadButton;
        TextView adjustButton;
        /**
         * Built only when there are no filter SKUs. In filter mode it stays null, and every use of
         * it is guarded by hasFilterSkus().
         */
        private ColorIndexPicker indexPicker;
        private ColorPickerAdjuster adjuster;
        /**
         * Keyed by view identity. It holds each sibling view's visibility from the moment
         * showPicker hides it until hidePicker restores it. It is used only for PanelHost.
         */
        private final Map<View, Integer> visibilityMap;
        /**
         * Set by loadColors and read-and-cleared by consumePending.
         */
        private boolean pending;
        private final BeautyMode mode;
        final ColorPickerConfig config;
        private final UnitHost host;
        /**
         * Null until setSeekBarUnits runs. The flag helpers skip a null array and null entries.
         */
        private SeekBarUnit[] seekBarUnits;

        /**
         * Shared constructor. The fragment must already have a view, because requireNonNull throws
         * otherwise. When the permission check fails it returns before any wiring, which leaves
         * the buttons, adjuster and index picker null. Outside filter mode it builds the swatch
         * picker and starts with no selection (-1); in filter mode it hides the basic/advanced
         * tabs instead.
         */
        private ColorPickerImpl(final UnitHost host, final BeautyMode mode, final ColorPickerConfig config) {
            this.colorList = new ColorList();
            this.visibilityMap = new IdentityHashMap<>();
            this.container = Objects.requireNonNull((ViewGroup) host.getFragment().getView());
            this.pickerView = this.container.findViewById(R.id.color_picker_unit);
            this.host = host;
            this.mode = mode;
            this.config = config;
            FragmentActivity activity = host.getFragment().getActivity();
            if (!PermissionChecker.check(activity).pass()) {
                return;
            }
            // Keep touches on the picker from reaching the views below it.
            this.pickerView.setOnTouchListener((v, event) -> consumeTouch(v, event));
            this.setupViews(activity);
            if (!hasFilterSkus()) {
                this.initColorPicker();
                this.resetColorIndex();
            } else {
                this.hideTabs();
            }
        }

        /**
         * After the shared setup, shows the PhotoChooser on the picker view. Only the
         * photo-editing panel gets this.
         */
        private ColorPickerImpl(final EditingSessionPanel panel, final ColorPickerConfig config) {
            this(new PanelHost(panel), panel.getBeautyMode(), config);
            PhotoChooser.show(host.getFragment().getActivity(), this.pickerView);
        }

        private ColorPickerImpl(final BaseMakeupPanel panel, final ColorPickerConfig config) {
            this(new LiveMakeupHost(panel), panel.getBeautyMode(), config);
        }

        /**
         * Finds the picker's buttons, builds the adjuster and connects every listener. The status
         * flag chooses which entry button opens the picker. The adjuster starts on the BASIC page
         * with the basic tab marked active.
         */
        @SuppressLint({"ClickableViewAccessibility"})
        private void setupViews(final Activity activity) {
            final View.OnClickListener showPicker = v -> this.showPicker(v);
            // With ignored status, the adjust and upload buttons are used, and the adjust label
            // depends on SKU set mode. Otherwise the single edit button is shown but disabled
            // until setButtonsEnabled(true).
            if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
                this.adjustButton = (TextView) container.findViewById(R.id.editingNewColorPickerAdjustButton);
                this.uploadButton = container.findViewById(R.id.editingNewColorPickerUploadButton);
                this.adjustButton.setText(hasFilterSkus() ? R.string.brand_sku_color_picker_adjust_sku_set : R.string.brand_sku_color_picker_adjust);
                this.adjustButton.setOnClickListener(showPicker);
                this.uploadButton.setOnClickListener(v -> this.onUploadClick(v));
            } else {
                this.editButton = container.findViewById(R.id.editingColorPickerButton);
                this.editButton.setEnabled(false);
                this.editButton.setVisibility(View.VISIBLE);
                this.editButton.setOnClickListener(showPicker);
            }
            this.closeButton = pickerView.findViewById(R.id.picker_close_btn);
            this.cameraButton = pickerView.findViewById(R.id.picker_camera_btn);
            this.compareButton = pickerView.findViewById(R.id.picker_compare_btn);
            this.resetButton = pickerView.findViewById(R.id.picker_reset_btn);
            this.photoButton = pickerView.findViewById(R.id.picker_photo_btn);
            (this.adjuster = new ColorPickerAdjuster(activity)).setListener(new ColorPickerAdjuster.AdjustListener() {
                @Override
                public void onColorChanged(final double red, final double green, final double blue, final double alpha) {
                    ColorPickerImpl.this.applyColor(red, green, blue, alpha);
                }

                @Override
                public void onReset() {
                    loadColors(colorList.getColors());
                }
            });
            this.adjuster.setPatternListener(pattern -> this.applyPattern(pattern));
            this.adjuster.setShimmerListener((arch, thickness, definition, headLocation, tailLocation, s, alpha) -> this.applyShimmer(arch, thickness, definition, headLocation, tailLocation, s, alpha));
            this.adjuster.setBrowListener((arch, thickness, definition, headLocation, tailLocation) -> this.applyBrow(arch, thickness, definition, headLocation, tailLocation));
            this.closeButton.setOnClickListener(v -> this.hidePicker(v));
            this.cameraButton.setOnClickListener(v -> this.onCameraClick(v));
            this.photoButton.setOnClickListener(v -> this.onPhotoClick(v));
            this.compareButton.setOnTouchListener((v, event) -> this.onCompareTouch(v, event));
            this.resetButton.setOnClickListener(v -> this.onResetClick(v));
            final View basicTab = pickerView.findViewById(R.id.basic_tab);
            final View advancedTab = pickerView.findViewById(R.id.advanced_tab);
            basicTab.setActivated(true);
            basicTab.setOnClickListener(v -> this.onBasicTabClick(basicTab, advancedTab, v));
            advancedTab.setOnClickListener(v -> this.onAdvancedTabClick(basicTab, advancedTab, v));
            this.adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
            // Low-end devices never see the tabs, so the adjuster stays on the BASIC page set just
            // above.
            if (!DeviceUtils.isHighEndDevice()) {
                this.hideTabs();
            }
        }

        /**
         * Opens the picker. Outside filter mode, if no swatch is selected yet, it selects the
         * first so the adjuster has a color to show; in filter mode it hides the swatch block. It
         * then shows the config and host state and flags the seek bars as being in picker mode.
         * Only a PanelHost goes on to hide the sibling views.
         */
        private void showPicker(final View v) {
            if (!hasFilterSkus()) {
                if (this.indexPicker.getSelection() == ColorIndexPicker.IDLE) {
                    this.indexPicker.select(0);
                }
            } else {
                pickerView.findViewById(R.id.color_picker_block).setVisibility(View.GONE);
            }
            pickerView.setVisibility(View.VISIBLE);
            config.setVisibility(View.VISIBLE);
            host.setVisibilityState(View.VISIBLE);
            this.addSeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);
            if (!(host instanceof PanelHost)) {
                return;
            }
            // Hide the panel's other views while the picker is shown, remembering their state.
            visibilityMap.clear();
            for (int i = 0, s = container.getChildCount(); i < s; ++i) {
                final View view = container.getChildAt(i);
                if (view != pickerView) {
                    visibilityMap.put(view, view.getVisibility());
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void onUploadClick(final View v) {
            showUploadDialog();
        }

        /**
         * Opens a busy session, enables upload and refreshes right away, before the pattern is
         * applied. When the config finishes, it reloads colors on the main thread. The session
         * closes on success or failure, and the host owns the subscription.
         */
        private void applyPattern(final ColorPickerAdjuster.PatternInfo pattern) {
            final BusySession session = this.host.getBusySession();
            enableUploadAndRefresh();
            this.host.addDisposable(this.config.applyPattern(pattern).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> this.onPatternApplied(), s -> Log.e("ColorPickerImpl", "[onPatternChange] failed", s)));
        }

        private void onPatternApplied() throws Exception {
            this.loadColors(this.colorList.getColors());
        }

        /**
         * Same flow as applyPattern, for the shimmer and brow values chosen in the adjuster, with
         * its own log tag on failure.
         */
        private void applyShimmer(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation, final int shimmer, final int alpha) {
            final BusySession session = this.host.getBusySession();
            enableUploadAndRefresh();
            this.host.addDisposable(this.config.applyShimmer(arch, thickness, definition, headLocation, tailLocation, shimmer, alpha).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> this.onShimmerApplied(), s -> Log.e("ColorPickerImpl", "[onShimmerValuesUpdate] failed", s)));
        }

        private void onShimmerApplied() throws Exception {
            this.loadColors(this.colorList.getColors());
        }

        /**
         * Same flow as applyPattern, for the 3D brow values only.
         */
        private void applyBrow(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation) {
            Log.e("ssss", "[colorAdjuster listener] arch=" + arch + ", thickness" + thickness + ", definition=" + definition + ", headLocation=" + headLocation + ", tailLocation=" + tailLocation);
            final BusySession session = this.host.getBusySession();
            enableUploadAndRefresh();
            this.host.addDisposable(this.config.applyBrow(arch, thickness, definition, headLocation, tailLocation).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> this.onBrowApplied(), s -> Log.e("ColorPickerImpl", "[on3dBrowValuesUpdate] failed", s)));
        }

        private void onBrowApplied() throws Exception {
            this.loadColors(this.colorList.getColors());
        }

        @Override
        public boolean isShowing() {
            return pickerView.getVisibility() == View.VISIBLE;
        }

        /**
         * Goes through the same path as the close button, so the seek bar units registered before
         * this call lose the picker flag.
         */
        @Override
        public void init() {
            hidePicker(pickerView);
        }

        /**
         * Undoes showPicker. Only views recorded in visibilityMap get their old visibility back,
         * so a view added while the picker was open keeps its current state. Clearing the map
         * afterwards makes a second hide change nothing.
         */
        private void hidePicker(final View v) {
            pickerView.setVisibility(View.GONE);
            config.setVisibility(View.GONE);
            // For PanelHost, any value other than VISIBLE disables the edit controls and shows the
            // toolbar again. A LiveMakeupHost ignores the value.
            host.setVisibilityState(8);
            this.removeSeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);
            if (!(host instanceof PanelHost)) {
                return;
            }
            for (int i = 0, s = this.container.getChildCount(); i < s; ++i) {
                final View view = this.container.getChildAt(i);
                final Integer visibility = this.visibilityMap.get(view);
                if (view != this.pickerView && visibility != null) {
                    view.setVisibility(visibility);
                }
            }
            this.visibilityMap.clear();
        }

        private void onCameraClick(final View v) {
            config.openCamera();
        }

        private void onPhotoClick(final View v) {
            config.openPhoto();
        }

        /**
         * A down while the button already shows pressed is ignored. An up or cancel calls pressUp
         * only if the button is still pressed, so each pressDown is matched by at most one
         * pressUp.
         */
        private boolean onCompareTouch(final View v, final MotionEvent event) {
            // Returning true on down is what makes the later up or cancel reach this listener. Other
            // actions return false.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (isPressed()) {
                        return false;
                    }
                    v.setPressed(true);
                    config.pressDown();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (isPressed()) {
                        config.pressUp();
                        v.setPressed(false);
                        break;
                    }
                    break;
                }
            }
            return false;
        }

        private void onResetClick(final View v) {
            config.reset();
        }

        /**
         * The active tab is disabled, so tapping it again does nothing, and the other tab is
         * enabled so it can switch pages.
         */
        private void onBasicTabClick(final View basicTab, final View advancedTab, final View v) {
            basicTab.setActivated(true);
            basicTab.setEnabled(false);
            advancedTab.setActivated(false);
            advancedTab.setEnabled(true);
            this.adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
        }

        private void onAdvancedTabClick(final View basicTab, final View advancedTab, final View v) {
            basicTab.setActivated(false);
            basicTab.setEnabled(true);
            advancedTab.setActivated(true);
            advancedTab.setEnabled(false);
            this.adjuster.setPage(ColorPickerAdjuster.Page.ADVANCED);
        }

        @Override
        public DataEditCenter getEditCenter() {
            // Returns null when the adjuster was never built, which happens when the constructor
            // stopped at the permission check.
            return (this.adjuster != null) ? this.adjuster.getDataEditCenter() : null;
        }

        /**
         * Always consumes the event. It is attached to the picker view itself.
         */
        private static boolean consumeTouch(final View v, final MotionEvent event) {
            return true;
        }

        /**
         * Also hides the border between the two tabs, so no empty divider is left behind.
         */
        private void hideTabs() {
            pickerView.findViewById(R.id.basic_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.advanced_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.basic_advanced_border).setVisibility(View.GONE);
        }

        /**
         * Reads the compare button's pressed state, which onCompareTouch sets. EditCompareHandler
         * checks it to decide whether a late compare bitmap is kept or recycled.
         */
        @Override
        public boolean isPressed() {
            return this.compareButton.isPressed();
        }

        @Override
        public void setSeekBarUnits(final SeekBarUnit... units) {
            this.seekBarUnits = units;
        }

        /**
         * The camera button becomes INVISIBLE rather than GONE, so it keeps its layout space while
         * the photo button shows.
         */
        @Override
        public void showPhotoButton() {
            this.photoButton.setVisibility(View.VISIBLE);
            this.cameraButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setCameraButtonVisible(final boolean visible) {
            // Unlike showPhotoButton, hiding here uses GONE, so the camera button's space
            // collapses.
            this.cameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setAdjusterEnabled(final boolean enabled) {
            this.adjuster.setEnabled(enabled);
        }

        /**
         * Marks every registered seek bar unit. Null arrays and null entries are skipped, so this
         * can be called before setSeekBarUnits.
         */
        private void addSeekBarFlag(final SeekBarUnit.Flag flag) {
            if (this.seekBarUnits != null) {
                for (final SeekBarUnit unit : this.seekBarUnits) {
                    if (unit != null) {
                        unit.addFlag(flag);
                    }
                }
            }
        }

        /**
         * The reverse of addSeekBarFlag, with the same null handling. hidePicker and init reach
         * it.
         */
        private void removeSeekBarFlag(final SeekBarUnit.Flag flag) {
            if (this.seekBarUnits != null) {
                for (final SeekBarUnit unit : this.seekBarUnits) {
                    if (unit != null) {
                        unit.removeFlag(flag);
                    }
                }
            }
        }

        /**
         * Marks work as pending, enables upload and tells the builder to load the host's current
         * SKU. It then runs config.loadColors at subscription time, and only after that completes
         * does it hand the copy to config.setColorList on the main thread. If loading fails, the
         * error handler gets it and setColorList is skipped. Callers pass colorList.getColors(), a
         * deep copy, so later edits to the working list don't reach the list being applied.
         */
        private void loadColors(final List<YMKPrimitiveData.ColorValue> copy) {
            this.setPending(true);
            if (this.uploadButton != null) {
                this.uploadButton.setEnabled(true);
            }
            ColorPickerBuilder.getInstance().load(this.host.getSkuId());
            this.host.addDisposable(Completable.defer((Callable<CompletableSource>) () -> this.loadColorsFromConfig()).observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> this.applyColorsToConfig(copy))).subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_HANDLER));
        }

        private CompletableSource loadColorsFromConfig() throws Exception {
            return this.config.loadColors();
        }

        private void applyColorsToConfig(final List copy) {
            this.config.setColorList(copy);
        }

        /**
         * Read-and-clear: after any number of loadColors calls, this returns true once and then
         * false until the next load.
         */
        @Override
        public boolean consumePending() {
            final boolean pending = this.pending;
            this.setPending(false);
            return pending;
        }

        private void setPending(final boolean pending) {
            this.pending = pending;
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getColors() {
            return this.colorList.getColors();
        }

        /**
         * With the adjust/upload layout, disabling also clicks close, which hides an open picker
         * and restores the panel. With the edit-button layout it only enables or disables the
         * button.
         */
        @Override
        public void setButtonsEnabled(final boolean enabled) {
            if (this.adjustButton != null) {
                this.adjustButton.setEnabled(enabled);
                if (!enabled) {
                    this.closeButton.callOnClick();
                }
            }
            if (this.editButton != null) {
                this.editButton.setEnabled(enabled);
            }
        }

        /**
         * Stores the SKU id on the host, where it replaces the default until the next call. The
         * adjust and upload buttons are shown only when the id is in the filter list (SKU set
         * mode) or the selected list (otherwise); if not, they become INVISIBLE. Upload is enabled
         * according to the builder's uploadable state for that id.
         */
        @Override
        public void setSkuId(final String skuId) {
            this.host.setSkuId(skuId);
            if (hasFilterSkus()) {
                final int i = SkuDownloader.ColorPickerSkuDownloader.getFilterSkus().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                ViewUtils.of(new View[]{this.adjustButton, this.uploadButton}).setVisibility(i);
                ViewUtils.of(new View[]{this.uploadButton}).setEnabled(ColorPickerBuilder.getInstance().isUploadable(skuId));
            } else {
                final int i = SkuDownloader.ColorPickerSkuDownloader.getSelectedSkus().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                ViewUtils.of(new View[]{this.adjustButton, this.uploadButton}).setVisibility(i);
                ViewUtils.of(new View[]{this.uploadButton}).setEnabled(ColorPickerBuilder.getInstance().isUploadable(skuId));
            }
        }

        /**
         * The double components are truncated to int before Color.rgb, so red 200.7 becomes 200.
         * Alpha becomes the selected swatch's intensity. Eye shadow also stores the adjuster's
         * shimmer. Swatch views are refreshed only outside filter mode, where the index picker
         * exists.
         */
        private void applyColor(final double red, final double green, final double blue, final double alpha) {
            this.colorList.updateSelectedColor(Color.rgb((int) red, (int) green, (int) blue), (int) alpha);
            if (this.mode == BeautyMode.EYE_SHADOW) {
                this.colorList.setSelectedShimmer(this.adjuster.getShimmerValue());
            }
            if (!hasFilterSkus()) {
                this.updatePickerColors();
                this.updatePickerValues();
            }
            this.enableUploadAndRefresh();
        }

        /**
         * Any edit makes the current state uploadable again and redraws the preview through the
         * config. This is the counterpart of confirmUpload disabling the button.
         */
        private void enableUploadAndRefresh() {
            if (this.uploadButton != null) {
                this.uploadButton.setEnabled(true);
            }
            this.config.refreshDisplay();
        }

        /**
         * The listener is attached before prepare() and build(), so the picker is already wired
         * when it is first used.
         */
        private void initColorPicker() {
            final ColorIndexPicker.OnColorSelectListener selectListener = (index, selected) -> this.onColorSelected(index, selected);
            this.indexPicker = new ColorIndexPicker.Builder(pickerView).setListener(selectListener).prepare().build();
        }

        /**
         * When the listener reports selected as true, the hex code dialog opens. Its OK handler
         * runs later, after the index below is stored, so it edits the swatch that was just
         * picked. The picked swatch's color is then loaded into the adjuster.
         */
        private void onColorSelected(final int index, final boolean selected) {
            Log.d("ColorPickerImpl", "[initColorPicker] onSelect, index:" + index + " , activated:" + selected);
            this.indexPicker.setSelectedIndex(index);
            if (selected) {
                this.showColorCodeDialog(host.getFragment().getActivity());
            }
            this.colorList.setSelectedIndex(index);
            this.applySelectedColor(this.colorList.getSelected());
        }

        /**
         * Does nothing in filter mode, where no index picker exists.
         */
        @Override
        public void selectIndex(final int index) {
            if (!hasFilterSkus()) {
                this.indexPicker.select(index);
            }
        }

        @Override
        public int getSelectedIndex() {
            return this.colorList.getSelectedIndex();
        }

        /**
         * -1 means no swatch is selected. showPicker checks the picker's IDLE state before
         * selecting index 0.
         */
        private void resetColorIndex() {
            this.colorList.setSelectedIndex(-1);
        }

        /**
         * Ignored in filter mode. Otherwise it copies the colors, refreshes the swatch colors and
         * values, and reloads the selected color into the adjuster only when the index is in
         * range. For example, index 3 with three colors skips that step.
         */
        @Override
        public void setColors(final Iterable<YMKPrimitiveData.ColorValue> colors) {
            if (!hasFilterSkus()) {
                this.colorList.setColors(colors);
                this.updatePickerColors();
                this.updatePickerValues();
                if (this.colorList.getSelectedIndex() > -1 && this.colorList.getSelectedIndex() < this.colorList.getColors().size()) {
                    this.applySelectedColor(this.colorList.getSelected());
                }
            }
        }

        private void updatePickerColors() {
            this.indexPicker.setColors(this.colorList.getColors());
        }

        private void updatePickerValues() {
            this.indexPicker.setColorValues(this.colorList.getColors());
        }

        /**
         * Loads RGB and intensity into the adjuster and applies its current page. The shimmer
         * control shows only for eye shadow, where a negative shimmer value is shown as 0.
         */
        private void applySelectedColor(final YMKPrimitiveData.ColorValue color) {
            this.adjuster.setRgb(color.getRed(), color.getGreen(), color.getBlue());
            this.adjuster.setIntensityValue(color.getIntensity());
            this.adjuster.applyCurrentPage();
            if (this.mode == BeautyMode.EYE_SHADOW) {
                this.setShimmerEnabled(true);
                this.adjuster.setShimmerValue((color.getShimmer() > -1) ? color.getShimmer() : 0);
            } else {
                this.setShimmerEnabled(false);
            }
        }

        private void setShimmerEnabled(final boolean enabled) {
            this.adjuster.setShimmerVisible(enabled);
        }

        @Override
        public void setPatterns(final List<ColorPickerAdjuster.PatternInfo> patterns, final int index) {
            this.adjuster.setPatterns(patterns, index);
        }

        @Override
        public void setLipstickColor(final YmkDatabase.LipstickColors.LipstickColorInfo info) {
            this.adjuster.applyLipstickColor(info);
        }

        @Override
        public void setBrowValues(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation) {
            this.adjuster.setBrowValues(arch, thickness, definition, headLocation, tailLocation);
        }

        @Override
        public void set3dMode(final boolean enabled) {
            // The 3D brow sliders show only for 3D patterns.
            this.adjuster.setBrowVisible(enabled);
        }

        @Override
        public void setEditCenter(final DataEditCenter center) {
            this.adjuster.setDataEditCenter(center);
        }

        /**
         * Both the activity and the fragment must pass the permission check. Whether the OK button
         * uploads a SKU set or exports a single SKU is fixed when the dialog is built. The
         * positive listener is handed to the success dialog, so confirmUpload runs only once the
         * user acknowledges success.
         */
        private void showUploadDialog() {
            final Fragment fragment = host.getFragment();
            if (!PermissionChecker.check(PermissionChecker.check(fragment.getActivity()), PermissionChecker.check(fragment)).pass()) {
                return;
            }
            final DialogInterface.OnClickListener positive = (dialog, which) -> this.confirmUpload(dialog, which);
            final Runnable action = hasFilterSkus() ? () -> this.uploadSkuSet(fragment, positive) : () -> this.exportAndUpdateSku(fragment, positive);
            new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity())).setPositiveButton(R.string.dialog_Ok, (dialog, which) -> runAction(action, dialog, which)).setNegativeButton(R.string.dialog_Cancel, null).setMessage(R.string.brand_sku_color_picker_confirm_to_upload).show();
        }

        /**
         * Disables upload until the next edit, then records the upload for the host's SKU with the
         * builder and notifies the config.
         */
        private void confirmUpload(final DialogInterface dialog, final int which) {
            this.uploadButton.setEnabled(false);
            ColorPickerBuilder.getInstance().upload(this.host.getSkuId());
            this.config.confirmUpload();
        }

        /**
         * Runs the config's SKU set upload on io under a busy session. The success dialog builder
         * is created when subscribing, and its show is the success callback. Any error is logged
         * and shows the failure dialog.
         */
        private void uploadSkuSet(final Fragment fragment, final DialogInterface.OnClickListener positive) {
            final BusySession session = this.host.getBusySession();
            this.config.uploadSkuSet().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity())).setTitle(R.string.brand_sku_color_picker_upload_successfully).setPositiveButton(R.string.dialog_Ok, positive).setMessage(R.string.brand_sku_color_picker_upload_successfully_message)::show, s -> {
                Log.e("ColorPickerImpl", "upload sku set onError", s);
                new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity())).setTitle(R.string.brand_sku_color_picker_upload_failure).setPositiveButton(R.string.dialog_Ok, null).setMessage(R.string.brand_sku_color_picker_upload_failure_message).show();
            });
        }

        /**
         * Exports the host's SKU on io, feeds the exported string to TemplateUtils.updateSku, and
         * reports the result with the same success and failure dialogs as the SKU set upload.
         */
        private void exportAndUpdateSku(final Fragment fragment, final DialogInterface.OnClickListener positive) {
            final BusySession session = this.host.getBusySession();
            Single.fromCallable(this::exportSku).flatMapCompletable(TemplateUtils::updateSku).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity())).setTitle(R.string.brand_sku_color_picker_upload_successfully).setPositiveButton(R.string.dialog_Ok, positive).setMessage(R.string.brand_sku_color_picker_upload_successfully_message)::show, s -> {
                Log.e("ColorPickerImpl", "exportAndUpdateSku onError", s);
                new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity())).setTitle(R.string.brand_sku_color_picker_upload_failure).setPositiveButton(R.string.dialog_Ok, null).setMessage(R.string.brand_sku_color_picker_upload_failure_message).show();
            });
        }

        private String exportSku() throws Exception {
            return TemplateUtils.exportSku(this.host.getSkuId());
        }

        private static void runAction(final Runnable action, final DialogInterface dialog, final int which) {
            action.run();
        }

        /**
         * Only hex characters are accepted, and the length filter caps input at six, so
         * Color.parseColor gets "#RRGGBB". For example, "e1e1e1" gives opaque 0xFFE1E1E1, while
         * shorter input such as "e1e" throws and shows the toast. The new color keeps the selected
         * swatch's intensity and goes to the adjuster, then the working list, then the
         * configuration.
         */
        void showColorCodeDialog(final Activity activity) {
            // Accepts hex digits only.
            NumberKeyListener keyListener = new NumberKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefABCDEF".toCharArray();
                }

                @Override
                public int getInputType() {
                    return 524289;
                }
            };
            new AlertDialog.AlertDialogBuilder(activity).withInput().singleLine().setTitleText("Input color code").setHint("e.g. \"e1e1e1\"").setKeyListener(keyListener).setFilters(new InputFilter[]{keyListener, new InputFilter.LengthFilter(6)}).setShowKeyboard(true).setNegativeButton(R.string.dialog_Cancel, null).setPositiveInputButton(R.string.dialog_Ok, new AlertDialog.OnInputListener() {
                @Override
                public void onInput(final DialogInterface dialog, final int which, final String code) {
                    try {
                        final int color = Color.parseColor("#" + code);
                        final YMKPrimitiveData.ColorValue v = new YMKPrimitiveData.ColorValue(color);
                        v.setIntensity(colorList.getSelectedValue());
                        applySelectedColor(v);
                        applyColor(v.getRed(), v.getGreen(), v.getBlue(), v.getIntensity());
                        loadColors(colorList.getColors());
                    } catch (Throwable t) {
                        ToastUtils.show("please input valid color");
                    }
                }
            }).show();
        }

        /**
         * Photo-editing host. It reaches the EditViewActivity to swap edit controls and toolbar as
         * the picker opens and closes.
         */
        private static class PanelHost extends UnitHost {
            EditingSessionPanel panel;

            PanelHost(final EditingSessionPanel panel) {
                this.panel = panel;
            }

            @Override
            BusySession getBusySession() {
                return this.panel.getBusySession();
            }

            @Override
            Fragment getFragment() {
                return this.panel;
            }

            @Override
            void setVisibilityState(final int visibilityState) {
                this.setEditVisibility(visibilityState);
            }

            @Override
            void addDisposable(final Disposable disposable) {
                this.panel.addDisposable(disposable);
            }

            /**
             * VISIBLE enables the edit controls and hides the toolbar. Any other value disables
             * the controls and shows the toolbar.
             */
            void setEditVisibility(final int visibility) {
                final EditViewActivity editActivity = this.panel.getEditViewActivity();
                editActivity.setControlsEnabled(visibility == View.VISIBLE);
                if (visibility != View.VISIBLE) {
                    editActivity.showToolbar();
                } else {
                    editActivity.setToolbarVisibility(View.GONE);
                }
            }
        }

        /**
         * Live-makeup host. Busy sessions and disposables go to the panel, but visibility changes
         * are ignored.
         */
        private static class LiveMakeupHost extends UnitHost {
            BaseMakeupPanel panel;

            LiveMakeupHost(final BaseMakeupPanel panel) {
                this.panel = panel;
            }

            @Override
            BusySession getBusySession() {
                return this.panel.getBusySession();
            }

            @Override
            Fragment getFragment() {
                return this.panel;
            }

            @Override
            void setVisibilityState(final int visibilityState) {

            }

            @Override
            void addDisposable(Disposable disposable) {
                this.panel.addDisposable(disposable);
            }
        }

        // Adapts the hosting panel (photo editing or live makeup) for the picker.
        private abstract static class UnitHost {
            /**
             * Holds "NO_SKU_ID" until setSkuId runs, so builder and export calls made earlier use
             * that placeholder id.
             */
            String skuId;

            private UnitHost() {
                this.skuId = "NO_SKU_ID";
            }

            void setSkuId(final String skuId) {
                this.skuId = skuId;
            }

            String getSkuId() {
                return this.skuId;
            }

            abstract BusySession getBusySession();

            abstract Fragment getFragment();

            abstract void setVisibilityState(final int visibilityState);

            abstract void addDisposable(final Disposable disposable);
        }
    }

    /**
     * Immutable result of getPickerArgs. In SKU set mode every string except the set id is "", and
     * in the other modes the set id is "".
     */
    public static final class PickerArgs {
        private final String skuId;
        private final String paletteId;
        private final String patternId;
        private final BeautyMode mode;
        private final String subPaletteIndex;
        private final String skuSetId;

        PickerArgs(final String skuId, final String paletteId, final String patternId, final BeautyMode mode, final String subPaletteIndex, final String skuSetId) {
            this.skuId = skuId;
            this.paletteId = paletteId;
            this.patternId = patternId;
            this.mode = mode;
            this.subPaletteIndex = subPaletteIndex;
            this.skuSetId = skuSetId;
        }

        public String getSkuId() {
            return this.skuId;
        }

        public String getPaletteId() {
            return this.paletteId;
        }

        public String getPatternId() {
            return this.patternId;
        }

        public BeautyMode getMode() {
            return this.mode;
        }

        public String getSubPaletteIndex() {
            return this.subPaletteIndex;
        }

        public String getSkuSetId() {
            return this.skuSetId;
        }
    }

    /**
     * Drives the compare view for a photo-editing panel. show saves the picker's colors, applies
     * the compare colors and starts building a bitmap; hide restores the colors, releases the
     * bitmap and removes the fragment. A show should be followed by one hide.
     */
    public static class EditCompareHandler {
        private final EditingSessionPanel panel;
        private Disposable disposable;
        private CompareFragment compareFragment;
        private List<YMKPrimitiveData.ColorValue> pendingColors;
        private Bitmap bitmap;

        public EditCompareHandler(final EditingSessionPanel panel) {
            // Starting with an already-disposed handle lets hide call dispose() even when no
            // bitmap job ever started.
            this.disposable = Disposables.disposed();
            this.panel = panel;
        }

        /**
         * Uses the initial colors from the edit center's listener for this panel's beauty mode. It
         * returns without changing anything when there is no fragment manager, edit center or
         * listener.
         */
        public void show(final ColorPickerUnit colorPicker, final DataEditCenter center) {
            final FragmentManager manager = this.panel.getFragmentManager();
            final DataEditCenter.EditCenterListener listener = (center != null) ? center.getListener(this.panel.getBeautyMode()) : null;
            if (manager == null || center == null || listener == null) {
                return;
            }
            this.showInternal(colorPicker, center, manager, listener.getInitialColors());
        }

        /**
         * Same checks as the other overload, but the caller supplies the colors to show during the
         * compare.
         */
        public void show(final ColorPickerUnit colorPicker, final DataEditCenter center, final List<YMKPrimitiveData.ColorValue> colorList) {
            final FragmentManager manager = this.panel.getFragmentManager();
            if (manager == null || center == null || center.getListener(this.panel.getBeautyMode()) == null) {
                return;
            }
            this.showInternal(colorPicker, center, manager, colorList);
        }

        /**
         * Takes an immutable snapshot of the picker's colors for hide to restore, then swaps in
         * the compare list. The bitmap is built asynchronously while the fragment replacement
         * commits at once. commitAllowingStateLoss lets that commit go through even after the
         * activity has saved its state.
         */
        private void showInternal(final ColorPickerUnit colorPicker, final DataEditCenter center, final FragmentManager manager, final List<YMKPrimitiveData.ColorValue> colorList) {
            this.pendingColors = ImmutableList.copyOf(colorPicker.getColors());
            colorPicker.setColors(colorList);
            final FragmentTransaction tx = manager.beginTransaction();
            this.compareFragment = new CompareFragment();
            this.disposable = RxHelper.runOn(Stylist.getInstance().createCompareBitmap(true, center), CallingThread.ANY).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> this.onBitmapCreated(colorPicker, bitmap), EditCompareHandler::logBitmapError);
            tx.replace(R.id.compareView, this.compareFragment);
            tx.commitAllowingStateLoss();
        }

        /**
         * If the compare button was released or the fragment removed before the bitmap arrived,
         * the bitmap is recycled at once. Otherwise it is kept so hide can recycle it.
         */
        private void onBitmapCreated(final ColorPickerUnit opt, final Bitmap bitmap) throws Exception {
            if (opt.isPressed() && this.compareFragment != null) {
                this.compareFragment.setBitmap(bitmap);
                this.bitmap = bitmap;
            } else {
                bitmap.recycle();
            }
        }

        private static void logBitmapError(final Throwable s) throws Exception {
            Log.e("ColorPickerUnit.EditCompareHandler", "create compare bitmap failed", s);
        }

        /**
         * Returns early when nothing is being shown. An empty saved list is not restored. If the
         * removal commit throws, compareFragment stays set, so a later hide tries the removal
         * again. The edit activity's compare container is then emptied and its compare view
         * updated.
         */
        public void hide(final ColorPickerUnit colorPicker) {
            final FragmentManager manager = this.panel.getFragmentManager();
            if (manager == null || this.compareFragment == null) {
                return;
            }
            if (!CollectionUtils.isEmpty(this.pendingColors)) {
                colorPicker.setColors(this.pendingColors);
                this.pendingColors = null;
            }
            this.disposable.dispose();
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            final FragmentTransaction tx = manager.beginTransaction();
            this.compareFragment.clear();
            tx.remove(this.compareFragment);
            try {
                tx.commit();
                this.compareFragment = null;
            } catch (Throwable t) {
                Log.e("ColorPickerUnit.EditCompareHandler", "hideCompareView", t);
            }
            final EditViewActivity editActivity = this.panel.getEditViewActivity();
            if (editActivity != null) {
                ((FrameLayout) editActivity.findViewById(R.id.compareView)).removeAllViews();
                editActivity.updateCompareView(false, true);
            }
        }
    }

    /**
     * Keeps its own copies of the colors in both directions. getColors returns new ColorValue
     * objects, and setColors copies each incoming value, so callers never share instances with the
     * list. An index of -1 means nothing is selected.
     */
    public static final class ColorList {
        private final List<YMKPrimitiveData.ColorValue> colors;
        private int selectedIndex;

        private ColorList() {
            this.colors = new ArrayList<>();
            this.selectedIndex = -1;
        }

        /**
         * Replaces the whole list with copies. An empty iterable leaves the list empty but keeps
         * the selected index as it was.
         */
        private void setColors(final Iterable<YMKPrimitiveData.ColorValue> colors) {
            this.colors.clear();
            for (final YMKPrimitiveData.ColorValue color : colors) {
                this.colors.add(new YMKPrimitiveData.ColorValue(color));
            }
        }

        private void setSelectedIndex(final int index) {
            this.selectedIndex = index;
        }

        private int getSelectedIndex() {
            return this.selectedIndex;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            final List<YMKPrimitiveData.ColorValue> copy = new ArrayList<>();
            for (final YMKPrimitiveData.ColorValue color : this.colors) {
                copy.add(new YMKPrimitiveData.ColorValue(color));
            }
            return copy;
        }

        /**
         * Rebuilds the list with only the selected entry replaced by a color-changed copy carrying
         * the new intensity. For example, index 1 of three colors changes only the second. With an
         * index out of range, every entry is copied unchanged.
         */
        private void updateSelectedColor(final int color, final int intensity) {
            final Collection<YMKPrimitiveData.ColorValue> list = new ArrayList<>();
            for (int i = 0; i < this.colors.size(); ++i) {
                YMKPrimitiveData.ColorValue copy = this.colors.get(i);
                if (this.selectedIndex == i) {
                    copy = new YMKPrimitiveData.ColorValue(copy, color);
                    copy.setIntensity(intensity);
                }
                list.add(new YMKPrimitiveData.ColorValue(copy));
            }
            this.setColors(list);
        }

        /**
         * Unlike updateSelectedColor, this mutates the selected element in place before the
         * rebuild copies every entry again.
         */
        private void setSelectedShimmer(final int shimmer) {
            final Collection<YMKPrimitiveData.ColorValue> list = new ArrayList<>();
            for (int i = 0; i < this.colors.size(); ++i) {
                final YMKPrimitiveData.ColorValue color = this.colors.get(i);
                if (this.selectedIndex == i) {
                    color.setHasShimmer(true);
                    color.setShimmer(shimmer);
                }
                list.add(new YMKPrimitiveData.ColorValue(color));
            }
            this.setColors(list);
        }

        /**
         * ArrayList.get throws IndexOutOfBoundsException when nothing is selected (-1) or the
         * index is past the end, so setColors checks the range before calling this.
         */
        private YMKPrimitiveData.ColorValue getSelected() {
            return this.colors.get(this.selectedIndex);
        }

        /**
         * Gives the intensity of the selected swatch. The hex code dialog keeps it when replacing
         * the color.
         */
        private int getSelectedValue() {
            return this.getSelected().getIntensity();
        }
    }
}
