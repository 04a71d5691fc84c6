/* Stand-in for the maker's common library: shows toasts on the main thread. */
package com.pf.common.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastUtils {

    private static volatile Integer backgroundColor;

    /**
     * Collects the text and the duration of a toast, then shows it.
     */
    public static class Builder {

        private CharSequence text = "";
        private int duration = Toast.LENGTH_SHORT;
        private boolean debugOnly;

        public Builder shortDuration() {
            duration = Toast.LENGTH_SHORT;
            return this;
        }

        public Builder longDuration() {
            duration = Toast.LENGTH_LONG;
            return this;
        }

        public Builder message(CharSequence message) {
            text = message;
            return this;
        }

        public Builder text(CharSequence message) {
            return message(message);
        }

        public Builder setText(CharSequence message) {
            return message(message);
        }

        public Builder setMessage(CharSequence message) {
            return message(message);
        }

        public Builder withDefaultStyle() {
            duration = Toast.LENGTH_SHORT;
            debugOnly = false;
            return this;
        }

        public Builder withDefaults() {
            return withDefaultStyle();
        }

        public Builder defaultStyle() {
            return withDefaultStyle();
        }

        /**
         * Shows the toast only when the app is a debuggable build.
         */
        public Builder debugOnly() {
            debugOnly = true;
            return this;
        }

        public Builder create() {
            return this;
        }

        public Builder build() {
            return this;
        }

        public void show() {
            if (debugOnly && !isDebuggable()) {
                return;
            }
            showText(text, duration);
        }
    }

    public static class ToastBuilder extends Builder {
    }

    public static class MessageBuilder extends Builder {
    }

    private ToastUtils() {
    }

    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public static void show(CharSequence text) {
        showText(text, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        showText(AppContextHolder.get().getText(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Shows a toast whose view is inflated from the given layout.
     */
    public static void show(Context context, int layoutResId) {
        final Context c = context != null ? context : AppContextHolder.get();
        runOnMain(() -> {
            View view = LayoutInflater.from(c).inflate(layoutResId, null);
            Toast toast = new Toast(c.getApplicationContext());
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    public static void showCustomToast(Context context, int layoutResId) {
        show(context, layoutResId);
    }

    public static void showText(CharSequence text) {
        show(text);
    }

    public static void showMessage(CharSequence text) {
        show(text);
    }

    public static void showTextRes(int resId) {
        show(resId);
    }

    public static void showRes(int resId) {
        show(resId);
    }

    public static void showResource(int resId) {
        show(resId);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showShort(int resId) {
        show(resId);
    }

    /**
     * Developer messages: shown only in debuggable builds.
     */
    public static void showDebug(CharSequence text) {
        if (isDebuggable()) {
            show(text);
        }
    }

    public static void a(CharSequence text) {
        showDebug(text);
    }

    public static void b(CharSequence text) {
        showDebug(text);
    }

    private static boolean isDebuggable() {
        return (AppContextHolder.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static void showText(final CharSequence text, final int duration) {
        final Context context = AppContextHolder.get();
        runOnMain(() -> {
            Integer color = backgroundColor;
            Toast toast;
            if (color == null) {
                toast = Toast.makeText(context, text, duration);
            } else {
                TextView view = new TextView(context);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                        context.getResources().getDisplayMetrics());
                view.setPadding(padding, padding / 2, padding, padding / 2);
                view.setBackgroundColor(color);
                view.setText(text);
                toast = new Toast(context);
                toast.setView(view);
                toast.setDuration(duration);
            }
            toast.show();
        });
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
