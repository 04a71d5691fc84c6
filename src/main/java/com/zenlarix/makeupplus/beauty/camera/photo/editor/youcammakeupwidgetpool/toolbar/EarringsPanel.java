/*
 * Adds a future-based entry point to a panel that shows itself asynchronously. Subclasses
 * implement show and report completion through the Callback, and showFuture turns that callback
 * into a Guava future. When the callback fires, the top toolbar fragment, if one is present, is
 * updated before the future completes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;

public abstract class EarringsPanel extends EyeWearPanel
{
    /**
     * Looks up the toolbar in this fragment's FragmentManager by its view id. Returns null when
     * the fragment has no manager or when the found fragment is not a TopToolBar.
     */
    protected final TopToolBar getTopToolBar()
    {
        final FragmentManager fragmentManager = this.getFragmentManager();

        if (fragmentManager == null)
        {
            return null;
        }

        @SuppressWarnings("ConstantConditions")
        final Fragment topToolBar = fragmentManager.findFragmentById(R.id.topToolBar);

        if (topToolBar instanceof TopToolBar)
        {
            return (TopToolBar) topToolBar;
        }
        else
        {
            return null;
        }
    }

    protected abstract void show(@NonNull final Callback callback);

    /**
     * Calls {@link #show(Callback)}; the returned future completes once the callback fires.
     */
    protected final ListenableFuture<BeautifierTaskInfo> showFuture()
    {
        final SettableFuture<BeautifierTaskInfo> f = SettableFuture.create();
        this.show(
                new Callback()
                {
                    @Override
                    public void onFinished()
                    {
                        TopToolBar topToolBar = getTopToolBar();

                        if (topToolBar != null)
                        {
                            topToolBar.updateState(false);
                        }

                        // Completes with null, so callers get a signal rather than a result. If
                        // the callback never fires, the future never completes, and a second
                        // firing leaves the first value in place.
                        f.set(null);
                    }
                }
        );
        return f;
    }

    public interface Callback
    {
        void onFinished();
    }
}
