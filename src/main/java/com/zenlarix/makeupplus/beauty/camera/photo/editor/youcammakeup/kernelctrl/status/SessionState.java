/*
 * Ties one ImageStateInfo to the image holder shown for it, and lets that image be dumped to a
 * file and loaded back. The constructor reads the builder's values once, derives the dump path,
 * wraps the holder in SessionStateImpl and merges edit-state ids from the previous session.
 * SessionStateImpl tracks where the image lives with SwapState and moves between states through
 * swapToFile, restoreViewEngine, releaseViewEngine and consumeDumpFilePath.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.NativeImage;
import com.google.common.collect.ImmutableSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.TaskCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BitmapLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * State of an editing session whose image can be swapped between memory and a dump file.
 */
public final class SessionState {
    public static SessionStateBuilder newBuilder() {
        return new SessionStateBuilder();
    }

    public static final class SessionStateBuilder {
        private ImageStateProvider imageStateProvider;
        private int count;
        private ImageStateInfo imageStateInfo;
        private ImageHolder viewEngine;
        private SessionState previousState;
        private FineTuneToolBar.FineTuneTabType fineTuneTab = FineTuneToolBar.FineTuneTabType.NONE;

        public SessionStateBuilder setImageStateProvider(ImageStateProvider provider) {
            this.imageStateProvider = provider;
            return this;
        }

        public SessionStateBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        public SessionStateBuilder setImageStateInfo(ImageStateInfo imageStateInfo) {
            this.imageStateInfo = imageStateInfo;
            return this;
        }

        public SessionStateBuilder setViewEngine(ImageHolder viewEngine) {
            this.viewEngine = viewEngine;
            return this;
        }

        public SessionStateBuilder setPreviousState(SessionState previousState) {
            this.previousState = previousState;
            return this;
        }

        public SessionStateBuilder setFineTuneTab(FineTuneToolBar.FineTuneTabType fineTuneTab) {
            this.fineTuneTab = fineTuneTab;
            return this;
        }

        public SessionState build() {
            return new SessionState(this);
        }
    }

    /**
     * Holds the indices of image states that had an edit state, gathered across the chain of
     * previous sessions. It is a HashSet, so an index added twice is kept once.
     */
    private final Collection<Integer> stateIds = new HashSet<>();
    private final int count;
    private final ImageStateInfo imageStateInfo;
    private final SessionStateImpl sessionStateImpl;
    private final FineTuneToolBar.FineTuneTabType fineTuneTab;

    private SessionState(SessionStateBuilder builder) {
        ImageStateProvider imageStateProvider = builder.imageStateProvider;
        count = builder.count;
        imageStateInfo = builder.imageStateInfo;
        ImageHolder viewEngine = builder.viewEngine;
        SessionState previousState = builder.previousState;

        // The path is folder/imageId_count, or folder/imageId_init for a negative count. For
        // example, imageId 42 with count 3 gives .../42_3, and with count -1 gives .../42_init.
        // The provider and image state info are both dereferenced here, so neither can be null.
        String path = imageStateProvider.getDumpFolderPath() + "/" + imageStateInfo.imageId;
        if (count >= 0) path += "_" + count;
        else path += "_init";
        sessionStateImpl = new SessionStateImpl(path, viewEngine);

        fineTuneTab = builder.fineTuneTab;
        mergeState(imageStateInfo, previousState);
    }

    /**
     * Copies every id from the previous session first, then adds this state's currentIndex only
     * when its DataEditCenter reports a non-null edit state. The image state's data edit holder
     * must be non-null at this point.
     */
    private void mergeState(ImageStateInfo imageState, SessionState previousState) {
        if (previousState != null) {
            stateIds.addAll(previousState.stateIds);
        }
        if (hasEditState(imageState.getDataEditHolder().getDataEditCenter())) {
            stateIds.add(imageState.currentIndex);
        }
    }

    private static boolean hasEditState(DataEditCenter dataEditState) {
        return dataEditState.getEditState() != null;
    }

    public Set<Integer> getStateIds() {
        return ImmutableSet.copyOf(stateIds);
    }

    public FineTuneToolBar.FineTuneTabType getFineTuneTab() {
        return fineTuneTab;
    }

    public ImageStateInfo getImageStateInfo() {
        return imageStateInfo;
    }

    public DataEditCenter getDataEditState() {
        // Falls back to a new DataEditCenter when there is no holder, so callers always get a
        // non-null value.
        return imageStateInfo.getDataEditHolder() != null ? imageStateInfo.getDataEditHolder().getDataEditCenter() : new DataEditCenter();
    }

    public void loadImage(TaskCallback<ImageHolder, Void, Void> callback) {
        sessionStateImpl.loadViewEngine(callback);
    }

    /**
     * Returns the holder with one extra retain for the caller, or null when it can't be restored.
     * A non-null result therefore needs a matching release.
     */
    public ImageHolder getImage() {
        return sessionStateImpl.acquireViewEngine();
    }

    /**
     * Calling this performs the swap. It moves the image to the dump file if needed and returns
     * whether the image now lives in the file.
     */
    boolean isDumped() {
        return sessionStateImpl.swapToFile();
    }

    /**
     * After this call swapState is NONE, so later loads report an error and isDumped returns
     * false.
     */
    public String getDumpFilePath() {
        return sessionStateImpl.consumeDumpFilePath();
    }

    @Override
    public String toString() {
        return "count=" + count + ", imageStateInfo={ " + imageStateInfo + " }, sessionStateImpl={ " + sessionStateImpl + " }";
    }

    /**
     * MEMORY means the holder is loaded, FILE means only the dump is available, BOTH marks a
     * just-dumped holder that is still loaded, and NONE means neither is usable.
     */
    private static final class SessionStateImpl {
        private final String dumpFilePath;
        private ImageHolder viewEngine;
        private SwapState swapState;

        SessionStateImpl(String dumpFilePath, ImageHolder viewEngine) {
            this.dumpFilePath = dumpFilePath;
            this.viewEngine = viewEngine;
            // The session keeps its own reference, which releaseViewEngine drops. A null holder
            // throws here.
            viewEngine.retain();
            this.swapState = SwapState.MEMORY;
        }

        /**
         * Passes the session's own reference without an extra retain, unlike acquireViewEngine.
         */
        void loadViewEngine(TaskCallback<ImageHolder, Void, Void> callback) {
            boolean ret = restoreViewEngine();
            if (ret) {
                callback.onSuccess(viewEngine);
            } else {
                callback.onError(null);
            }
        }

        public ImageHolder acquireViewEngine() {
            boolean ret = restoreViewEngine();
            if (ret && viewEngine != null) {
                viewEngine.retain();
                return viewEngine;
            }
            return null;
        }

        /**
         * From MEMORY it dumps to dumpFilePath, marks BOTH, then releases, so the state ends as
         * FILE. BOTH also drops to FILE. It returns false for NONE, or when there is no holder or
         * native image, and leaves the state unchanged in those cases.
         */
        boolean swapToFile() {
            if (swapState == SwapState.FILE) {
                return true;
            }
            if (swapState == SwapState.BOTH) {
                releaseViewEngine();
                return true;
            }
            if (swapState == SwapState.NONE) {
                return false;
            }
            if (viewEngine == null) {
                return false;
            }
            NativeImage nativeSession = viewEngine.getNativeImage();
            if (nativeSession == null) {
                return false;
            }
            nativeSession.dumpToFile(dumpFilePath);
            swapState = SwapState.BOTH;
            releaseViewEngine();
            return true;
        }

        private void releaseViewEngine() {
            if (viewEngine != null) {
                viewEngine.release();
                viewEngine = null;
            }
            if (swapState == SwapState.MEMORY) {
                swapState = SwapState.NONE;
            } else if (swapState == SwapState.BOTH) {
                swapState = SwapState.FILE;
            }
        }

        /**
         * Only FILE triggers a load. A successful load moves to MEMORY, not BOTH, so the next
         * swapToFile writes the dump again. A failed load returns false and stays in FILE, so a
         * later call tries again.
         */
        private boolean restoreViewEngine() {
            if (swapState == SwapState.MEMORY) {
                return true;
            }
            if (swapState == SwapState.BOTH) {
                return true;
            }
            if (swapState == SwapState.NONE) {
                return false;
            }
            viewEngine = BitmapLoader.loadImageFile(dumpFilePath, true);
            if (viewEngine == null) {
                return false;
            }
            swapState = SwapState.MEMORY;
            return true;
        }

        public String consumeDumpFilePath() {
            if (swapState == SwapState.BOTH || swapState == SwapState.MEMORY) {
                releaseViewEngine();
            }
            swapState = SwapState.NONE;
            return dumpFilePath;
        }

        @Override
        public String toString() {
            return "swapState=" + swapState + ", dumpFilePath=" + dumpFilePath;
        }

        private enum SwapState {
            FILE, MEMORY, BOTH, NONE,
        }
    }
}
