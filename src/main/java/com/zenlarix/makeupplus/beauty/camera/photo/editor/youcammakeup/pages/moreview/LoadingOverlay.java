package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;

import java.util.EnumMap;
import java.util.Map;

/**
 * The waiting cursor and the error overlay of the download pages, one of each per activity type,
 * and the "new" badges of those pages as NewBadgeState keeps them. Everything here runs on the
 * main thread.
 */
public final class LoadingOverlay {
    private static final Map<Globals.ActivityType, View> cursors = new EnumMap<>(Globals.ActivityType.class);
    private static final Map<Globals.ActivityType, View> errors = new EnumMap<>(Globals.ActivityType.class);

    private LoadingOverlay() {
    }

    /** Shows a spinner in the activity's container; nothing happens while the activity is not alive. */
    public static void showWaitingCursor(Globals.ActivityType type, int containerId) {
        final Activity activity = Globals.getInstance().getActivity(type);
        if (activity == null) {
            return;
        }
        final View container = activity.findViewById(containerId);
        if (!(container instanceof ViewGroup)) {
            return;
        }
        hideWaitingCursor(type);
        final ProgressBar cursor = new ProgressBar(activity);
        ((ViewGroup) container).addView(cursor, centered(container));
        container.setVisibility(View.VISIBLE);
        cursors.put(type, cursor);
        forgetOnDetach(cursors, type, cursor);
    }

    /** May be called from any thread; the spinner is taken away on the main thread. */
    public static void hideWaitingCursor(final Globals.ActivityType type) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> hideWaitingCursor(type));
            return;
        }
        removeFromParent(cursors.remove(type));
    }

    public static boolean isWaitingCursorHidden(Globals.ActivityType type) {
        return !cursors.containsKey(type);
    }

    /**
     * Covers the activity with the message; a tap removes it and goes to the listener, which may
     * retry. The waiting cursor is taken away.
     */
    public static void showError(final Globals.ActivityType type, final View.OnClickListener listener, String message) {
        hideWaitingCursor(type);
        final Activity activity = Globals.getInstance().getActivity(type);
        if (activity == null) {
            return;
        }
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        removeFromParent(errors.remove(type));
        final TextView error = new TextView(activity);
        error.setGravity(Gravity.CENTER);
        error.setText(message);
        error.setClickable(true);
        error.setOnClickListener(v -> {
            removeFromParent(errors.remove(type));
            if (listener != null) {
                listener.onClick(v);
            }
        });
        content.addView(error, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errors.put(type, error);
        forgetOnDetach(errors, type, error);
    }

    public static boolean isErrorShown(Globals.ActivityType type) {
        return errors.containsKey(type);
    }

    public static boolean hasUpdate(NewBadgeState.BadgeItemType type) {
        return NetworkManager.getInstance().getNewBadgeState().hasNewBadge(type);
    }

    /** Shows the badge view. */
    public static void showNewBadge(Activity activity, View badge, NewBadgeState.BadgeItemType type) {
        if (activity != null && badge != null) {
            badge.setVisibility(View.VISIBLE);
        }
    }

    /** True while the server holds a newer version of the entry than the one last viewed. */
    public static boolean hasNewItems(String category, long id) {
        final NewBadgeState state = NetworkManager.getInstance().getNewBadgeState();
        return state.getLatestId(category, id) > state.getLastSeenId(category, id);
    }

    public static void updateLastViewed(String category, long id) {
        NetworkManager.getInstance().getNewBadgeState().markViewed(category, id);
    }

    private static ViewGroup.LayoutParams centered(View container) {
        if (container instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static void forgetOnDetach(final Map<Globals.ActivityType, View> map, final Globals.ActivityType type, final View view) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (map.get(type) == v) {
                    map.remove(type);
                }
            }
        });
    }

    private static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
