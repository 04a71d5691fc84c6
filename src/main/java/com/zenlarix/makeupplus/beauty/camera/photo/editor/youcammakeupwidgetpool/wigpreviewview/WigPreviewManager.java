package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview;

/**
 * Keeps the wig preview of the editor: where the user has moved and how far scaled the wig, and
 * the overlay view that shows and changes it. The state outlives the view, so a panel can read it
 * after the view is gone.
 */
public final class WigPreviewManager {

    private static final WigPreviewManager INSTANCE = new WigPreviewManager();

    private WigView wigView;
    private PreviewState previewState = PreviewState.DEFAULT;
    private boolean visible;

    private WigPreviewManager() {
    }

    public static WigPreviewManager getInstance() {
        return INSTANCE;
    }

    /**
     * The overlay to show the preview on; null lets go of the current one.
     */
    public synchronized void setWigView(WigView view) {
        wigView = view;
        if (view != null) {
            view.setPreviewState(previewState);
            view.setPreviewVisible(visible);
        }
    }

    public synchronized PreviewState getPreviewState() {
        return previewState;
    }

    synchronized void onPreviewChanged(PreviewState state) {
        previewState = state;
    }

    /**
     * Back to the wig's own place and size, hidden, with no loading shown.
     */
    public synchronized void reset() {
        previewState = PreviewState.DEFAULT;
        if (wigView != null) {
            wigView.setPreviewState(previewState);
            wigView.setLoading(false);
        }
    }

    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
        if (wigView != null) {
            wigView.setPreviewVisible(visible);
        }
    }

    /**
     * Shows the wig at its own place and size while it is being applied.
     */
    public synchronized void showDefault() {
        previewState = PreviewState.DEFAULT;
        setVisible(true);
        if (wigView != null) {
            wigView.setPreviewState(previewState);
            wigView.setLoading(true);
        }
    }

    public synchronized void hideLoading() {
        if (wigView != null) {
            wigView.setLoading(false);
        }
    }

    /**
     * Redraws the overlay.
     */
    public synchronized void refresh() {
        if (wigView != null) {
            wigView.postInvalidate();
        }
    }

    /**
     * How the user has placed the wig: a move in view pixels and a scale, 1 being the wig's own
     * size.
     */
    public static final class PreviewState {
        static final PreviewState DEFAULT = new PreviewState(0f, 0f, 1f);

        public final float translateX;
        public final float translateY;
        public final float scale;

        PreviewState(float translateX, float translateY, float scale) {
            this.translateX = translateX;
            this.translateY = translateY;
            this.scale = scale;
        }
    }
}
