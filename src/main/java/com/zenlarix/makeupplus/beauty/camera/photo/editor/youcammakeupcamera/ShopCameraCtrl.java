package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;

/**
 * Camera opened from the shop for the product the intent names: the product's panel is shown
 * alone, so the menu row and the category strip are hidden.
 */
public class ShopCameraCtrl extends CameraCtrl {

    public ShopCameraCtrl(FragmentActivity activity, ActivityHost baseSupport,
                          BaseFragmentActivity.FragmentActivityNavigator accountHoldSupport, View rootView,
                          GPUImageCameraView cameraGLSurfaceView, Listener cameraCtrlListener) {
        super(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener);
    }

    @Override
    protected void initViews() {
        super.initViews();
        ViewUtils.select(rootView, visibilityState, visibilityTarget).hide();
    }
}
