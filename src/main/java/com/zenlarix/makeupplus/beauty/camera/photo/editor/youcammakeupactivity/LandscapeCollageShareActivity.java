/*
 * Opens the page named in the intent through CameraRedirectPageUnit, locking the screen to
 * landscape first when the current brand config asks for it. If the intent says it came from the
 * live camera, the live look is saved before the page opens. When that page is dismissed,
 * beautifier listeners receive the default makeup state and this activity finishes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.makeupcam.camera.CameraExecutors;

public class LandscapeCollageShareActivity extends BaseFragmentActivity implements LandscapeCapableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ConsultationModeUnit.getCurrentBrandConfig().isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Clears the paused page in Globals before another page is opened.
        Globals.getInstance().setPausedPage(null);

        CameraRedirectPageUnit.Page page = CameraRedirectPageUnit.Page.fromIntent(getIntent());
        // Shared by both opening paths, so the listeners are notified and the activity is finished
        // whichever route is taken.
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BeautifierManager.getInstance().notifyListeners(EditorFacade.DefaultMakeupStateHolder.get());
                finish();
            }
        };

        if (CameraCtrl.isFromLiveCamera(getIntent())) {
            CameraRedirectPageUnit.saveLiveLookAndOpen(page, this, CameraExecutors.DEFAULT, false, onDismissListener);
        } else {
            CameraRedirectPageUnit.startPage(page, this, onDismissListener);
        }
    }

}
