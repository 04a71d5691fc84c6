package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.view.View;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;

/**
 * The panel that asks a guest, after a call, to sign up so the call, its products and saved looks
 * stay with an account. Tapping it opens the sign-up; the activity gets the result (request
 * 48144) and binds the guest call to the new account.
 */
public class RegisterPanelController {
    private final View panel;

    public RegisterPanelController(final Activity activity, View panel) {
        this.panel = panel;
        panel.setOnClickListener(v -> {
            BcLib.prepareSignIn();
            Intents.startSignInActivity(activity, 0, 0, 0);
        });
    }

    public void setVisible(boolean visible) {
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
