/* Stand-in for the maker's live-stream library: the audience page of a live show. No stream can
 * be reached here, so it shows nothing and only keeps its UI state. */
package ycl.livecore.pages.live.fragment;

import android.support.v4.app.Fragment;

public class AudienceFragment extends Fragment {

    private UIMode uiMode = UIMode.LIVE_FULL_SCREEN;
    private UIMode previousUIMode = UIMode.LIVE_FULL_SCREEN;
    private boolean inCameraMode;
    private boolean controlsVisible = true;
    private boolean panelAnimating;

    public void setUIMode(UIMode mode) {
        if (mode == null || mode == uiMode) {
            return;
        }
        previousUIMode = uiMode;
        uiMode = mode;
    }

    public UIMode getPreviousUIMode() {
        return previousUIMode;
    }

    public boolean isFloatingWindow() {
        return uiMode == UIMode.LIVE_FLOATING_WINDOW;
    }

    public void setInCameraMode(boolean inCameraMode) {
        this.inCameraMode = inCameraMode;
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
    }

    public void onPanelAnimationStart() {
        panelAnimating = true;
    }

    public void onPanelAnimationEnd() {
        panelAnimating = false;
    }

    /**
     * There is no stream view to lay out.
     */
    public void refreshLayout() {
    }

    public enum UIMode {
        LIVE_FULL_SCREEN,
        LIVE_FLOATING_WINDOW
    }
}
