/*
 * Shows the sign-up screen. Each button either starts the sign-in activity with three integer
 * arguments or opens the other-options dialog, and a popup-download analytics event is sent first.
 * The locale check in onCreate decides which social panels are shown. The hardware back key and
 * the on-screen back button both go through handleBack, which sends a cancel event and finishes
 * the activity when the base class does not consume the press. When the sign-in flow returns the
 * expected request and result codes, the pending registration action runs and the screen closes,
 * while onPause and onResume set and clear the paused page name in Globals.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.RegisterShowEvent;
import com.cyberlink.beautycircle.controller.clflurry.RegisterClickEvent;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKPopupDownloadEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BCRegistrationUtils;
import com.pf.common.utility.LocaleHelper;

public class BCRegisterActivity extends BaseFragmentActivity {

    /**
     * Each sign-in listener follows the same order: send the analytics event, call
     * BcLib.prepareSignIn, then start the sign-in activity. The listeners differ only in the event
     * operation and the three integer arguments; email passes 0, 0, 0 and Facebook passes 2, 1, 0.
     */
    private View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SIGN_UP).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 0, 0, 0);
            new RegisterClickEvent("email");
        }
    };

    private View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 2, 2, 0);
            new RegisterClickEvent("weibo");
        }
    };

    /**
     * Shared by the three "more" buttons. It opens a dialog instead of starting sign-in, so
     * prepareSignIn is not called here.
     */
    private View.OnClickListener othersListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.OTHERS).send();
            DialogUtils.showOtherLoginOptions(BCRegisterActivity.this);
        }
    };

    private View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 2, 5, 0);
            new RegisterClickEvent("wechat");
        }
    };

    private View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 2, 1, 0);
            new RegisterClickEvent("facebook");
        }
    };

    /**
     * Follows the same steps as the social listeners, but passes 1 as the first argument and sends
     * the LOG_IN operation, for users who already have an account.
     */
    private View.OnClickListener logInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.LOG_IN).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 1, 0, 0);
            new RegisterClickEvent("log_in_here");
        }
    };

    /**
     * Routed through handleBack so that the on-screen button and the hardware back key both send
     * the CANCEL event.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBack();
            new RegisterClickEvent("back");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the paused page here pairs with onPause setting it, so Globals holds this
        // page's name only while the screen is paused.
        Globals.getInstance().setPausedPage(null);
        // Sent on every resume, not only after creation, so coming back from the sign-in activity
        // sends SHOW again.
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SHOW).send();
        new RegisterShowEvent(false);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("bcRegisterActivity");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bc_register);
        findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        findViewById(R.id.bc_weibo_more).setOnClickListener(othersListener);
        findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        findViewById(R.id.bc_wechat_more).setOnClickListener(othersListener);
        findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        findViewById(R.id.bc_fb_more).setOnClickListener(othersListener);
        findViewById(R.id.bc_have_an_account).setOnClickListener(logInListener);

        // Of the three social panels, China keeps only wechat visible and other locales keep only
        // Facebook. The weibo panel is hidden in both branches.
        if (LocaleHelper.isChinaLocale()) {
            // Hide FB panel if in China
            findViewById(R.id.bc_fb_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
        }
        else {
            // Hide in non-China
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_wechat_login_panel).setVisibility(View.GONE);
        }

        findViewById(R.id.bcRegisterBackBtn).setOnClickListener(backListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the first back key-down and tracking it lets onKeyUp act on a completed press.
        // Repeats from a held key fall through to the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts only when no fragment is on the back stack, so fragment pops are left to the base
        // class. Canceled or untracked presses are ignored.
        if(keyCode == KeyEvent.KEYCODE_BACK &&
           getSupportFragmentManager().getBackStackEntryCount() == 0 &&
           event.isTracking() && !event.isCanceled()) {
            handleBack();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result pair runs the pending registration action and closes the
        // screen; any other result leaves the user here.
        if (requestCode == 48144 &&
            resultCode == 48256) {
            BCRegistrationUtils.runPendingAction();
            finish();
        }
    }

    /**
     * Starts LauncherActivity from the application context without finishing this activity, and
     * always returns true.
     */
    public boolean goToLauncher() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        return true;
    }

    @Override
    @Deprecated
    public boolean handleBack() {
        // The cancel event is sent before the base class gets a chance to consume the back press.
        // If the base class does not consume it, the activity finishes, and true is returned in
        // both cases.
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CANCEL).send();
        if (!super.handleBack()) {
            finish();
        }
        return true;
    }
}
