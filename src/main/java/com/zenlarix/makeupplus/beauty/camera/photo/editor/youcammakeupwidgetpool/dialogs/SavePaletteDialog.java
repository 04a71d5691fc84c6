/*
 * Shows the save-palette layout as a non-cancelable dialog with a fast fade animation. One second
 * after onCreate it dismisses itself, but only if the permission check on its activity passes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.TimeUnit;

import widget.dialogs.BaseDialog;

public class SavePaletteDialog extends BaseDialog
{
    public SavePaletteDialog(final Activity activity)
    {
        super(activity, R.layout.save_palette_dialog);

        final Window window = this.getWindow();

        // getWindow may return null, so the animation is applied only when a window exists.
        if (window != null)
        {
            window.setWindowAnimations(R.style.WindowFadeInOutAnimationFast);
        }

        // Back presses and outside taps cannot close it; the delayed check in onCreate dismisses
        // it from within.
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The check runs once, one second after onCreate. If the permission check does not pass
        // then, nothing here reschedules it and the dialog stays open.
        Globals.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (PermissionChecker.check(SavePaletteDialog.this.getActivity()).pass())
                {
                    SavePaletteDialog.this.dismiss();
                }
            }
        }, TimeUnit.SECONDS.toMillis(1L));
    }
}
