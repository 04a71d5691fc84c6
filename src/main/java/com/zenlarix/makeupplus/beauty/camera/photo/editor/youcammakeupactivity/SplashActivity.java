package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.pf.common.utility.Log;

/**
 * The app's entry screen. It initialises the app once per process, starts the sku status query
 * (which downloads the sku data), marks the launch as ready and goes on to the launcher (to the
 * opening tutorial first on a fresh install). Screens
 * that can be opened directly (camera, skin care, deep links) check isAppInitialized/isLaunchReady
 * and fall back when the splash did not run.
 */
public class SplashActivity extends BaseFragmentActivity {

    private static final String TAG = "SplashActivity";
    private static final long SPLASH_DURATION_MS = 1000;

    private static volatile boolean sAppInitialized;
    private static volatile boolean sLaunchReady;

    private final Handler handler = new Handler();
    private final SplashController splashController = new SplashController(this, handler);

    private final Runnable goToLauncher = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            splashController.hideLoading();
            // A fresh install (or the test setting) sees the opening tutorial first, which goes home
            // and marks itself shown; the launcher gets the launch's extras (a restart's message).
            if (!QuickLaunchPreferenceHelper.isTutorialShown() || TestConfigHelper.getInstance().isForceOpeningTutorial()) {
                startActivity(new Intent(SplashActivity.this, OpeningTutorialActivity.class));
            } else {
                startActivity(new Intent(SplashActivity.this, LauncherActivity.class).putExtras(getIntent())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        splashController.init(savedInstanceState);
        splashController.showLoading();
        SkuRequester.querySkuStatus(this);
        sLaunchReady = true;
        handler.postDelayed(goToLauncher, SPLASH_DURATION_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(goToLauncher);
        super.onDestroy();
    }

    public static boolean isAppInitialized(Context context) {
        return sAppInitialized;
    }

    public static boolean isLaunchReady(Context context) {
        return sLaunchReady;
    }

    /**
     * Screens reached without the splash (a restored process, a link or notification opened while
     * the app was closed) still get the app initialised and the launch made ready, as the splash does.
     */
    public static void prepareActivity(Activity activity) {
        initApp();
        markLaunchReady(activity);
    }

    /** Starts the sku status query, as the splash does, unless the launch is ready already. */
    private static synchronized void markLaunchReady(Activity activity) {
        if (!sLaunchReady) {
            SkuRequester.querySkuStatus(activity);
            sLaunchReady = true;
        }
    }

    /** Sku data is downloaded only once the app has been initialised by the splash path. */
    public static boolean shouldDownloadSku() {
        return sAppInitialized;
    }

    private static synchronized void initApp() {
        if (!sAppInitialized) {
            Log.d(TAG, "app initialised");
            sAppInitialized = true;
        }
    }

    /** Initialises the app and shows or hides the splash's progress indicator. */
    public static class SplashController {
        private final Activity activity;
        private final Handler handler;

        public SplashController(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        public void init(Bundle savedInstanceState) {
            initApp();
        }

        public void showLoading() {
            setProgressVisibility(View.VISIBLE);
        }

        public void hideLoading() {
            setProgressVisibility(View.GONE);
        }

        private void setProgressVisibility(final int visibility) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    View progress = activity.findViewById(R.id.splashProgress);
                    if (progress != null) {
                        progress.setVisibility(visibility);
                    }
                }
            });
        }
    }
}
