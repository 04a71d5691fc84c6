/*
 * A SeekBar that replaces its default accessibility output with its own announcement: the content
 * description followed by the current progress, passed through a pluggable converter. Node info
 * and events are stripped of class, description, text, item count and index, and when the bar
 * gains accessibility focus or is selected, an announcement is posted to run later. Seek callbacks
 * all go through one wrapper that forwards to the most recently set listener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.pf.common.Globals;
import com.pf.common.utility.Log;

@SuppressLint("AppCompatCustomView")
public class AccessibilitySeekBar extends SeekBar {
    /**
     * Maps raw progress to the number that is spoken; the default identity converter speaks 40 for
     * progress 40.
     */
    @FunctionalInterface
    public interface ProgressConverter {
        int toAccessibilityProgress(int rawProgress);
    }

    private static final ProgressConverter IDENTITY_CONVERTER = AccessibilitySeekBar::identityProgress;
    private SeekBar.OnSeekBarChangeListener progressListener;
    private AccessibilitySeekBar.ProgressConverter converter = IDENTITY_CONVERTER;

    public AccessibilitySeekBar(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public AccessibilitySeekBar(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    public void setConverter(AccessibilitySeekBar.ProgressConverter converter) {
        // Passing null restores the identity converter, so announcements always have a converter
        // to call.
        this.converter = (converter != null ? converter : IDENTITY_CONVERTER);
    }

    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener) {
        // Each call installs a new wrapper; the forwarded listener may be null, so every callback
        // checks it before forwarding.
        progressListener = listener;
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (progressListener != null) {
                    progressListener.onProgressChanged(s, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Exposes the node as a plain View with no description, so SeekBar's own class and text
        // are not reported.
        info.setClassName(View.class.getName());
        info.setContentDescription(null);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setContentDescription(null);
        event.getText().clear();
        // A value of -1 removes the position figures the base class filled in.
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            // The announcement is posted through Globals.post rather than made inside the event
            // callback.
            Globals.post(this::announceProgressOnInit);
        }

        Log.b("AccessibilitySeekBar", "onInitializeAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressOnInit() {
        // For example, description "Intensity" with progress 40 and the identity converter
        // announces "Intensity 40".
        AccessibilityUtils.announce(this, getContentDescription() + " " + converter.toAccessibilityProgress(getProgress()));
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        event.setContentDescription(null);
        event.getText().clear();
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        // This path announces on selection events, while the init path announces on focus events;
        // both build the same text.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            Globals.post(this::announceProgressOnPopulate);
        }

        Log.b("AccessibilitySeekBar", "onPopulateAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressOnPopulate() {
        AccessibilityUtils.announce(this, getContentDescription() + " " + converter.toAccessibilityProgress(getProgress()));
    }

    private static int identityProgress(int progress) {
        return progress;
    }

}
