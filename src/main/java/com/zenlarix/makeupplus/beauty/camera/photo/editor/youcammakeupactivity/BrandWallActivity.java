/*
 * An activity on a web-shop base class that routes deep links and redirect URLs and hosts a
 * draggable camera panel that can switch into picture-in-picture. Lifecycle calls are also
 * forwarded to a shared support helper. Each new intent goes through onNewIntent, which picks an
 * IntentUnit from the intent's extras and data; the unit acts once right away and once more on the
 * next onResume, after which it is dropped. handleDeepLink accepts four schemes, sends app-scheme
 * links to a separate deep-link activity, and dispatches the rest by host. The camera panel is
 * built by initPanel or lazily by getPanelControl, and initViews binds its views.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.BaseWebShopActivity;
import com.cyberlink.beautycircle.service.notification.OnGoingLiveNotificationService;
import com.cyberlink.beautycircle.view.LauncherCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ConfigProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.pip.CameraPanelUIControl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.pip.PipPanelListener;
import com.perfectcorp.utility.UriParser;
import com.pf.common.AppContext;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class BrandWallActivity extends BaseWebShopActivity implements ConfigProvider, CameraPanelUIControl.CameraPanelTransition.TransitionListener, PipPanelListener {

    /**
     * Receives this activity's create, start, pause, stop and destroy calls, is returned as the
     * ActivityHost from getConfig, and provides the back-press guard and the default UI session.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * When set, closeOverlay closes it instead of dismissing the support overlay, then clears it
     * so the next call falls back to the overlay.
     */
    private BusySession busySession;
    /**
     * Set by onNewIntent and cleared by the next onResume, so a unit's resume action runs at most
     * once per new intent.
     */
    private IntentUnit intentUnit;
    private CameraPanelUIControl cameraPanel;
    private LauncherCameraView cameraView;
    /**
     * Looked up inside the camera view; onPipModeChanged checks it for null before toggling it.
     */
    private View notificationView;

    /**
     * Given to the camera panel. Returning true from onDown lets a touch handler that returns the
     * detector's result keep receiving the rest of the gesture, so single taps can be confirmed;
     * both callbacks consume the event and do nothing else.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.get(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return true;
        }
    });

    @Override
    public ActivityHost getConfig() {
        return support;
    }

    /**
     * Returns false only when the scheme is none of the four accepted ones; every accepted link
     * returns true, even when no host branch below matches.
     */
    @Override
    public boolean handleDeepLink(final Uri uri) {
        Log.debug("BrandWallActivity", " handleDeepLink:" + uri);
        String scheme = uri.getScheme();

        if (!StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme) &&
                !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme) &&
                !StringUtils.isEqual("ycsbc", scheme) &&
                !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme)
                ) {
            return false;
        }

        UriParser.ParsedUri parsedUri = UriParser.parse(uri);
        if (StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme)) {
            final Intent intent = new Intent().setClass(this, DeepLinkActivity.class).setData(uri);
            // For example, a link whose host is the action host and whose path is the try-SKU path
            // gets BACK_TARGET_FINISH set to true, but the same host with an empty path does not.
            if (!TextUtils.isEmpty(parsedUri.host) && (parsedUri.host.equals(getString(R.string.host_makeupcam))
                    || parsedUri.host.equals(getString(R.string.host_trymakeupcamlooks))
                    || (   parsedUri.host.equals(getString(R.string.action))
                        && !TextUtils.isEmpty(parsedUri.path)
                        && (    parsedUri.path.equals(getString(R.string.a_trymakeupcamlooks))
                             || parsedUri.path.equals(getString(R.string.a_trysku)))))) {
                intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
            }
            startActivity(intent);
            return true;
        }

        // The action, makeupcam, trymakeupcamlooks and layout hosts are accepted here but do
        // nothing; any other host is matched against the cases below, and an unmatched host is
        // silently ignored.
        if (!parsedUri.host.equals(getString(R.string.action))
                && !parsedUri.host.equals(getString(R.string.host_makeupcam))
                && !parsedUri.host.equals(getString(R.string.host_trymakeupcamlooks))
                && !parsedUri.host.equals(Globals.getInstance().getString(R.string.bc_host_layout))) {
            if (parsedUri.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
                handleBackPress();
            } else if (parsedUri.host.equals(Globals.getInstance().getString(R.string.bc_host_post))) {
                openPostWithSessionIdCheck(parsedUri.id, "");
            } else if (parsedUri.host.equals(getString(R.string.host_redirect))) {
                // Redirect links with the bc or ybc scheme go to the library's deep-link activity,
                // while links with the "ycsbc" scheme go to the local one.
                final Intent intent = new Intent().setClass(this,
                        (StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme)
                                || StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme))
                                ? com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class : DeepLinkActivity.class).setData(uri);
                startActivity(intent);
            } else if (parsedUri.host.equals(getString(R.string.bc_host_live))) {
                String sourceType = uri.getQueryParameter("SourceType");
                // A missing or empty SourceType query parameter becomes "DeepLink".
                sourceType = TextUtils.isEmpty(sourceType) ? "DeepLink" : sourceType;
                Intents.openLive(this, parsedUri.id, sourceType);
            } else if (parsedUri.host.equals(getString(R.string.bc_host_profile))) {
                final Intent intent = new Intent().setClass(this, com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class).setData(uri);
                startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public void closeOverlay(String tag) {
        if (busySession != null) {
            busySession.close();
            busySession = null;
        } else {
            support.dismissOverlay();
        }
    }

    @Override
    public void onPipModeChanged(boolean enable) {
        // Entering picture-in-picture makes the dragged panel view the camera's touch reference.
        // Leaving it switches back to the full-screen camera area, enqueues work for the
        // ongoing-live notification service under job id 1002, and restarts live updates and
        // layout.
        if (enable) {
            View cameraView = getPanelControl().getDraggablePanel().getDraggedView();
            this.cameraView.setTouchReferenceView(cameraView);
            getPipController().onEnterPip();
        } else {
            View cameraView = findViewById(R.id.item_focus_area_full_screen_camera);
            this.cameraView.setTouchReferenceView(cameraView);

            JobIntentService.enqueueWork(getApplicationContext(),
                    OnGoingLiveNotificationService.class, 1002,
                    OnGoingLiveNotificationService.createIntent(AppContext.get(), 0));
            startLiveUpdates();
            updateLiveLayout();
        }
        if (null != notificationView) {
            notificationView.setVisibility(enable ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The support helper gets onCreate before the base class; onPause, onStop and onDestroy
        // use the same order, while onStart calls support after super.
        support.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected  void handleIntent(Intent intent) {
        // A null intent is ignored; absent extras reach handleRedirect as null, which then does
        // nothing.
        if (intent != null) {
            handleRedirect(intent.getStringExtra("RedirectUrl"), intent.getStringExtra("SourceType"));
        }
    }

    /**
     * An empty or null URL is a no-op. When offline, only the network error is shown. When online,
     * the default session is cast to UiSession and enabled before the URL is opened.
     */
    private void handleRedirect(String redirectUrl, String sourceType) {
        if (!TextUtils.isEmpty(redirectUrl)) {
            if (ConnectionUtils.isConnected()) {
                UiSession session = (UiSession)support.createDefaultSession();
                session.setEnabled(true);
                openRedirectUrl(redirectUrl, sourceType);
            } else {
                showNetworkError(true);
            }
        }
    }

    @Override
    protected void onPause() {
        support.onPause();
        super.onPause();
        // The camera is paused after the base class has finished its own pause handling.
        getPanelControl().pauseCamera();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After state is restored, a panel transition is run again with its pause-after flag
        // turned off.
        getPanelControl().beginTransition().setPauseAfter(false).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the resume step of the unit made by the last onNewIntent, then drops it so later
        // resumes skip it.
        if (intentUnit != null) {
            intentUnit.actionOnResume();
            intentUnit = null;
        }
    }

    @Override
    protected void onDestroy() {
        support.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        // The support guard is asked with a 400 millisecond window; when it passes, support
        // handles the press, otherwise the base class does.
        return  support.getBackPressGuard().check(400L, TimeUnit.MILLISECONDS, null) ? support.handleBackPress() : super.handleBackPress();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Must come before IntentUnit.create, because each unit's constructor reads
        // activity.getIntent(); without it a unit would see the previous intent.
        setIntent(intent);
        Intents.handleNewIntent(intent);
        intentUnit = IntentUnit.create(this, intent);
        intentUnit.actionOnNewIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.onStart();
    }

    @Override
    protected void onStop() {
        support.onStop();
        super.onStop();
    }

    @Override
    public boolean isCameraPanelLink(Uri uri) {
        return CameraPanelUIControl.isMakeupCamLookUri(uri);
    }

    /**
     * Replaces any existing panel and registers this activity for its transition callbacks.
     */
    private CameraPanelUIControl createPanelControl() {
        cameraPanel = new CameraPanelUIControl(this, gestureDetector);
        cameraPanel.setTransitionListener(this);
        return cameraPanel;
    }

    @Override
    protected void initViews() {
        super.initViews();
        View draggableAreaRoot = findViewById(R.id.product_info_container);
        View dragBar = findViewById(R.id.item_focus_area_full_screen_camera);
        cameraView = (LauncherCameraView) findViewById(R.id.pip_camera_reference_view);
        // getPanelControl creates the panel here if initPanel has not run yet.
        cameraView.bindViews(dragBar, getPanelControl().getDraggablePanel(), draggableAreaRoot);
        notificationView = cameraView.findViewById(R.id.ycs_live_notification);
    }

    @Override
    protected void initPanel() {
        super.initPanel();
        // Always builds a fresh panel, replacing one made earlier through getPanelControl.
        createPanelControl();
    }

    public CameraPanelUIControl getPanelControl() {
        return null != cameraPanel ? cameraPanel : createPanelControl();
    }

    /**
     * A per-intent strategy with two steps: one run from onNewIntent and one from the following
     * onResume.
     */
    private static abstract class IntentUnit {

        // Chooses how a new intent is handled from its extras and data.
        static IntentUnit create(BrandWallActivity activity, Intent intent) {
            // A TabPage extra always selects the default unit. Without one, RedirectUrl wins over
            // data: an intent with both a redirect URL and a data URI gets the redirect unit.
            if (intent.getSerializableExtra("TabPage") == null) {
                if (intent.getStringExtra("RedirectUrl") != null) {
                    return new RedirectIntentUnit(activity);
                } else if (intent.getData() != null) {
                    return new DeepLinkIntentUnit(activity);
                }
            }
            return new DefaultIntentUnit(activity);
        }

        /**
         * Held weakly so a unit waiting for onResume does not keep the activity alive; get() may
         * then return null.
         */
        protected final WeakReference<BrandWallActivity> activityRef;

        IntentUnit(BrandWallActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public abstract void actionOnNewIntent();

        public abstract void actionOnResume();
    }

    /**
     * Handles the link as soon as the intent arrives and only logs on resume.
     */
    private static class DeepLinkIntentUnit extends IntentUnit {
        private final Uri dataUri;

        DeepLinkIntentUnit(BrandWallActivity activity) {
            super(activity);
            dataUri = activity.getIntent().getData();
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleDeepLink(dataUri);
            }
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnResume");
        }
    }

    /**
     * Opens the redirect only on resume, only when the permission check passes, and with a null
     * source type.
     */
    private static class RedirectIntentUnit extends IntentUnit {
        private final String redirectUrl;

        RedirectIntentUnit(BrandWallActivity activity) {
            super(activity);
            redirectUrl = activity.getIntent().getStringExtra("RedirectUrl");
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnResume");
            BrandWallActivity activity = activityRef.get();
            if (PermissionChecker.forActivity(activity).pass()) {
                activity.handleRedirect(redirectUrl, null);
            }
        }
    }

    /**
     * Used for tab-page intents and intents with neither a redirect URL nor data; both steps only
     * log.
     */
    private static class DefaultIntentUnit extends IntentUnit {

        DefaultIntentUnit(BrandWallActivity activity) {
            super(activity);
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnNewIntent");
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnResume");
        }
    }
}
