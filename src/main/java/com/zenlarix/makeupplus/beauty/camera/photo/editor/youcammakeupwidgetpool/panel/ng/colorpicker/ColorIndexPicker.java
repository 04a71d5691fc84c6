package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The row of colour swatches at the top of the colour picker, one per colour of the palette being
 * adjusted, in the picker's colour block. Tapping a swatch selects it; tapping the selected one
 * again reports it as selected, which opens its colour code.
 */
public final class ColorIndexPicker {

    /**
     * The selection when no swatch is selected.
     */
    public static final int IDLE = -1;

    /**
     * Hears of taps on the swatches: the swatch's index, and whether it was already selected.
     */
    public interface OnColorSelectListener {
        void onColorSelect(int index, boolean selected);
    }

    private final ViewGroup container;
    private final OnColorSelectListener listener;
    private final List<TextView> swatches = new ArrayList<>();
    private int selection = IDLE;

    private ColorIndexPicker(Builder builder) {
        this.container = builder.container;
        this.listener = builder.listener;
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Selects the swatch as a tap on it would, telling the listener.
     */
    public void select(int index) {
        if (index < 0 || index >= swatches.size()) {
            return;
        }
        final boolean wasSelected = index == selection;
        listener.onColorSelect(index, wasSelected);
    }

    /**
     * Marks the swatch as selected without telling the listener.
     */
    public void setSelectedIndex(int index) {
        selection = index >= 0 && index < swatches.size() ? index : IDLE;
        for (int i = 0; i < swatches.size(); i++) {
            swatches.get(i).setActivated(i == selection);
            swatches.get(i).setSelected(i == selection);
        }
    }

    /**
     * One swatch per colour, filled with it.
     */
    public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
        ensureSwatches(colors.size());
        for (int i = 0; i < colors.size(); i++) {
            final YMKPrimitiveData.ColorValue color = colors.get(i);
            final GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.OVAL);
            fill.setColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            fill.setStroke(dp(1), Color.WHITE);
            swatches.get(i).setBackground(fill);
        }
        setSelectedIndex(selection);
    }

    /**
     * Writes each colour's code (#RRGGBB) on its swatch, in black or white, whichever reads better.
     */
    public void setColorValues(List<YMKPrimitiveData.ColorValue> colors) {
        ensureSwatches(colors.size());
        for (int i = 0; i < colors.size(); i++) {
            final YMKPrimitiveData.ColorValue color = colors.get(i);
            final int red = color.getRed();
            final int green = color.getGreen();
            final int blue = color.getBlue();
            final TextView swatch = swatches.get(i);
            swatch.setText(String.format(Locale.US, "#%02X%02X%02X", red & 0xFF, green & 0xFF, blue & 0xFF));
            final double luminance = 0.299 * red + 0.587 * green + 0.114 * blue;
            swatch.setTextColor(luminance > 150 ? Color.BLACK : Color.WHITE);
        }
    }

    private void ensureSwatches(int count) {
        while (swatches.size() > count) {
            container.removeView(swatches.remove(swatches.size() - 1));
        }
        while (swatches.size() < count) {
            final int index = swatches.size();
            final TextView swatch = new TextView(container.getContext());
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(v -> select(index));
            swatches.add(swatch);
            container.addView(swatch);
        }
    }

    private int dp(int value) {
        return Math.round(value * container.getResources().getDisplayMetrics().density);
    }

    public static final class Builder {
        private final ViewGroup container;
        private OnColorSelectListener listener = (index, selected) -> {
        };

        /**
         * The swatches go into the picker view's colour block.
         */
        public Builder(View pickerView) {
            this.container = (ViewGroup) pickerView.findViewById(R.id.color_picker_block);
        }

        public Builder setListener(OnColorSelectListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Empties the colour block for the swatches.
         */
        public Builder prepare() {
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);
            return this;
        }

        public ColorIndexPicker build() {
            return new ColorIndexPicker(this);
        }
    }
}
