/*
 * Gathers the editor's kernel singletons into static fields and wraps common operations on the
 * current image. Among the top-level fields only statusManager is non-final, so image-state
 * lookups use whichever instance refreshStatus last fetched. submitTask turns the kernel's
 * listener callback into a future. It registers a one-shot listener, loads the image's edit state
 * into the edit center, then submits. DefaultMakeupStateHolder keeps one shared DataEditCenter
 * that callers set and read.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.common.utility.Log;

public final class EditorFacade
{
	/**
	 * Volatile so a reassignment by refreshStatus is visible to other threads. Until refreshStatus
	 * runs, callers keep the cached instance.
	 */
	public static volatile StatusManager statusManager = StatusManager.getInstance();

	public static void refreshStatus()
	{
		statusManager = StatusManager.getInstance();
	}
	
    public static final BeautifierManager kernel = BeautifierManager.getInstance();

    public static final BeautifierEditCenter editCenter = BeautifierEditCenter.getInstance();

    public static final Stylist stylist = Stylist.getInstance();

    public static final SkuManager2 skuManager = SkuManager2.getInstance();
    
    public static ImageStateInfo getCurrentImageState()
    {
        // Chains through the image state with no null checks. getCurrentEditData relies on
        // catching whatever this throws.
        return  statusManager.getImageState(statusManager.getImageId()).getCurrentState();
    }
    
    public static ListenableFuture<BeautifierTaskInfo> submitTask(final ImageStateInfo imageState, final BeautifierTaskInfo taskInfo)
    {
        // Created as a SettableFuture so the listener can complete it, and the cast inside
        // onBeautified depends on that.
        final ListenableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        BeautifierManager.BeautifierListener listener = new BeautifierManager.BeautifierListener()
        {
            @Override
            public void onBeautified(BeautifierTaskInfo task)
            {
                // Callbacks for other tasks are ignored. This is an identity check, so only this
                // exact taskInfo object completes the future.
                if (task != taskInfo)
                {
                    return;
                }

                // Unregisters before completing, so the listener does not stay attached after the
                // result is delivered.
                kernel.removeListener(this);
                ((SettableFuture<BeautifierTaskInfo>) future).set(task);
            }

        };

        // the listener unregisters itself once the submitted task has finished
        kernel.addListener(listener);
        // Loads this image's edit state into the edit center before submission, so the task works
        // against that state.
        editCenter.setEditState(imageState.getDataEditHolder().getEditState());

        // Submitted only after the listener is registered, so the completion callback has a
        // listener to reach.
        editCenter.submitTask(taskInfo);
        // Returned uncompleted. It resolves only when onBeautified receives this same task object.
        return future;
    }
    
    public static DataEditCenter getCurrentEditData()
    {
    	// Any Throwable from the lookup chain is logged, and the method then returns a new
    	// DataEditCenter. Changes made to that fallback are not attached to any image state.
    	try {
			return getCurrentImageState().getDataEditHolder().getDataEditCenter();
		} catch (Throwable e) {
			Log.error("Cake", e);
		}
    	return new DataEditCenter();
    }

    public static boolean isImageReady()
    {
        // True only when the status manager holds a state for its current image id. Check this
        // before calling getCurrentImageState.
        return statusManager.hasImageState(statusManager.getImageId());
    }

    /**
     * The makeup state the editor last put on the photo as a whole look; pages opened from the
     * editor hand it back to the kernel's listeners when they close.
     */
    public static final class DefaultMakeupStateHolder
    {
        /**
         * Volatile so a value set on one thread is seen by readers on others.
         */
        private static volatile DataEditCenter current;

        private DefaultMakeupStateHolder()
        {
        }

        /**
         * Overwrites any earlier value, and passing null clears it.
         */
        public static void setCurrent(DataEditCenter center)
        {
            current = center;
        }

        /**
         * Null until a look has been applied.
         */
        public static DataEditCenter get()
        {
            return current;
        }
    }

}
