/*
 * Drives a draggable panel whose top slot holds a MakeupCamFragment camera preview and whose
 * bottom slot holds a BottomPanelFragment, and switches that preview between full screen and
 * picture-in-picture. Callers get a CameraPanelTransition from beginTransition(), set its options
 * and call execute(). That sets the panel up on first use, then resumes or pauses the camera, and
 * 500 ms later applies the requested mode and feeds a deep-link URI into the activity's intent.
 * The PIP margin lives in a static RectF that every instance shares; parsePipMargin fills it, and
 * setupPanel and refreshPanel push it to the panel.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.pip;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.controller.fragment.BottomPanelFragment;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.lang.ref.WeakReference;

/**
 * Manage UI control for camera PIP panel
 */
public class CameraPanelUIControl {
    /**
     * Shared by all instances. Left and top are parsed but only right and bottom reach the panel,
     * and once parsePipMargin has run, bottom already includes the t42dp default.
     */
    private final static RectF pipMargin = new RectF(0, 0, 0, 0);

    /**
     * Last URI applied by applyGuidIntent or applySkuIntent. It starts as Uri.EMPTY, which
     * execute() treats as nothing to re-apply.
     */
    private Uri lastIntentUri = Uri.EMPTY;
    /**
     * Told of each mode switch before the fragment changes its UI mode.
     */
    private CameraPanelTransition.TransitionListener transitionListener;

    /**
     * Weak, so this controller does not keep a finished activity alive; every use must cope with
     * get() returning null.
     */
    private final WeakReference<BaseActivity> activityRef;
    private final GestureDetector gestureDetector;
    /**
     * Looked up once in the constructor. It is null if the activity was gone or has no such view,
     * and in that case showPanel throws.
     */
    private DraggableLivePanel draggablePanel;
    /**
     * Created by showPanel, so it stays null until the first transition executes.
     */
    private MakeupCamFragment pipFragment;
    /**
     * Set after the first showPanel, so later transitions reuse the same fragments.
     */
    private boolean panelInitialized;
    /**
     * Incremented once per execute() and decremented only by the delayed step of a show
     * transition.
     */
    private volatile int cameraLockCount;

    public CameraPanelUIControl(BaseActivity activity, GestureDetector gestureDetector) {
        this.activityRef = new WeakReference<>(activity);
        this.gestureDetector = gestureDetector;
        this.draggablePanel = (DraggableLivePanel) findViewByIdSafe(R.id.draggable_panel_container);
        // Parsing the fixed "0,0,0,0" resets the shared margin to left, top and right 0 and bottom
        // equal to the t42dp dimension, overriding whatever an earlier instance parsed.
        parsePipMargin("0,0,0,0");
        refreshPanel();
    }

    private void acquireLock() {
        ++cameraLockCount;
    }

    private void releaseLock() {
        --cameraLockCount;
    }

    /**
     * Returns true only on the first call. It adds the fragments and runs
     * executePendingTransactions so they are attached before it returns; execute() uses the result
     * to defer its camera step by 100 ms.
     */
    boolean showPanel() {
        if (panelInitialized) {
            return false;
        } else {
            initFragment(new Bundle());
            setupPanel(draggablePanel, R.layout.bc_draggable_camera_panel, pipFragment, new BottomPanelFragment());
            activityRef.get().getSupportFragmentManager().executePendingTransactions();
            panelInitialized = true;
            return true;
        }
    }

    private View findViewByIdSafe(int id) {
        BaseActivity activity = activityRef.get();
        return activity == null ? null : activity.findViewById(id);
    }

    private void initFragment(Bundle arguments) {
        pipFragment = new MakeupCamFragment();
        pipFragment.setArguments(arguments);
    }

    private void setupPanel(DraggableLivePanel panel, int layoutRes, Fragment topFragment, Fragment bottomFragment) {
        // A null panel is a hard failure, while a collected activity just skips setup.
        if (null == panel) {
            throw new RuntimeException("CANNOT find DraggableLivePanel!");
        }

        BaseActivity activity = activityRef.get();
        if (activity == null) /*if activity is recycled*/ {
            return;
        }

        panel.setLayoutId(layoutRes);
        panel.setFragmentManager(activity.getSupportFragmentManager());
        panel.setTopFragment(topFragment);
        // The top view height is set to the full display height.
        panel.setTopViewHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
        panel.setBottomFragment(bottomFragment);
        panel.setGestureDetector(gestureDetector);

        // A live view left from an earlier setup is removed before initializeView builds the panel
        // again.
        View oldLiveView = panel.findViewById(R.id.draggable_live_view);
        if (oldLiveView != null) {
            panel.removeView(oldLiveView);
        }

        panel.initializeView();
        panel.setTopFragmentResize(true);
        panel.setEnableScalingAnimation(false);
        // Add PIP margin
        panel.setTopFragmentMarginBottom((int) pipMargin.bottom);
        panel.setTopFragmentMarginRight((int) pipMargin.right);
    }

    /**
     * isPip is inverted when passed to the fragment, whose first argument means full screen. PIP
     * sends false with the panel's current Y scale ratio, and full screen sends true with ratio
     * 1.0. In PIP, a panel closed at either side is minimized.
     */
    private void switchPipMode(boolean isPip, boolean isAnimating) {
        if (null != transitionListener) {
            transitionListener.onPipModeChanged(isPip);
        }

        if (isPip) {
            float scaleRatio = getDraggablePanel().getYScaleRatio();
            Log.d("CameraPanelUIControl", " enter Pip, scaleRatio:" + scaleRatio);
            pipFragment.setPipMode(false, scaleRatio, isAnimating);
            if (getDraggablePanel().isClosedAtLeft() || getDraggablePanel().isClosedAtRight()) {
                getDraggablePanel().minimize();
            }
        } else {
            Log.d("CameraPanelUIControl", " enter full screen");
            pipFragment.setPipMode(true, 1.0f, isAnimating);
        }
    }

    public DraggableLivePanel getDraggablePanel() {
        return draggablePanel;
    }

    public void pauseCamera() {
        Log.d("CameraPanelUIControl", " onPauseCamera");
        BaseActivity activity = activityRef.get();
        // Runs only when the fragment exists, is added and permissions pass. It calls the
        // fragment's onPause directly, hides the fragment with a synchronous commit that tolerates
        // saved state, and sets the dragged view GONE; resumeCamera reverses these same three
        // steps.
        if (this.pipFragment != null && this.pipFragment.isAdded() && PermissionChecker.from(activity).pass()) // null if MakeupCam is not initialized.
        {
            this.pipFragment.onPause();
            activity.getSupportFragmentManager().beginTransaction().hide(this.pipFragment).commitNowAllowingStateLoss();
            this.getDraggablePanel().getDraggedView().setVisibility(View.GONE);
        }
    }

    public void resumeCamera() {
        Log.d("CameraPanelUIControl", " onResumeCamera");
        BaseActivity activity = activityRef.get();
        if (this.pipFragment != null && this.pipFragment.isAdded() && PermissionChecker.from(activity).pass()) {
            this.pipFragment.resumeCameraPreview();
            activity.getSupportFragmentManager().beginTransaction().show(this.pipFragment).commitNowAllowingStateLoss();
            this.getDraggablePanel().getDraggedView().setVisibility(View.VISIBLE);
        }
    }

    public CameraPanelTransition beginTransition() {
        return new CameraPanelTransition(this);
    }

    /**
     * Builder for one transition. By default it shows no camera, changes no mode, does not pause
     * afterwards, passes no animation flag and carries no target URI.
     */
    public static class CameraPanelTransition {
        /* State */
        public enum PipMode {
            NO_CHANGE, FULL_SCREEN, PIP
        }

        /**
         * When true, the camera is paused again after the delayed show step has applied the mode
         * and the URI.
         */
        private boolean pauseAfter;
        private boolean showCamera;
        /**
         * Passed through as the isAnimating argument of switchPipMode.
         */
        private boolean pendingFlag;
        private Uri targetUri;
        private PipMode pipMode;

        /* Util */
        private final CameraPanelUIControl uiControl;

        /**
         * Transition Listener
         */
        public interface TransitionListener {
            void onPipModeChanged(boolean isPipMode);
        }

        /**
         * Begin a transition
         *
         * @param uiControl The UI Controller which executes the transition
         */
        private CameraPanelTransition(CameraPanelUIControl uiControl) {
            this.uiControl = uiControl;
            reset();
        }

        private void reset() {
            this.showCamera = false;
            this.pipMode = PipMode.NO_CHANGE;
        }

        public CameraPanelTransition setPauseAfter(boolean pauseAfter) {
            this.pauseAfter = pauseAfter;
            return this;
        }

        public CameraPanelTransition setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        public CameraPanelTransition setPipMode(PipMode pipMode) {
            this.pipMode = pipMode;
            return this;
        }

        public CameraPanelTransition setTargetUri(Uri targetUri) {
            this.targetUri = targetUri;
            return this;
        }

        public CameraPanelTransition setPendingFlag(boolean pendingFlag) {
            this.pendingFlag = pendingFlag;
            return this;
        }

        /**
         * Execute the transition
         */
        public void execute() {
            // The runnable reads the builder's fields when it runs, not when it is created, so on
            // the delayed path setter calls made right after execute() still take effect.
            boolean hasDelay = uiControl.showPanel();
            Runnable showHideCamera = new Runnable() {
                @Override
                public void run() {
                    if (showCamera) {
                        Log.d("CameraPanelUIControl", " showCamera");
                        uiControl.resumeCamera();
                        // Captured before the 500 ms delay. With no target URI, a PIP transition
                        // re-applies lastIntentUri, which switches the camera layout again.
                        final boolean wasPip = pipMode == PipMode.PIP;
                        // Mode, URI and the optional pause run 500 ms after the camera resumes.
                        // Panel alpha is forced to 1 only when the mode actually changes.
                        Globals.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uiControl.releaseLock();
                                switch (pipMode) {
                                    case PIP:
                                        uiControl.switchPipMode(true, pendingFlag);
                                        uiControl.getDraggablePanel().setAlpha(1);
                                        break;
                                    case FULL_SCREEN:
                                        uiControl.switchPipMode(false, pendingFlag);
                                        uiControl.getDraggablePanel().setAlpha(1);
                                        break;
                                    case NO_CHANGE: // do nothing
                                    default:
                                        break;
                                }

                                // Apply the target URI, or re-apply the last one when leaving PIP mode
                                if (targetUri != null) {
                                    uiControl.handleMakeupCamIntent(targetUri);
                                } else if (wasPip && uiControl.lastIntentUri != null && uiControl.lastIntentUri != Uri.EMPTY) {
                                    uiControl.handleMakeupCamIntent(uiControl.lastIntentUri);
                                }

                                if (CameraPanelTransition.this.pauseAfter) {
                                    uiControl.pauseCamera();
                                }
                            }
                        }, 500);
                    } else {
                        Log.d("CameraPanelUIControl", " hideCamera");
                        uiControl.pauseCamera();
                    }
                }
            };
            // First-time setup gets a 100 ms delay. Otherwise the show or hide step runs inline,
            // before the lock is taken.
            if (hasDelay) {
                Globals.postDelayed(showHideCamera, 100);
            } else {
                showHideCamera.run();
            }
            uiControl.acquireLock();
        }
    }

    /**
     * A collected activity drops the URI. For example, a URI whose last segment is "Look" goes to
     * applyGuidIntent, while one such as ".../Lipstick?SkuGuid=g1" goes to applySkuIntent with
     * type "Lipstick".
     */
    private void handleMakeupCamIntent(Uri uri) {
        Log.d("CameraPanelUIControl", " handleMakeupCamIntent: " + uri);

        BaseActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        String type = uri.getLastPathSegment();
        if (isMakeupCamLookUri(uri)) {
            applyGuidIntent(activity.getIntent(), uri);
        } else {
            applySkuIntent(activity.getIntent(), uri, type);
        }
    }

    /**
     * True if any of four case-insensitive tests matches: last path segment "Look", query
     * parameter Type "Look", last segment equal to the a_trymakeupcamlooks string, or host equal
     * to host_trymakeupcamlooks. A URI with no path segments fails the segment tests instead of
     * throwing.
     */
    public static boolean isMakeupCamLookUri(Uri uri) {
        return "Look".equalsIgnoreCase(uri.getLastPathSegment()) ||
                "Look".equalsIgnoreCase(uri.getQueryParameter("Type")) ||
                Globals.getInstance().getResources().getString(R.string.a_trymakeupcamlooks).equalsIgnoreCase(uri.getLastPathSegment()) ||
                Globals.getInstance().getResources().getString(R.string.host_trymakeupcamlooks).equalsIgnoreCase(uri.getHost());
    }

    /**
     * Removes SKU extras from the activity's current intent in place, but only when SkuGuid is
     * present. It then copies the remaining extras into a new intent carrying the look Guid,
     * records the URI and has the fragment switch layout. This needs pipFragment, which showPanel
     * sets before execute() gets here.
     */
    private void applyGuidIntent(Intent intent, Uri uri) {
        String lookGuid = uri.getQueryParameter("Guid");
        String sourceType = uri.getQueryParameter("SourceType");
        String sourceId = uri.getQueryParameter("SourceId");

        if (intent.hasExtra("SkuGuid")) {
            intent.removeExtra("SkuGuid");
            intent.removeExtra("SkuItemGuid");
            intent.removeExtra("SkuSubitemGuid");
            intent.removeExtra("PatternGuid");
            intent.removeExtra("PaletteGuid");
            intent.removeExtra("SourceType");
            intent.removeExtra("SourceId");
        }

        Intent newIntent = new Intent().putExtras(intent);
        newIntent.putExtra("Guid", lookGuid);
        IntentHelper.putExtra(newIntent, "SourceType", sourceType);
        IntentHelper.putExtra(newIntent, "SourceId", sourceId);
        lastIntentUri = uri;
        activityRef.get().setIntent(newIntent);
        pipFragment.switchCameraLayout();
    }

    /**
     * Product counterpart of applyGuidIntent. An empty type returns early without touching the
     * intent or lastIntentUri. Otherwise look extras are removed when Guid is present, and the SKU
     * type, GUIDs and source fields go into a fresh intent.
     */
    private void applySkuIntent(Intent intent, Uri uri, String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        String skuGuid = uri.getQueryParameter("SkuGuid");
        String skuItemGuid = uri.getQueryParameter("SkuItemGuid");
        String skuSubitemGuid = uri.getQueryParameter("SkuSubitemGuid");
        String patternGuid = uri.getQueryParameter("PatternGuid");
        String paletteGuid = uri.getQueryParameter("PaletteGuid");
        String sourceType = uri.getQueryParameter("SourceType");
        String sourceId = uri.getQueryParameter("SourceId");

        if (intent.hasExtra("Guid")) {
            intent.removeExtra("Guid");
            intent.removeExtra("SourceType");
            intent.removeExtra("SourceId");
        }

        Intent newIntent = new Intent().putExtras(intent);
        newIntent.putExtra("SkuType", type)
                .putExtra("SkuGuid", skuGuid)
                .putExtra("SkuItemGuid", skuItemGuid);
        IntentHelper.putExtra(newIntent, "SkuSubitemGuid", skuSubitemGuid);
        IntentHelper.putExtra(newIntent, "PatternGuid", patternGuid);
        IntentHelper.putExtra(newIntent, "PaletteGuid", paletteGuid);
        IntentHelper.putExtra(newIntent, "SourceType", sourceType);
        IntentHelper.putExtra(newIntent, "SourceId", sourceId);
        lastIntentUri = uri;
        activityRef.get().setIntent(newIntent);
        pipFragment.switchCameraLayout();
    }

    public void setTransitionListener(CameraPanelTransition.TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
    }

    /**
     * Expects exactly four comma-separated integers; "0,0,16,8" gives right 16 and bottom 8 plus
     * the t42dp default. "1,2,3" returns false and leaves the margin unchanged. A non-number such
     * as "a,0,0,0" also returns false, after resetting the margin to zero with only the default
     * bottom.
     */
    public boolean parsePipMargin(String marginStr) {
        if (TextUtils.isEmpty(marginStr)) {
            return false;
        }

        String[] margin = marginStr.split(",");

        if (margin.length != 4) {
            return false;
        }

        // Default bottom margin, added to the parsed bottom value
        final int defaultMarginBottomPx = (int) Globals.getInstance().getResources().getDimension(R.dimen.t42dp);

        try {
            pipMargin.left = Integer.parseInt(margin[0]);
            pipMargin.top = Integer.parseInt(margin[1]);
            pipMargin.right = Integer.parseInt(margin[2]);
            pipMargin.bottom = Integer.parseInt(margin[3]) + defaultMarginBottomPx;
            Log.d("CameraPanelUIControl", "PIP Margin - left: " + pipMargin.left + " ,top: " + pipMargin.top +
                    " ,right: " + pipMargin.right + " ,bottom: " + pipMargin.bottom + " ,default Margin Bottom: " + defaultMarginBottomPx);
            return true;
        } catch (NumberFormatException e) {
            Log.d("CameraPanelUIControl", "fail to update PIP Margin: Invalid margin value");
            pipMargin.left = 0;
            pipMargin.top = 0;
            pipMargin.right = 0;
            pipMargin.bottom = defaultMarginBottomPx;
            return false;
        }
    }

    /**
     * Pushes the current margin to an initialized panel and minimizes it again when it is
     * minimized or maximized, returning true only in that case. A missing or uninitialized panel
     * returns false.
     */
    public boolean refreshPanel() {
        DraggableLivePanel panel = getDraggablePanel();
        if (panel != null && panel.isViewInitialized()) {
            panel.setTopFragmentMarginRight((int) pipMargin.right);
            panel.setTopFragmentMarginBottom((int) pipMargin.bottom);

            if (panel.isMinimized() || (!panel.isMinimized() && panel.isMaximized())) {
                panel.minimize();
                return true;
            }
        }

        return false;
    }

    /**
     * Falls back to the t42dp dimension while the shared bottom is still 0.
     */
    public static int getPipMarginBottom() {
        return (int) (pipMargin.bottom == 0
                ? Globals.getInstance().getResources().getDimension(R.dimen.t42dp)
                : pipMargin.bottom);
    }
}
