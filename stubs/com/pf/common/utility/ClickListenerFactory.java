/*
 * Stand-in for the maker's common library: wraps click listeners so that one factory lets
 * through one click at a time: after a click gets through, further clicks on any listener of the
 * same factory are dropped for a short while (a double tap does not open a page twice).
 */
package com.pf.common.utility;

import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

public class ClickListenerFactory {

    private static final long DEFAULT_INTERVAL_MILLIS = 500L;

    /**
     * Something (usually an activity) that hands out its click factory.
     */
    public interface Provider {
        ClickListenerFactory getClickListenerFactory();
    }

    public interface ClickListener extends Provider {
    }

    public interface ListenerHost {
        ClickListenerFactory getListenerFactory();
    }

    private long blockedUntil;

    /**
     * Takes a click if none was taken within the interval.
     */
    private synchronized boolean take() {
        long now = SystemClock.uptimeMillis();
        if (now < blockedUntil) {
            return false;
        }
        blockedUntil = now + DEFAULT_INTERVAL_MILLIS;
        return true;
    }

    public View.OnClickListener wrap(final View.OnClickListener listener) {
        return v -> {
            if (listener != null && take()) {
                listener.onClick(v);
            }
        };
    }

    public View.OnClickListener create(View.OnClickListener listener) {
        return wrap(listener);
    }

    /**
     * Wraps the listener so that after a click gets through, clicks of this factory are dropped
     * for the given time.
     */
    public View.OnClickListener create(final long interval, final TimeUnit unit, final View.OnClickListener listener) {
        return v -> {
            if (listener != null && !shouldSkip(interval, unit, null)) {
                listener.onClick(v);
            }
        };
    }

    public View.OnClickListener wrapClick(View.OnClickListener listener) {
        return wrap(listener);
    }

    public View.OnClickListener a(View.OnClickListener listener) {
        return wrap(listener);
    }

    public View.OnLongClickListener wrapLongClick(final View.OnLongClickListener listener) {
        return v -> listener != null && take() && listener.onLongClick(v);
    }

    /**
     * Drops every click of this factory for the given time from now. The view, when given, is
     * also disabled for that time.
     */
    public void a(long duration, TimeUnit unit, final View view) {
        long millis = unit.toMillis(duration);
        synchronized (this) {
            blockedUntil = Math.max(blockedUntil, SystemClock.uptimeMillis() + millis);
        }
        if (view != null) {
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), millis);
        }
    }

    /**
     * Drops every click of this factory for the default interval from now.
     */
    public void block() {
        a(DEFAULT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, null);
    }

    /**
     * True while clicks of this factory are dropped.
     */
    public synchronized boolean isBlocked() {
        return SystemClock.uptimeMillis() < blockedUntil;
    }

    /**
     * True while a click is blocked; otherwise takes this one and blocks further clicks for the
     * given time, as a(duration, unit, view) does.
     */
    public boolean shouldSkip(long duration, TimeUnit unit, View view) {
        synchronized (this) {
            if (SystemClock.uptimeMillis() < blockedUntil) {
                return true;
            }
        }
        a(duration, unit, view);
        return false;
    }

    /**
     * Sets the bar's change listener.
     */
    public void setOnSeekBarChangeListener(SeekBar seekBar, final SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }
}
