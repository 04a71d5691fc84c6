/*
 * Base fragment for editing panels that inflates a layout chosen by the subclass, follows the
 * global makeup mode and fades its view in and out. Between onActivityCreated and onDestroyView it
 * is registered with StatusManager, so mode changes reach onMakeupModeChanged. Each real fade
 * turns StatusManager auto save off and marks the panel as animating. When the fade ends, it runs
 * the caller's listener, clears the flag, restores auto save and posts a notification to every
 * registered Listener on the main thread. The static helpers compare the template picked through
 * DownloadUseUtils with the current makeup and beauty modes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public abstract class EyeWearPanel extends EditViewActivity.EditFragment
{
    /**
     * Guarded by synchronized(this), so adds and removes may come from any thread; notifications
     * work on a copy.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Kept so that the same instance added in registerObserver is removed again.
     */
    private StatusManager.MakeupModeObserver makeupModeObserver;
    /**
     * True from the start of a real fade until its end callback, and read through isAnimating.
     */
    private boolean animating = false;
    /**
     * Bound to the main looper, so listener notifications run on the UI thread in a later message
     * than the animation callback that posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Ignores a listener that is already present, so each listener is notified once per finished
     * fade.
     */
    public void addListener(Listener listener)
    {
        synchronized (this)
        {
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener)
    {
        synchronized (this)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Returns true only when a template is pending, the current modes pass isStateValid, and the
     * template's makeup or beauty mode differs from the current one. For an accessory template
     * whose beauty mode is UNDEFINED, the mode is first filled in from the pattern found by its
     * type GUID. This writes into the UseTemplate object itself.
     */
    public static boolean hasTemplateChange(Activity activity)
    {
        final MakeupMode currentMakeupMode = StatusManager.getInstance().getMakeupMode();
        final BeautyMode currentBeautyMode = StatusManager.getInstance().getBeautyMode();

        final DownloadUseUtils.UseTemplate ut = DownloadUseUtils.getUseTemplate(activity);

        if (ut != null)
        {
            if (ut.makeupMode == MakeupMode.ACCESSORY)
            {
                if (ut.beautyMode == BeautyMode.UNDEFINED)
                {
                    YMKPrimitiveData.Pattern pi = PanelDataCenter.findByGuid(ut.typeGUID);

                    if (pi != null)
                    {
                        ut.beautyMode = pi.getBeautyMode();
                    }
                }
            }
        }

        if (ut == null || !isStateValid(currentMakeupMode, currentBeautyMode))
        {
            return false;
        }
        else
        {
            if (ut.makeupMode != currentMakeupMode || ut.beautyMode != currentBeautyMode)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Accepts a state when both modes are defined, or when the makeup mode is LOOKS whatever the
     * beauty mode is. For example, LOOKS with an UNDEFINED beauty mode gives true, while an
     * UNDEFINED makeup mode gives false with any beauty mode.
     */
    public static boolean isStateValid(final MakeupMode currentMakeupMode, final BeautyMode currentBeautyMode)
    {
        if (currentMakeupMode == MakeupMode.UNDEFINED || currentBeautyMode == BeautyMode.UNDEFINED)
        {
            if (currentMakeupMode == MakeupMode.LOOKS)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(this.getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        this.registerObserver();
    }

    @Override
    public void onDestroyView()
    {
        // Unregisters before the superclass tears down the view, so StatusManager stops calling
        // into a panel whose view is gone. The method reference also holds this fragment, so
        // leaving it registered would keep the fragment reachable.
        this.unregisterObserver();
        super.onDestroyView();
    }

    private void registerObserver()
    {
        makeupModeObserver = this::onMakeupModeChanged;

        StatusManager.getInstance().addModeObserver(makeupModeObserver);
    }

    private void unregisterObserver()
    {
        StatusManager.getInstance().removeModeObserver(makeupModeObserver);
        makeupModeObserver = null;
    }

    /**
     * Changes visibility only, not alpha. After animateOut the view sits at alpha 0, so showing it
     * here without animateIn leaves it transparent.
     */
    protected void setHidden(boolean hide)
    {
        View constituent = this.getView();

        if (constituent != null)
        {
            constituent.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When there is no view, or the view is already visible, no animation runs. Alpha is forced to
     * 1 and the end listener is called at once with a null Animator, without touching auto save or
     * notifying listeners.
     */
    void animateIn(Animator.AnimatorListener endListener)
    {
        final View view = this.getView();

        if (view == null || view.getVisibility() == View.VISIBLE)
        {
            if (view != null)
            {
                view.setAlpha(1f);
            }

            if (endListener != null)
            {
                endListener.onAnimationEnd(null);
            }

            return;
        }

        // From here until the fade ends, auto save stays off, which also makes MakeupMenuAdapter
        // swallow touches on menu items.
        animating = true;

        StatusManager.getInstance().setAutoSave(false);

        final Animator.AnimatorListener autoSaveWrapper = new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (endListener != null)
                {
                    endListener.onAnimationEnd(animation);
                }

                animating = false;
                postNotifyListeners();

                StatusManager.getInstance().setAutoSave(true);
            }
        };

        // we want to make sure that the layout has finished before we run the animation
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The listener removes itself first, so only the first layout change after this
                // call starts a fade. If no layout happens, animating stays true and auto save
                // stays off.
                view.removeOnLayoutChangeListener(this);

                // Fades alpha to 1 over 300 ms; visibility is not changed here.
                view.animate()
                        .alpha(1)
                        .setDuration(300)
                        .setListener(
                                autoSaveWrapper
                        )
                        .start();
            }
        });
    }

    /**
     * Fades the view to alpha 0 over 300 ms without hiding it; a missing view ends at once with a
     * null Animator. ViewPropertyAnimator starts on its own on the next frame, so no start() call
     * is needed.
     */
    void animateOut(Animator.AnimatorListener endListener)
    {
        final View view = this.getView();

        if (view == null)
        {
            if (endListener != null)
            {
                endListener.onAnimationEnd(null);
            }

            return;
        }

        this.animating = true;

        StatusManager.getInstance().setAutoSave(false);

        if (view != null)
        {
            Animator.AnimatorListener autoSaveWrapper = new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (endListener != null)
                    {
                        endListener.onAnimationEnd(animation);
                    }

                    animating = false;
                    postNotifyListeners();

                    StatusManager.getInstance().setAutoSave(true);
                }
            };

            view.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(
                            autoSaveWrapper
                    );
        }
    }

    protected abstract void onMakeupModeChanged(MakeupMode ev);

    public boolean isAnimating()
    {
        return animating;
    }

    @Override
    public void onPause()
    {
        // Cancels any fade in progress so it does not keep running while the panel is paused.
        if (this.getView() != null)
        {
            this.getView().animate().cancel();
        }

        super.onPause();
    }

    protected abstract int getLayoutId();

    private void postNotifyListeners()
    {
        final EyeWearPanel this_ = this;

        this.handler.post(
                ()-> this_.notifyListeners()
                );
    }

    /**
     * Iterates over a copy taken under the lock. A listener may then add or remove listeners
     * inside onFinished without a ConcurrentModificationException, and no callback runs while the
     * lock is held.
     */
    private void notifyListeners()
    {
        final List<Listener> copy;

        synchronized (this)
        {
            copy = new ArrayList<>(listeners);
        }

        for (final Listener onlyFinishListener : copy)
        {
            onlyFinishListener.onFinished();
        }
    }

    public interface Listener
    {
        void onFinished();
    }

    /**
     * Display options for panels. Only bShowEditViewBottomBar starts true; the other flags start
     * false.
     */
    public static class PanelFlags
    {
        public boolean bShowEditViewBottomBar = true;
        public boolean bRemovePanel;
        public boolean bShowBasicEditMenu;
        public boolean bShowBasicBeautifierMenu;

        @Override
        public String toString()
        {
            return "bShowEditViewBottomBar = " +
                    bShowEditViewBottomBar +
                    "bRemovePanel = " +
                    bRemovePanel +
                    "bShowBasicEditMenu = " +
                    bShowBasicEditMenu +
                    "bShowBasicBeautifierMenu = " +
                    bShowBasicBeautifierMenu;
        }
    }
}
