/*
 * Handles an intent that carries an exclusive-mode id. After the splash layout is set, it either
 * enters that mode behind a loading indicator or closes at once. onCreate checks the extras and
 * the quick-launch setting. enterExclusiveMode then subscribes to ExclusiveModeUnit.enter and
 * finishes on success, or shows an error dialog that sends the user home. The splash controller
 * and its handler are shared by both steps, and init runs before showLoading.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.utility.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import w.dialogs.AlertDialog;

public class DataProcessingActivity extends BaseFragmentActivity {

    private final Handler handler = new Handler();
    private final SplashActivity.SplashController splashController = new SplashActivity.SplashController(this, handler);

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.splash);
        // With no intent or no extras there is no id to read, so the activity closes before the
        // splash controller is initialised.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        splashController.init(instanceState);
        // Exclusive mode is entered only when the id is non-empty and quick launch is off; a null
        // or empty id, or quick launch enabled, simply finishes.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("EXCLUSIVE_MODE_ID")) &&
                !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            enterExclusiveMode();
        } else {
            finish();
        }
    }

    private void enterExclusiveMode() {
        splashController.showLoading();
        addDisposable(ExclusiveModeUnit.enter(this, getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    splashController.hideLoading();
                }
            }).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    finish();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e) throws Exception {
                    Log.error("DataProcessingActivity", "enterExclusiveMode failed", e);
                    ConsultationLogger.logDebugWithError("DataProcessingActivity", "enterExclusiveMode failed", e);
                    // The message resource is derived from the error by SkuDownloader, with the
                    // unsupported-deeplink text passed as the default; pressing OK opens the home
                    // screen before closing this activity.
                    new AlertDialog.AlertDialogBuilder(DataProcessingActivity.this).noTitle()
                        .setMessage(SkuDownloader.getErrorStringRes(e, R.string.Message_Dialog_unsupported_deeplink))
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IntentHelper.startHome(DataProcessingActivity.this);
                                finish();
                            }
                        }).show();
                }
            }));
    }
}
