package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

/**
 * Watermark of the editor: whether saved photos carry it, and how it is drawn.
 */
public final class WatermarkToolbar {
    private WatermarkToolbar() {
    }

    public static final class WatermarkState {
        private static volatile boolean enabled;
        private static volatile boolean customerLogoVisible;

        private WatermarkState() {
        }

        public static void setEnabled(final boolean isEnabled) {
            enabled = isEnabled;
        }

        /**
         * The watermark is hidden unless a look that carries it enabled it.
         */
        public static boolean isHidden() {
            return !enabled;
        }

        /**
         * A customer logo takes the watermark's place, so the watermark must not be drawn over it.
         */
        public static boolean isLocked() {
            return customerLogoVisible;
        }

        public static void setCustomerLogoVisible(final boolean visible) {
            customerLogoVisible = visible;
        }

        /**
         * Draws the app's name in the bottom-right corner of the given area.
         */
        public static void draw(@NonNull final Canvas canvas, @NonNull final RectF area) {
            final Context context = Globals.getAppContext();
            final CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setAlpha(0xCC);
            paint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
            paint.setTextSize(Math.max(12.0f, Math.min(area.width(), area.height()) / 24.0f));
            paint.setTextAlign(Paint.Align.RIGHT);
            final float margin = paint.getTextSize() / 2.0f;
            canvas.drawText(label.toString(), area.right - margin, area.bottom - margin, paint);
        }
    }
}
