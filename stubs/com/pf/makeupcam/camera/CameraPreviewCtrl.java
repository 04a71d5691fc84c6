/* Stand-in for the maker's live makeup camera library: focus of the live preview's camera. */
package com.pf.makeupcam.camera;

/** The focus controller of the live makeup preview. */
public class CameraPreviewCtrl extends FocusController {
    public CameraPreviewCtrl(PreviewCoordinator coordinator, FocusAreaView focusAreaView) {
        super(coordinator, focusAreaView);
    }

    /** Same as {@link #setFacingBack(boolean)}. */
    public void setBackCamera(boolean back) {
        setFacingBack(back);
    }
}
