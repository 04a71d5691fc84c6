package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

/**
 * Tells the panels that the edit state of an image moved: the session state now shown, the
 * original one of the image, and what caused the move.
 */
public class ImageStateChangedEvent {

    public enum ActionDirection {
        /**
         * An edit was applied on the same face.
         */
        APPLY,
        /**
         * An edit was applied right after the face was switched.
         */
        APPLY_AFTER_FACE_CHANGED,
        /**
         * The selected face was switched.
         */
        FACE_CHANGED,
        /**
         * Undo or redo put another state of the history on the photo.
         */
        HISTORY_CHANGED
    }

    private final long imageId;
    private final SessionState sessionState;
    private final SessionState originalState;
    private final ActionDirection direction;

    public ImageStateChangedEvent(long imageId, SessionState sessionState, SessionState originalState, ActionDirection direction) {
        this.imageId = imageId;
        this.sessionState = sessionState;
        this.originalState = originalState;
        this.direction = direction;
    }

    public long getImageId() {
        return imageId;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public SessionState getOriginalState() {
        return originalState;
    }

    public ActionDirection getDirection() {
        return direction;
    }

    /**
     * A face switch or an undo/redo changes the whole image, not only one panel's edit.
     */
    public boolean isGlobalChange() {
        return direction != ActionDirection.APPLY;
    }

    /**
     * The picture the panels draw on is another one than before (the face moved, or undo/redo put
     * another state on the photo).
     */
    public boolean isImageChanged() {
        return direction != ActionDirection.APPLY;
    }

    /**
     * The shown state is not the image's original one, or undo/redo put another state on the photo.
     */
    public boolean hasStateChanged() {
        return sessionState != null && (sessionState != originalState || direction == ActionDirection.HISTORY_CHANGED);
    }
}
