/*
 * Drives a color picker panel whose widgets all sit under one root view: a basic page with a color
 * wheel, RGB number pickers and a brightness bar, an advanced page with CMYK and HSV seek bars,
 * and extra rows for shimmer, gloss, pattern and brow settings. The red, green and blue fields
 * hold the one shared working color. Each input path converts its own values into these fields
 * through setRgb, which reports the color to the AdjustListener, and then repaints the other
 * controls so they agree. Drag ends call onReset, or pass a snapshot of every related bar to the
 * shimmer or brow listener. Page.apply refreshes whichever page the ViewFlipper shows, so the
 * flipper's children must follow the enum's order.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ColorResourceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.widget.ColorWheelView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.widget.NumberPickerListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;
import com.pf.common.DebugMode;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Owns the only copy of the working color. Callers set listeners after construction, so the
 * constructor's initial white goes only to the no-op listeners.
 */
public class ColorPickerAdjuster {

    /**
     * Read once when the class loads. When set, the constructor shows the test buttons, and
     * PatternInfo.DEFAULT reports shimmer and gloss as supported.
     */
    private static final boolean testMode = DebugMode.isEnabled();

    private final Activity activity;
    private final View root;
    private final ViewFlipper pageFlipper;
    private final ColorWheelView colorWheel;
    private final ScrollableNumberPicker redPicker;
    private final ScrollableNumberPicker greenPicker;
    private final ScrollableNumberPicker bluePicker;
    private final Spinner patternSpinner;
    private final ScrollableNumberPicker shimmerPicker;
    private final ScrollableNumberPicker intensityPicker;

    private final SeekBar brightnessBar;
    private final SeekBar cyanBar;
    private final SeekBar magentaBar;
    private final SeekBar yellowBar;
    private final SeekBar blackBar;
    private final SeekBar shimmerIntensityBar;
    private final SeekBar shimmerGranularityBar;
    private final SeekBar shimmerDensityBar;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;
    private final SeekBar glossBar;
    private final SeekBar shimmerRBar;
    private final SeekBar shimmerGBar;
    private final SeekBar shimmerBBar;
    private final SeekBar browArchBar;
    private final SeekBar browThicknessBar;
    private final SeekBar browDefinitionBar;
    private final SeekBar browHeadBar;
    private final SeekBar browTailBar;
    private final View glossView;
    /**
     * These groups are built from row ids or from the bars themselves, so the code below can show,
     * enable or hide a whole set with one call.
     */
    private final ViewUtils shimmerGroup;
    private final ViewUtils shimmerBarGroup;
    private final ViewUtils browGroup;

    private final ColorPickerDataHolder dataHolder;

    /**
     * Working channels on a 0–255 scale. They are doubles because the CMYK, HSV and brightness
     * paths produce fractions, and toRgbInt truncates them only when an int color is needed.
     */
    private double red;
    private double green;
    private double blue;
    /**
     * The largest channel of the current color. setRgb recomputes it and the brightness drag
     * overwrites it. scaleChannel uses it so that a wheel pick keeps the current brightness.
     */
    private double brightnessScale;
    /**
     * These start as no-op objects, so callbacks that fire before a listener is set, such as the
     * constructor's setRgb, do nothing.
     */
    private AdjustListener listener = AdjustListener.NONE;
    private PatternListener patternListener = PatternListener.NONE;
    private ShimmerValuesListener shimmerListener = ShimmerValuesListener.NONE;
    private BrowValuesListener browListener = BrowValuesListener.NONE;
    private List<PatternInfo> patterns = Collections.emptyList();
    /**
     * Last pattern position handled by the spinner callback. -1 means none yet.
     */
    private int selectedPattern = -1;

    /**
     * Finds the panel by its fixed id in the activity's content view.
     */
    ColorPickerAdjuster(Activity activity) {
        this(activity, activity.findViewById(R.id.colorPickerAdjuster));
    }

    private ColorPickerAdjuster(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
        pageFlipper = findView( R.id.cpAdjusterViewFlipper);

        // The test buttons are wired only in debug mode. Otherwise their handlers are never
        // attached.
        if (testMode) {
            findView( R.id.cpTestButtons).setVisibility(View.VISIBLE);
            findView( R.id.cpTestSwitch).setOnClickListener(this::onTestSwitchClick);
            findView( R.id.cpTestBasicButtons).setOnClickListener(this::onTestBasicClick);
            findView( R.id.cpTestShimmers).setOnClickListener(this::onTestShimmersClick);
            findView( R.id.cpTest3dBrow).setOnClickListener(this::onTest3dBrowClick);
        }
        findView( R.id.cpSwitchButton).setOnClickListener(this::onSwitchButtonClick);

        colorWheel = findView( R.id.cpBasicColorWheel);
        colorWheel.setOnColorChanged(this::onColorWheelChanged);
        redPicker = findView( R.id.cpBasicNumberPickerRedValue);
        greenPicker = findView( R.id.cpBasicNumberPickerGreenValue);
        bluePicker = findView( R.id.cpBasicNumberPickerBlueValue);

        // All three pickers share one listener, because a change to any of them rebuilds the whole
        // color from all three values.
        redPicker.setListener(basicListener);
        greenPicker.setListener(basicListener);
        bluePicker.setListener(basicListener);

        patternSpinner = findView( R.id.cpBasicPatternSpinner);

        shimmerPicker = findView(R.id.cpBasicNumberPickerShimmerValue);
        // Each change re-sends the current color with the intensity picker's value, and releasing
        // the picker calls onReset.
        shimmerPicker.setListener(new NumberPickerListener() {
            @Override
            public void onValueChanged(int newValue, boolean isUserAction) {
                listener.onColorChanged(red, green, blue, intensityPicker.getValue());
            }

            @Override
            public void onStopTracking() {
                listener.onReset();
            }
        });

        // This must be assigned before setRgb first runs further down, because setRgb reads
        // intensityPicker.getValue().
        intensityPicker = findView( R.id.cpBasicNumberPickerIntensityValue);
        intensityPicker.setListener(new NumberPickerListener() {
            @Override
            public void onValueChanged(int newValue, boolean isUserAction) {
                listener.onColorChanged(red, green, blue, newValue);
            }

            @Override
            public void onStopTracking() {
                listener.onReset();
            }
        });

        brightnessBar = findView( R.id.cpBasicBrightnessSeekBar);
        brightnessBar.setOnSeekBarChangeListener(brightnessListener);

        cyanBar = findView( R.id.cpAdvancedCyanSeekBar);
        magentaBar = findView( R.id.cpAdvancedMagentaSeekBar);
        yellowBar = findView( R.id.cpAdvancedYellowSeekBar);
        blackBar = findView( R.id.cpAdvancedBlackSeekBar);

        shimmerIntensityBar = findView( R.id.cpAdvancedShimmerIntensitySeekBar);
        shimmerGranularityBar = findView( R.id.cpAdvancedShimmerGranularitySeekBar);
        shimmerDensityBar = findView( R.id.cpAdvancedShimmerDensitySeekBar);

        hueBar = findView( R.id.cpAdvancedHueSeekBar);
        saturationBar = findView( R.id.cpAdvancedSaturationSeekBar);
        valueBar = findView( R.id.cpAdvancedValueSeekBar);

        glossBar = findView( R.id.cpAdvancedGlossSeekBar);
        shimmerRBar = findView( R.id.cpAdvancedShimmerRSeekBar);
        shimmerGBar = findView( R.id.cpAdvancedShimmerGSeekBar);
        shimmerBBar = findView( R.id.cpAdvancedShimmerBSeekBar);

        browArchBar = findView(R.id.cpAdvancedBrowArchSeekBar);
        browThicknessBar = findView(R.id.cpAdvancedBrowThicknessSeekBar);
        browDefinitionBar = findView(R.id.cpAdvancedBrowDefinitionSeekBar);
        browHeadBar = findView(R.id.cpAdvancedBrowHeadLocationSeekBar);
        browTailBar = findView(R.id.cpAdvancedBrowTailLocationSeekBar);

        // Every CMYK bar reads all four bars and rebuilds the color, so their listeners differ
        // only in the value text each one updates.
        cyanBar.setOnSeekBarChangeListener(new RgbListener(R.id.cpAdvancedCyanValueText));
        magentaBar.setOnSeekBarChangeListener(new RgbListener(R.id.cpAdvancedMagentaValueText));
        yellowBar.setOnSeekBarChangeListener(new RgbListener(R.id.cpAdvancedYellowValueText));
        blackBar.setOnSeekBarChangeListener(new RgbListener(R.id.cpAdvancedBlackValueText));

        // As with CMYK, each HSV listener converts all three HSV bars together and updates only
        // its own value text.
        hueBar.setOnSeekBarChangeListener(new HsvListener(R.id.cpAdvancedHueValueText));
        saturationBar.setOnSeekBarChangeListener(new HsvListener(R.id.cpAdvancedSaturationValueText));
        valueBar.setOnSeekBarChangeListener(new HsvListener(R.id.cpAdvancedValueValueText));

        glossView = findView( R.id.cpAdvancedShimmerGloss);
        // These are the rows around the shimmer bars, shown by showGloss and enabled by pattern
        // support. The bars themselves are grouped separately just below.
        shimmerGroup = ViewUtils.groupById(root,
                R.id.cpAdvancedShimmerIntensity,
                R.id.cpAdvancedShimmerGranularity,
                R.id.cpAdvancedShimmerDensity,
                R.id.cpAdvancedShimmerR,
                R.id.cpAdvancedShimmerG,
                R.id.cpAdvancedShimmerB
        );

        shimmerBarGroup = ViewUtils.group(
                shimmerIntensityBar, shimmerGranularityBar, shimmerDensityBar,
                shimmerRBar, shimmerGBar, shimmerBBar);

        browGroup = ViewUtils.groupById(root,
                R.id.cpAdvancedBrowArch,
                R.id.cpAdvancedBrowThickness,
                R.id.cpAdvancedBrowDefinition,
                R.id.cpAdvancedBrowHeadLocation,
                R.id.cpAdvancedBrowTailLocation);

        // Starts the color as white before styling the bars, which also sets brightnessScale to
        // 255. The listeners are still NONE here, so nothing is reported.
        setRgb(255, 255, 255);
        SeekBarStyler.setThumbColor(brightnessBar, Color.WHITE, false);
        SeekBarStyler.setGradient(brightnessBar, new int[]{Color.BLACK, Color.WHITE}, false);
        SeekBarStyler.setGradientFromWhite(cyanBar, Color.CYAN);
        SeekBarStyler.setGradientFromWhite(magentaBar, Color.MAGENTA);
        SeekBarStyler.setGradientFromWhite(yellowBar, Color.YELLOW);
        SeekBarStyler.setGradient(blackBar, new int[]{Color.WHITE, Color.BLACK}, false);
        SeekBarStyler.setHueGradient(hueBar);
        SeekBarStyler.setGradient(saturationBar, new int[]{Color.WHITE, Color.BLACK}, false);
        SeekBarStyler.setGradientFromBlack(valueBar, Color.WHITE);

        SeekBarStyler.setThumbColor(cyanBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(magentaBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(yellowBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(blackBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(hueBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(saturationBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(valueBar, Color.WHITE, false);


        initShimmerListeners();
        initBrowListeners();
        // The data holder is created after setRgb has run. getDataEditCenter still guards against
        // null.
        dataHolder = new ColorPickerDataHolder(root);
        // Shows the basic page and paints its widgets from the white color.
        setPage(Page.BASIC);
    }

    private void onTestSwitchClick(View view) {
        // Goes to ADVANCED when BASIC is showing, and to BASIC from any other page.
        setPage(pageFlipper.getDisplayedChild() == Page.BASIC.ordinal() ? Page.BASIC.next() : Page.BASIC);
    }

    private void onTestBasicClick(View view) {
        setPatternVisible(true);
        setShimmerVisible(true);
    }

    private void onTestShimmersClick(View view) {
        showGloss();
    }

    private void onTest3dBrowClick(View view) {
        setBrowVisible(true);
    }

    private void onSwitchButtonClick(View view) {
        // The state before the click decides the result. A button that was activated becomes
        // inactive and shows its target, and one that was inactive hides it. The target is the
        // page flipper, or the multi-color blender view when ColorPickerUnit.hasFilterSkus() is
        // true.
        boolean visible = view.isActivated();
        view.setActivated(!visible);
        if (!ColorPickerUnit.hasFilterSkus()) {
            pageFlipper.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            findView( R.id.color_picker_multi_color_blender).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Programmatic wheel changes are ignored. For a user pick, the wheel color is scaled by the
     * current brightness, then the brightness bar and the RGB pickers are synced. onReset fires
     * only when fireNow is set.
     */
    private void onColorWheelChanged(int newColor, boolean isUserAction, boolean fireNow) {
        if (isUserAction) {
            setColorInt(newColor);
            updateBrightnessBar();
            updateBasicPickers();
            if (fireNow) {
                listener.onReset();
            }
        }
    }

    public DataEditCenter getDataEditCenter() {
        return dataHolder != null ? dataHolder.getEditCenter() : null;
    }

    /**
     * Gloss and the three shimmer property bars only report on release. The three shimmer RGB bars
     * also recolor their thumbs while they move.
     */
    private void initShimmerListeners() {
        shimmerIntensityBar.setOnSeekBarChangeListener(new ShimmerListener(R.id.cpAdvancedShimmerIntensityValueText));
        shimmerGranularityBar.setOnSeekBarChangeListener(new ShimmerListener(R.id.cpAdvancedShimmerGranularityValueText));
        shimmerDensityBar.setOnSeekBarChangeListener(new ShimmerListener(R.id.cpAdvancedShimmerDensityValueText));
        glossBar.setOnSeekBarChangeListener(new ShimmerListener(R.id.cpAdvancedGlossValueText));
        shimmerRBar.setOnSeekBarChangeListener(new ShimmerRgbListener(R.id.cpAdvancedShimmerRValueText));
        shimmerGBar.setOnSeekBarChangeListener(new ShimmerRgbListener(R.id.cpAdvancedShimmerGValueText));
        shimmerBBar.setOnSeekBarChangeListener(new ShimmerRgbListener(R.id.cpAdvancedShimmerBValueText));

        SeekBarStyler.setGradientFromBlack(shimmerRBar, Color.RED);
        SeekBarStyler.setGradientFromBlack(shimmerGBar, Color.GREEN);
        SeekBarStyler.setGradientFromBlack(shimmerBBar, Color.BLUE);
        SeekBarStyler.setThumbColor(shimmerRBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerGBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerBBar, Color.BLACK, false);
    }

    private void initBrowListeners() {
        // The offset changes only the displayed number. With -100, progress 150 shows as 50, and
        // definition shows its raw progress. Track-end callbacks report raw progress.
        browArchBar.setOnSeekBarChangeListener(new BrowListener(R.id.cpAdvancedBrowArchValueText, -100));
        browThicknessBar.setOnSeekBarChangeListener(new BrowListener(R.id.cpAdvancedBrowThicknessValueText, -100));
        browDefinitionBar.setOnSeekBarChangeListener(new BrowListener(R.id.cpAdvancedBrowDefinitionValueText, 0));
        browHeadBar.setOnSeekBarChangeListener(new BrowListener(R.id.cpAdvancedBrowHeadLocationValueText, -100));
        browTailBar.setOnSeekBarChangeListener(new BrowListener(R.id.cpAdvancedBrowTailLocationValueText, -100));
        SeekBarStyler.setProgressBackground(browArchBar, ColorResourceHelper.getColor(R.color.seek_bar_progress_bg_feature_room));
        SeekBarStyler.setProgressBackground(browThicknessBar, ColorResourceHelper.getColor(R.color.seek_bar_progress_bg_feature_room));
    }

    /**
     * Loads stored shimmer settings: it shows the gloss and shimmer rows first, then sets the
     * bars. A setProgress call from code reaches the listeners with fromUser false, so the value
     * texts update but no track-end callback fires.
     */
    void applyLipstickColor(LipstickColors.LipstickColorInfo data) {
        showGloss();
        shimmerIntensityBar.setProgress(data.getShimmerIntensity());
        shimmerGranularityBar.setProgress(data.getShimmerGranularity());
        shimmerDensityBar.setProgress(data.getShimmerDensity());
        glossBar.setProgress(data.getGloss());
        int colorInt = data.getColor();
        // setShimmerRgb repaints the thumb colors itself, because ShimmerRgbListener only does
        // that for user changes.
        setShimmerRgb(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));
    }

    /**
     * These are raw progress values on the same scale onBrowValuesTrackEnd reports, not the offset
     * numbers shown in the texts.
     */
    void setBrowValues(int arch, int thickness, int definition, int head, int tail) {
        browArchBar.setProgress(arch);
        browThicknessBar.setProgress(thickness);
        browDefinitionBar.setProgress(definition);
        browHeadBar.setProgress(head);
        browTailBar.setProgress(tail);
    }

    private void showGloss() {
        glossView.setVisibility(View.VISIBLE);
        shimmerGroup.show();
    }

    private void setShimmerRgb(int r, int g, int b) {
        shimmerRBar.setProgress(r);
        shimmerGBar.setProgress(g);
        shimmerBBar.setProgress(b);
        updateShimmerColors();
    }

    /**
     * The wheel supplies the hue and this call applies the current brightness. For example, with
     * brightnessScale 128 a wheel color of (255, 0, 0) becomes (128, 0, 0).
     */
    private void setColorInt(int colorInt) {
        double r = scaleChannel(Color.red(colorInt));
        double g = scaleChannel(Color.green(colorInt));
        double b = scaleChannel(Color.blue(colorInt));
        setRgb(r, g, b);
        updateBasicColors();
    }

    private double scaleChannel(int channel) {
        return channel * brightnessScale / 255;
    }

    private final BrightnessListener brightnessListener = new BrightnessListener();

    private final NumberPickerListener basicListener = new NumberPickerListener() {
        @Override
        public void onValueChanged(int newValue, boolean isUserAction) {
            if (isUserAction) {
                setRgb(redPicker.getValue(), greenPicker.getValue(), bluePicker.getValue());
                updateBasicColors();
                updateBrightnessBar();
                updateColorWheel();
            }
        }

        @Override
        public void onStopTracking() {
            listener.onReset();
        }
    };

    private int toRgbInt() {
        // Truncates each channel, so 127.5 becomes 127.
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    void setRgb(int r, int g, int b) {
        // Widens to the double overload, so int callers go through the same bookkeeping.
        setRgb((double) r, g, b);
    }

    /**
     * Every input path writes the color here. brightnessScale becomes the largest channel, and the
     * listener gets the unrounded doubles along with the intensity picker's value. Repainting the
     * other controls is left to the caller.
     */
    private void setRgb(double r, double g, double b) {
        red = r;
        green = g;
        blue = b;
        brightnessScale = ColorPickerAdjuster.max(r, g, b);
        listener.onColorChanged(r, g, b, intensityPicker.getValue());
        Log.b("ColorPickerAdjuster", "[setRgb] rgb=" + r + "\t," + g + "\t," + b);
    }

    void setListener(AdjustListener listener) {
        // A null argument throws NullPointerException, so the color callbacks can be called
        // without checks. The three setters below store their argument without this check.
        this.listener = Objects.requireNonNull(listener);
    }

    void setPatternListener(PatternListener patternListener) {
        this.patternListener = patternListener;
    }

    void setShimmerListener(ShimmerValuesListener shimmerListener) {
        this.shimmerListener = shimmerListener;
    }

    void setBrowListener(BrowValuesListener browListener) {
        this.browListener = browListener;
    }

    /**
     * Installs a callback that turns data-holder events into color reports. onDefault re-sends the
     * working color with the current intensity, and onColor sends the stored value's channels and
     * intensity. The page flipper is hidden afterwards.
     */
    void setDataEditCenter(DataEditCenter editCenter) {
        dataHolder.setEditCenter(editCenter);
        dataHolder.setCallback(new ColorPickerDataHolder.Callback() {
            @Override
            public void onDefault() {
                listener.onColorChanged(red, green, blue, getIntensityValue());
            }

            @Override
            public void onColor(YMKPrimitiveData.ColorValue colorValue) {
                listener.onColorChanged(colorValue.getRed(), colorValue.getGreen(), colorValue.getBlue(), colorValue.getIntensity());
            }
        });
        pageFlipper.setVisibility(View.GONE);
    }

    /**
     * The thumb shows the actual color, and the gradient runs from black to the same hue at full
     * strength. For example, (100, 50, 0) has dominant 100 and scale 2.55, so the gradient end is
     * (255, 127, 0).
     */
    private void updateBasicColors() {
        int color = toRgbInt();
        double dominant = max(red, green, blue);
        double dominantScale = 255 / dominant;
        int max = Color.rgb((int) (red * dominantScale), (int) (green * dominantScale), (int) (blue * dominantScale));
        SeekBarStyler.setThumbColor(brightnessBar, color, true);
        SeekBarStyler.setGradient(brightnessBar, new int[]{Color.BLACK, max}, true);
    }

    /**
     * Saturation runs from white to the actual color, and value runs from black to the
     * full-strength version computed as in updateBasicColors. Every CMYK and HSV thumb shows the
     * actual color.
     */
    private void updateAdvancedColors() {
        int color = toRgbInt();
        double dominant = max(red, green, blue);
        double dominantScale = 255 / dominant;
        int max = Color.rgb((int) (red * dominantScale), (int) (green * dominantScale), (int) (blue * dominantScale));
        SeekBarStyler.setGradient(saturationBar, new int[]{Color.WHITE, color}, true);
        SeekBarStyler.setGradient(valueBar, new int[]{Color.BLACK, max}, true);

        SeekBarStyler.setThumbColor(cyanBar, color, true);
        SeekBarStyler.setThumbColor(magentaBar, color, true);
        SeekBarStyler.setThumbColor(yellowBar, color, true);
        SeekBarStyler.setThumbColor(blackBar, color, true);
        SeekBarStyler.setThumbColor(hueBar, color, true);
        SeekBarStyler.setThumbColor(saturationBar, color, true);
        SeekBarStyler.setThumbColor(valueBar, color, true);
    }

    /**
     * All three thumbs show the mixed shimmer color rather than their own channel.
     */
    private void updateShimmerColors() {
        int r = shimmerRBar.getProgress();
        int g = shimmerGBar.getProgress();
        int b = shimmerBBar.getProgress();
        int color = Color.rgb(r, g, b);
        SeekBarStyler.setThumbColor(shimmerRBar, color, true);
        SeekBarStyler.setThumbColor(shimmerGBar, color, true);
        SeekBarStyler.setThumbColor(shimmerBBar, color, true);
    }

    /**
     * Writes back the truncated working channels after a wheel pick or a brightness drag.
     */
    private void updateBasicPickers() {
        redPicker.setValue((int) red, false);
        greenPicker.setValue((int) green, false);
        bluePicker.setValue((int) blue, false);
    }

    private void updateBrightnessBar() {
        // The bar position is the largest channel, so (200, 100, 50) puts it at 200.
        brightnessBar.setProgress((int) brightnessScale);
    }

    private void updateColorWheel() {
        colorWheel.setColor(toRgbInt());
    }

    /**
     * Standard RGB to CMYK on a 0–1 scale, shown as percentages. For example, (255, 128, 0) gives
     * k 0, kFactor 1, cyan 0, magenta about 0.498 shown as 49, yellow 1 shown as 100, and black 0.
     */
    private void updateCmykBars() {
        double r = red / 255;
        double g = green / 255;
        double b = blue / 255;
        double k = 1.0 - max(r, g, b);
        double kFactor = 1.0 - k;
        double cyan = (1.0 - r - k) / kFactor;
        double magenta = (1.0 - g - k) / kFactor;
        double yellow = (1.0 - b - k) / kFactor;
        cyanBar.setProgress((int) (cyan * 100));
        magentaBar.setProgress((int) (magenta * 100));
        yellowBar.setProgress((int) (yellow * 100));
        blackBar.setProgress((int) (k * 100));
    }

    // Converts the current RGB values to hue (degrees), saturation and value (percent).
    private void updateHsvBars() {
        // Example with (255, 128, 0): cMax is 255, cMin is 0 and delta is 255, so s is 100. Red is
        // the largest channel, so h is 128/255, about 0.502, which times 60 gives about 30. v is
        // 100.
        double cMin = min(red, green, blue);
        double cMax = max(red, green, blue);
        double delta = cMax - cMin;
        double s = (cMax == 0) ? 0 : (delta / cMax) * 100;
        double h;
        if (cMin == cMax) {
            h = 0;
        } else if (red == cMax) {
            h = (green - blue) / delta;
        } else if (green == cMax) {
            h = 2.0 + (blue - red) / delta;
        } else if (blue == cMax) {
            h = 4.0 + (red - green) / delta;
        } else {
            h = 0;
        }
        h = min(h * 60, 360);
        // When red is the largest channel and blue exceeds green, h is negative. For example,
        // (255, 0, 128) gives about -30, which wraps to 330.
        if (h < 0) {
            h += 360;
        }
        double v = (cMax / 255) * 100;
        hueBar.setProgress((int) h);
        saturationBar.setProgress((int) s);
        valueBar.setProgress((int) v);
    }

    /**
     * Fills the spinner and applies pattern-dependent enabling straight away. The initial
     * setSelection happens before the listener is attached, and selectedPattern is set first so a
     * later callback for that same position is skipped.
     */
    final void setPatterns(List<PatternInfo> list, int selectedPosition) {
        Log.b("ColorPickerAdjuster", "[setPatternList] list.size()" + list.size() + " selectedPosition=" + selectedPosition);
        setPatternVisible(true);
        patterns = list;
        this.selectedPattern = selectedPosition;
        ArrayAdapter<PatternInfo> adapter = new ArrayAdapter<>(activity,
                R.layout.color_picker_spinner_text,
                list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternSpinner.setAdapter(adapter);
        patternSpinner.setSelection(selectedPosition);
        // ArrayAdapter shows each PatternInfo through toString, so labels carry the SDK-support
        // suffix.
        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Skips repeat reports of the already handled position, including the one from the
                // initial setSelection.
                if (selectedPattern == position) {
                    return;
                }
                // An out-of-range position is logged and leaves both the state and the pattern
                // listener untouched.
                if (position < 0 || position >= patterns.size()) {
                    Log.e("ColorPickerAdjuster", "invalid pattern position=" + position);
                } else {
                    selectedPattern = position;
                    refreshPatternState();
                    // These run after refreshPatternState and repeat its enabling of glossView and
                    // shimmerGroup.
                    glossView.setEnabled(getSelectedPattern().supportsGloss);
                    shimmerGroup.setEnabled(getSelectedPattern().supportsShimmer);
                    patternListener.onPatternChanged(patterns.get(position));
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                Log.e("ColorPickerAdjuster", "nothing selected");
            }
        });
        refreshPatternState();
    }

    /**
     * Turns the gloss row and bar on or off with supportsGloss, and the shimmer rows and bars with
     * supportsShimmer. Without a valid selection, PatternInfo.DEFAULT applies, and its flags
     * follow testMode.
     */
    private void refreshPatternState() {
        glossView.setEnabled(getSelectedPattern().supportsGloss);
        glossBar.setEnabled(getSelectedPattern().supportsGloss);
        shimmerGroup.setEnabled(getSelectedPattern().supportsShimmer);
        shimmerBarGroup.setEnabled(getSelectedPattern().supportsShimmer);
    }

    private PatternInfo getSelectedPattern() {
        // Reads the spinner's own position rather than selectedPattern. An empty list or a
        // position outside it logs an error and returns DEFAULT.
        int position = patternSpinner.getSelectedItemPosition();
        if (position < 0 || position >= patterns.size()) {
            Log.e("ColorPickerAdjuster", "[getSelectedPattern] no pattern selected");
            return PatternInfo.DEFAULT;
        }
        return patterns.get(position);
    }

    /**
     * The spinner, its icon and its caption are shown or hidden together.
     */
    private void setPatternVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        patternSpinner.setVisibility(visibility);
        findView( R.id.cpBasicPatternSpinnerIcon).setVisibility(visibility);
        findView( R.id.cpBasicTextPattern).setVisibility(visibility);
    }

    final void setShimmerVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        shimmerPicker.setVisibility(visibility);
        findView( R.id.cpBasicTextShimmer).setVisibility(visibility);
    }

    final void setBrowVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        browGroup.setVisibility(visibility);
    }

    public final void setShimmerValue(int i) {
        // Values outside the picker's min–max range are dropped with an error log rather than
        // clamped. The same applies to setIntensityValue.
        if (shimmerPicker.getMinValue() <= i && i <= shimmerPicker.getMaxValue()) {
            shimmerPicker.setValue(i, false);
        } else {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + shimmerPicker.getMinValue() + "," + shimmerPicker.getMaxValue() + ")");
        }
    }

    public final int getShimmerValue() {
        return shimmerPicker.getValue();
    }

    public final void setIntensityValue(int i) {
        if (intensityPicker.getMinValue() <= i && i <= intensityPicker.getMaxValue()) {
            intensityPicker.setValue(i, false);
        } else {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + intensityPicker.getMinValue() + "," + intensityPicker.getMaxValue() + ")");
        }
    }

    public final int getIntensityValue() {
        return intensityPicker.getValue();
    }


    final void setPage(Page page) {
        // The flipper child index equals the enum ordinal. The page then repaints its controls
        // from the current color.
        pageFlipper.setDisplayedChild(page.ordinal());
        page.apply(this);
    }

    final void applyCurrentPage() {
        // Repaints whatever page is showing, for example after the color was set from outside.
        currentPage().apply(this);
    }

    /**
     * Enables or disables every control of the adjuster.
     */
    final void setEnabled(boolean enabled) {
        setEnabled(root, enabled);
    }

    /**
     * Walks depth-first, enabling or disabling the view itself and then every descendant.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    private Page currentPage() {
        // The displayed child index must be a valid Page ordinal, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return Page.values()[pageFlipper.getDisplayedChild()];
    }

    /**
     * The result is cast to whatever type the caller assigns it to, so a view of the wrong type
     * throws ClassCastException at that assignment.
     */
    private <T extends View> T findView(int id) {
        return root.findViewById(id);
    }

    private void onBrowChanged() {
    }

    public static double max(double... doubles) {
        // The seed is Integer.MIN_VALUE, so a call with no arguments returns -2147483648.0. min
        // mirrors this with Integer.MAX_VALUE.
        double max = Integer.MIN_VALUE;
        for (double d : doubles) {
            max = Math.max(d, max);
        }
        return max;
    }

    public static double min(double... doubles) {
        double min = Integer.MAX_VALUE;
        for (double d : doubles) {
            min = Math.min(d, min);
        }
        return min;
    }

    /**
     * The constant order must match the ViewFlipper's children. next toggles between the two
     * pages, and apply repaints that page's controls from the working color.
     */
    public enum Page {
        BASIC {
            @Override
            Page next() {
                return ADVANCED;
            }

            @Override
            void apply(ColorPickerAdjuster adjuster) {
                adjuster.updateBasicColors();
                adjuster.updateBasicPickers();
                adjuster.updateBrightnessBar();
                adjuster.updateColorWheel();
            }
        },
        ADVANCED {
            @Override
            Page next() {
                return BASIC;
            }

            @Override
            void apply(ColorPickerAdjuster adjuster) {
                adjuster.updateAdvancedColors();
                adjuster.updateCmykBars();
                adjuster.updateHsvBars();
            }
        };

        abstract Page next();

        abstract void apply(ColorPickerAdjuster adjuster);
    }

    @FunctionalInterface
    interface PatternListener {
        /**
         * No-op default, so a pattern change with no listener set does nothing.
         */
        PatternListener NONE = PatternListener::noOp;

        static void noOp(PatternInfo patternInfo) {
        }

        void onPatternChanged(PatternInfo patternInfo);
    }

    interface AdjustListener {

        /**
         * Null object used until setListener is called. Both methods ignore their calls.
         */
        AdjustListener NONE = new AdjustListener() {
            @Override
            public void onColorChanged(double r, double g, double b, double intensity) {
            }

            @Override
            public void onReset() {
            }
        };

        /**
         * Channels are doubles on a 0–255 scale and may be fractional. intensity comes from the
         * intensity picker or from stored data.
         */
        void onColorChanged(double red, double green, double blue, double intensity);

        /**
         * Called when a drag on a color control ends, and on wheel changes that ask to fire now.
         */
        void onReset();

    }

    @FunctionalInterface
    interface ShimmerValuesListener {
        ShimmerValuesListener NONE = ShimmerValuesListener::noOp;

        static void noOp(
                int gloss, int shimmerIntensity, int shimmerGranularity, int shimmerDensity,
                int shimmerR, int shimmerG, int shimmerB) {
        }

        /**
         * Called once per release of any shimmer or gloss bar, with a snapshot of all seven bars.
         */
        void onShimmerValuesTrackEnd(
                int gloss, int shimmerIntensity, int shimmerGranularity, int shimmerDensity,
                int shimmerR, int shimmerG, int shimmerB);
    }

    @FunctionalInterface
    interface BrowValuesListener {
        BrowValuesListener NONE = BrowValuesListener::noOp;

        static void noOp(
                int arch, int thickness, int definition, int head, int tail) {
        }

        /**
         * Called on release of any brow bar, with all five raw progress values.
         */
        void onBrowValuesTrackEnd(
                int arch, int thickness, int definition, int head, int tail);
    }

    public static class PatternInfo {
        /**
         * Fallback when no valid pattern is selected. It has an empty key and label, is marked
         * unsupported by the SDK, and its shimmer and gloss support follow testMode.
         */
        public static PatternInfo DEFAULT = new PatternInfo("", "", false, testMode, testMode);
        public final String key;
        public final String label;
        private final boolean supportedBySdk;
        private final boolean supportsShimmer;
        private final boolean supportsGloss;

        public PatternInfo(String key, String label,
                           boolean supportedBySdk, boolean supportsShimmer, boolean supportsGloss) {
            this.key = key;
            this.label = label;
            this.supportedBySdk = supportedBySdk;
            this.supportsShimmer = supportsShimmer;
            this.supportsGloss = supportsGloss;
        }

        @Override
        public String toString() {
            // Patterns the SDK does not support get a suffix, so they stay visible in the spinner
            // but are marked.
            return supportedBySdk ? label : label + " (not supported by SDK)";
        }
    }

    /**
     * Converts the four CMYK bars back to RGB on each user move, then repaints the thumbs and the
     * HSV bars. Programmatic moves only update the text.
     */
    private final class RgbListener extends ValueTextListener {
        RgbListener(int textViewId) {
            super(textViewId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                int c = cyanBar.getProgress();
                int m = magentaBar.getProgress();
                int y = yellowBar.getProgress();
                // Here k is the non-black percentage, 100 minus the black bar. For example, c 0, m
                // 50, y 100 and black 0 give k 100, so r is 255, g is 127.5 and b is 0.
                int k = 100 - blackBar.getProgress();
                double r = 255.0 * k * (100 - c) / 10000.0;
                double g = 255.0 * k * (100 - m) / 10000.0;
                double b = 255.0 * k * (100 - y) / 10000.0;
                setRgb(r, g, b);
                updateAdvancedColors();
                updateHsvBars();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // onReset runs on release, not on every move.
            listener.onReset();
        }
    }

    /**
     * Each user move rebuilds RGB from all three HSV bars, then repaints the thumbs and the CMYK
     * bars.
     */
    private final class HsvListener extends ValueTextListener {

        HsvListener(int textViewId) {
            super(textViewId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                // Converts the HSV bar values back to RGB.
                double h = hueBar.getProgress() / 360.0;
                double s = saturationBar.getProgress() / 100.0;
                double v = 255.0 * (valueBar.getProgress() / 100.0);
                // i selects one of six hue sectors. For example, hue 30, saturation 100 and value
                // 100 give h·6 of 0.5, so i is 0, f is 0.5, p is 0 and t is 127.5, and case 0 sets
                // (255, 127.5, 0). At hue 360, i is 6, and the default branch only logs, leaving
                // the color unchanged.
                int i = (int) (h * 6);
                double f = h * 6 - i;
                double p = v * (1 - s);
                double q = v * (1 - f * s);
                double t = v * (1 - (1 - f) * s);
                switch (i) {
                    case 0:
                        setRgb(v, t, p);
                        break;
                    case 1:
                        setRgb(q, v, p);
                        break;
                    case 2:
                        setRgb(p, v, t);
                        break;
                    case 3:
                        setRgb(p, q, v);
                        break;
                    case 4:
                        setRgb(t, p, v);
                        break;
                    case 5:
                        setRgb(v, p, q);
                        break;
                    default:
                        Log.e("ColorPickerAdjuster", "Something went wrong when converting from HSV" +
                                " to RGB. Input was " + h + ", " + s + ", " + v);
                }
                updateAdvancedColors();
                updateCmykBars();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            listener.onReset();
        }
    }

    /**
     * Inherits the release snapshot from ShimmerListener and also recolors the three thumbs while
     * the user drags.
     */
    private final class ShimmerRgbListener extends ShimmerListener {
        ShimmerRgbListener(int textViewId) {
            super(textViewId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                updateShimmerColors();
            }
        }
    }

    /**
     * Mirrors progress in the bar's value text for every change, programmatic ones included.
     * Subclasses call super first and add behavior on top.
     */
    private class ValueTextListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView valueText;

        ValueTextListener(int textViewId) {
            valueText = findView(textViewId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            valueText.setText(String.valueOf(i));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private class ShimmerListener extends ValueTextListener {
        ShimmerListener(int textViewId) {
            super(textViewId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            super.onProgressChanged(seekBar, i, b);
        }

        /**
         * Reads all seven shimmer and gloss bars, so releasing any one of them reports the
         * complete set.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int gloss = glossBar.getProgress();
            int intensity = shimmerIntensityBar.getProgress();
            int granularity = shimmerGranularityBar.getProgress();
            int density = shimmerDensityBar.getProgress();
            int r = shimmerRBar.getProgress();
            int g = shimmerGBar.getProgress();
            int b = shimmerBBar.getProgress();
            shimmerListener.onShimmerValuesTrackEnd(gloss, intensity, granularity, density, r, g, b);
        }
    }

    /**
     * Scales the color captured when the drag starts, rather than the live color. This way
     * repeated moves within one drag do not compound rounding.
     */
    private class BrightnessListener implements SeekBar.OnSeekBarChangeListener {
        private double startRed;
        private double startGreen;
        private double startBlue;
        private double startMax;
        boolean grey;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (grey) {
                    // An all-equal start, which includes black, sets every channel to the bar
                    // value. This also avoids dividing by a startMax of 0.
                    setRgb(progress, progress, progress);
                    updateBasicColors();
                } else {
                    // For example, a start of (200, 100, 50) with progress 100 gives a factor of
                    // 0.5 and a color of (100, 50, 25).
                    double factor = progress / startMax;
                    setRgb(startRed * factor, startGreen * factor, startBlue * factor);
                    updateBasicColors();
                }
                // setRgb already set this to the new largest channel. This line pins it to the
                // integer bar value.
                brightnessScale = progress;
                updateBasicPickers();
            }
        }

        /**
         * The snapshot taken here is what onProgressChanged scales, so it must run before any user
         * move.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startRed = red;
            startGreen = green;
            startBlue = blue;
            grey = (red == green) && (green == blue);
            startMax = ColorPickerAdjuster.max(red, green, blue);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The wheel is synced only on release, not on every move.
            updateColorWheel();
            listener.onReset();
        }
    }

    private final class BrowListener extends ValueTextListener {
        private final int offset;

        BrowListener(int textViewId, int offset) {
            super(textViewId);
            this.offset = offset;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Displays progress shifted by the offset. Programmatic changes update the text too.
            super.onProgressChanged(seekBar, progress + offset, fromUser);
            if (fromUser) {
                onBrowChanged();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports raw progress without the display offsets, on the same scale setBrowValues
            // accepts.
            int arch = browArchBar.getProgress();
            int thickness = browThicknessBar.getProgress();
            int definition = browDefinitionBar.getProgress();
            int head = browHeadBar.getProgress();
            int tail = browTailBar.getProgress();
            browListener.onBrowValuesTrackEnd(arch, thickness, definition, head, tail);
        }
    }
}
