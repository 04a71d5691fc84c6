/*
 * Shows the acne camera tutorial dialog. On creation it binds the Get Start button, whose only
 * action is to dismiss the dialog. It then starts two image animations through
 * AcneCameraCtrl.startAnimation, read from the popup/left and popup/right subfolders of the acne
 * animation download folder.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.AcneCameraCtrl;
import w.dialogs.BaseDialog;

public class AcneCamTutorialDialog extends BaseDialog {

    /**
     * Both paths are built once, when the class loads, from the folder that DownloadFolderHelper
     * reports at that moment.
     */
    private static final String leftPopupPath = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/left";
    private static final String rightPopupPath = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/right";

    private View getStartButton;
    private ImageView leftAnimationView;
    private ImageView rightAnimationView;

    public AcneCamTutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_acne_cam_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound before the animations start because startAnimation needs the two
        // ImageViews. Both animations get the same false flag and 250 value.
        bindViews();
        AcneCameraCtrl.startAnimation(leftAnimationView, leftPopupPath, false, 250);
        AcneCameraCtrl.startAnimation(rightAnimationView, rightPopupPath, false, 250);
    }

    private void bindViews() {
        getStartButton = findViewById(R.id.acneGetStartBtn);
        getStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        leftAnimationView = findViewById(R.id.leftAnimation);
        rightAnimationView = findViewById(R.id.rightAnimation);
    }
}
