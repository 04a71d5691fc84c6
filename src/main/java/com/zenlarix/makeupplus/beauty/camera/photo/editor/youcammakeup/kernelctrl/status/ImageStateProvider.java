package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.BiFunction;

/**
 * The edit history of one image: the original state, the state shown now, and the states that
 * undo and redo go back and forth to. Each state keeps its picture, swapped out to a dump file
 * under the session folder when it is not the one shown.
 */
public class ImageStateProvider {
    private final long imageId;
    private final String sessionTag;
    private final List<SessionState> undoStates = new ArrayList<>();
    private final List<SessionState> redoStates = new ArrayList<>();
    private SessionState originalState;
    private SessionState currentState;
    private int count = -1;
    private boolean detectionBlocked;

    /**
     * @param sessionTag suffix of the session folder, such as "_global" for session_global
     */
    public ImageStateProvider(long imageId, String sessionTag) {
        this.imageId = imageId;
        this.sessionTag = sessionTag;
    }

    public long getImageId() {
        return imageId;
    }

    /**
     * The folder the states of this session dump their pictures to; it is made when missing.
     */
    public String getDumpFolderPath() {
        final String path = Globals.getWorkingFolder() + "/" + "session" + sessionTag;
        final File folder = new File(path);
        if (!folder.exists() && !folder.mkdirs()) {
            android.util.Log.w("ImageStateProvider", "cannot make " + path);
        }
        return path;
    }

    /**
     * Records a new state on top of the history. The first one becomes the original state.
     * Redo states are dropped.
     */
    public synchronized void saveState(ImageStateInfo info, ImageHolder holder, FineTuneToolBar.FineTuneTabType fineTuneTab) {
        final SessionState state = SessionState.newBuilder()
                .setImageStateProvider(this)
                .setCount(count)
                .setImageStateInfo(info)
                .setViewEngine(holder)
                .setPreviousState(currentState)
                .setFineTuneTab(fineTuneTab)
                .build();
        count++;
        if (currentState != null) {
            undoStates.add(currentState);
            if (currentState != originalState) {
                currentState.isDumped();
            }
        } else {
            originalState = state;
        }
        for (SessionState redo : redoStates) {
            deleteDump(redo);
        }
        redoStates.clear();
        currentState = state;
    }

    /**
     * Like saveState, but a state the checker finds the same as the current one replaces it
     * instead of adding an undo step.
     *
     * @return false when the state could not be saved
     */
    public synchronized boolean trySaveState(ImageStateInfo info, ImageHolder holder, FineTuneToolBar.FineTuneTabType fineTuneTab,
                                             BiFunction<ImageStateInfo, ImageStateInfo, Boolean> sameStateChecker) {
        if (info == null || holder == null) {
            return false;
        }
        try {
            if (currentState != null && currentState != originalState
                    && Boolean.TRUE.equals(sameStateChecker.apply(currentState.getImageStateInfo(), info))) {
                return switchSession(info, holder, fineTuneTab);
            }
            saveState(info, holder, fineTuneTab);
            return true;
        } catch (Exception e) {
            android.util.Log.e("ImageStateProvider", "trySaveState", e);
            return false;
        }
    }

    /**
     * Replaces the state shown now with the given one, without a new undo step.
     */
    public synchronized boolean switchSession(ImageStateInfo info, ImageHolder holder, FineTuneToolBar.FineTuneTabType fineTuneTab) {
        if (currentState == null || currentState == originalState) {
            saveState(info, holder, fineTuneTab);
            return true;
        }
        final SessionState previous = undoStates.isEmpty() ? null : undoStates.get(undoStates.size() - 1);
        final SessionState state = SessionState.newBuilder()
                .setImageStateProvider(this)
                .setCount(count)
                .setImageStateInfo(info)
                .setViewEngine(holder)
                .setPreviousState(previous)
                .setFineTuneTab(fineTuneTab)
                .build();
        count++;
        deleteDump(currentState);
        currentState = state;
        return true;
    }

    /**
     * The event for the state shown now, or null when nothing is saved.
     */
    public synchronized ImageStateChangedEvent loadImageState() {
        if (currentState == null) {
            return null;
        }
        return new ImageStateChangedEvent(imageId, currentState, originalState, ImageStateChangedEvent.ActionDirection.APPLY);
    }

    public synchronized boolean canUndo() {
        return !undoStates.isEmpty();
    }

    public synchronized boolean canRedo() {
        return !redoStates.isEmpty();
    }

    /**
     * Goes back one step; the state left goes on the redo list. Returns the event for the state
     * shown now, or null when there is nothing to undo.
     */
    public synchronized ImageStateChangedEvent undo() {
        if (undoStates.isEmpty()) {
            return null;
        }
        redoStates.add(currentState);
        currentState = undoStates.remove(undoStates.size() - 1);
        return new ImageStateChangedEvent(imageId, currentState, originalState, ImageStateChangedEvent.ActionDirection.HISTORY_CHANGED);
    }

    /**
     * Goes forward one undone step; the state left goes back on the undo list. Returns the event
     * for the state shown now, or null when there is nothing to redo.
     */
    public synchronized ImageStateChangedEvent redo() {
        if (redoStates.isEmpty()) {
            return null;
        }
        undoStates.add(currentState);
        currentState = redoStates.remove(redoStates.size() - 1);
        return new ImageStateChangedEvent(imageId, currentState, originalState, ImageStateChangedEvent.ActionDirection.HISTORY_CHANGED);
    }

    /**
     * Info of the state shown now, or null when nothing is saved.
     */
    public synchronized ImageStateInfo getCurrentState() {
        return currentState != null ? currentState.getImageStateInfo() : null;
    }

    public ImageStateInfo getImageStateInfo() {
        return getCurrentState();
    }

    public synchronized SessionState getSessionState() {
        return currentState;
    }

    public synchronized SessionState getOriginalState() {
        return originalState;
    }

    /**
     * The original state is saved.
     */
    public synchronized boolean isInitialized() {
        return originalState != null;
    }

    public synchronized boolean isValid() {
        return currentState != null;
    }

    public synchronized boolean isDetectionBlocked() {
        return detectionBlocked;
    }

    public synchronized void setDetectionBlocked(boolean blocked) {
        detectionBlocked = blocked;
    }

    /**
     * The picture of the state shown now is at hand (in memory or in its dump file).
     */
    public synchronized boolean isBufferReady() {
        if (currentState == null) {
            return false;
        }
        final ImageHolder holder = currentState.getImage();
        if (holder == null) {
            return false;
        }
        holder.release();
        return true;
    }

    /**
     * Frees every state's picture and dump file.
     */
    public synchronized void release() {
        for (SessionState state : undoStates) {
            deleteDump(state);
        }
        for (SessionState state : redoStates) {
            deleteDump(state);
        }
        if (currentState != null && !undoStates.contains(currentState)) {
            deleteDump(currentState);
        }
        if (originalState != null && originalState != currentState && !undoStates.contains(originalState)) {
            deleteDump(originalState);
        }
        undoStates.clear();
        redoStates.clear();
        currentState = null;
        originalState = null;
        count = -1;
    }

    private static void deleteDump(SessionState state) {
        final File file = new File(state.getDumpFilePath());
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
