package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;

/**
 * The consultation UI of a meeting of type 2, which the camera runs in RTC mode. The call itself
 * goes as in VideoConsultationUIControl.
 */
public class RtcVideoConsultationUIControl extends VideoConsultationUIControl {
    RtcVideoConsultationUIControl(BaseFragmentActivity activity, CameraCtrl ctrl) {
        super(activity, ctrl);
    }
}
