/*
 * Opens the face switcher dialog over the current photo once the pan-zoom viewer has finished
 * loading. openSwitcher returns at once, giving null when the activity has no panZoomViewer or it
 * has no image state yet. Showing happens later on the main thread, through a callback on the
 * viewer's load future that PermissionChecker wraps for the activity. The dialog uses the caller's
 * bitmap when it is usable, and otherwise the bitmap of a full-scale ViewEngine image holder for
 * the current image id.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.FaceSwitcherDialog;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

public final class FaceSwitcherUtils {

    public static FaceSwitcherDialog openSwitcher(final Activity activity, final Bitmap bitmap, final FaceSwitcherDialog.FaceSwitcherListener listener) {
        PanZoomViewer panZoomViewer = (PanZoomViewer) activity.findViewById(R.id.panZoomViewer);
        if (panZoomViewer == null || panZoomViewer.getImageState() == null) {
            return null;
        }

        // The returned dialog may never be shown: only onSuccess is overridden here, and
        // openDialog returns early when no image is available.
        final FaceSwitcherDialog dialog = new FaceSwitcherDialog(activity);
        FutureHelper.addCallback(panZoomViewer.getLoadFuture(),
                PermissionChecker.wrap(PermissionChecker.forActivity(activity),
                        new FutureCallbackAdapter<Boolean>(){

                            @Override
                            public void onSuccess(Boolean result) {
                                openDialog(result);
                            }

                            private void openDialog(Boolean aBoolean) {
                                // A recycled bitmap can't be drawn, so it is treated like null and
                                // the current image is fetched at scale 1.0 instead.
                                if (bitmap == null || bitmap.isRecycled()) {
                                    final long iid = StatusManager.getInstance().getImageId();
                                    ImageHolder imgHolder = ViewEngine.getInstance().getImageHolder(iid, 1.0, null);
                                    // With no holder or no bitmap, the error is logged, a null
                                    // image path is dispatched through StatusManager, any holder
                                    // is released, and the dialog stays unshown.
                                    if(imgHolder == null || imgHolder.getBitmap() == null) {
                                        Throwable t = new Throwable("get ViewEngine Buffer null");
                                        Log.logError("FaceSwitcherUtils", "openSwitcher", t);
                                        StatusManager.getInstance().dispatchNullImagePath();
                                        if (imgHolder != null) {
                                            imgHolder.release();
                                        }
                                        return;
                                    }
                                    dialog.setBitmap(imgHolder.getBitmap());
                                    // The holder is released only after its bitmap has been handed
                                    // to the dialog.
                                    imgHolder.release();
                                }
                                else {
                                    dialog.setBitmap(bitmap);
                                }
                                dialog.setListener(listener);
                                dialog.show();
                            }
                        }), CallingThread.MAIN
        );
        return dialog;
    }

}
