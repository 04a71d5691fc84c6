package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.SeekBar;

/**
 * Paints the color picker's seek bars: a gradient track that shows what the bar adjusts and a round
 * thumb filled with the current color. The redraw flag is true for updates made while the bar is
 * shown, so the bar is invalidated at once; set-up calls pass false.
 */
final class SeekBarStyler {

    private static final int[] HUE_COLORS = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private SeekBarStyler() {
    }

    static void setThumbColor(SeekBar bar, int color, boolean redraw) {
        final int size = Math.max(bar.getThumb() != null ? bar.getThumb().getIntrinsicHeight() : 0,
                Math.round(20 * bar.getResources().getDisplayMetrics().density));
        final ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.setIntrinsicWidth(size);
        thumb.setIntrinsicHeight(size);
        thumb.getPaint().setColor(color);
        bar.setThumb(thumb);
        if (redraw) {
            bar.invalidate();
        }
    }

    static void setGradient(SeekBar bar, int[] colors, boolean redraw) {
        final GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        track.setCornerRadius(bar.getResources().getDisplayMetrics().density * 4);
        // The progress drawable keeps its bounds when replaced, so the new track is laid out the
        // same way as the old one.
        if (bar.getProgressDrawable() != null) {
            track.setBounds(bar.getProgressDrawable().getBounds());
        }
        bar.setProgressDrawable(track);
        if (redraw) {
            bar.invalidate();
        }
    }

    static void setGradientFromWhite(SeekBar bar, int color) {
        setGradient(bar, new int[]{Color.WHITE, color}, false);
    }

    static void setGradientFromBlack(SeekBar bar, int color) {
        setGradient(bar, new int[]{Color.BLACK, color}, false);
    }

    static void setHueGradient(SeekBar bar) {
        setGradient(bar, HUE_COLORS, false);
    }

    static void setProgressBackground(SeekBar bar, int color) {
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }
}
