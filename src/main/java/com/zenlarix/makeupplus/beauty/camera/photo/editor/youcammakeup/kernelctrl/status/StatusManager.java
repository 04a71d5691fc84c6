/*
 * Holds the editor's shared status: the current image id, path and index, the face index, makeup
 * and beauty modes, the detected faces, panel selections, and one undo state provider per image
 * id. Instances come from a static Guava loading cache keyed by currentKey. The global key yields
 * the shared singleton and any other key gets its own instance, while setKey and resetKey change
 * which one getInstance returns. Notifying setters and dispatch methods post a Runnable to a
 * main-looper Handler, so observers run on the main thread, never inline in the caller. The face
 * methods check that the image id is known, then either reuse cached face data or detect faces,
 * and write the chosen face into the current image state and the Stylist.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.youcammakeup.jniproxy.FaceDetectionResult;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.LoadingListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ItemInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.image.ImageTable;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntOptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.debug.NotAnError;
import com.pf.common.util.ObjectUtils;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.functions.BiFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class StatusManager {
    /**
     * A random id made once when the class loads. Every instance shares it, and it differs on each
     * process start.
     */
    public static final UUID INSTANCE_ID = UUID.randomUUID();
    // One instance per key; the global key maps to the shared singleton.
    private static final LoadingCache<Object, StatusManager> cache = CacheBuilder.newBuilder().build(new CacheLoader<Object, StatusManager>() {
        @Override
        public StatusManager load(Object key) throws Exception {
            // GLOBAL_KEY is a plain Object, so only that exact object maps to the singleton. Each
            // other key gets a new instance the first time it is asked for. The cache has no size
            // or time bound, so that instance stays cached for the rest of the process.
            return key == StatusManager.GLOBAL_KEY ? StatusManager.InstanceHolder.instance : new StatusManager();
        }
    });
    /**
     * A bare Object whose equals is identity, so no key built elsewhere can be equal to it. It is
     * declared after the cache, but the loader only reads it when a lookup happens, after static
     * initialization has finished.
     */
    private static final Object GLOBAL_KEY = new Object();
    /**
     * Volatile, so a key stored by setKey on one thread is seen by getInstance on any other. The
     * static block at the end of the class sets it to GLOBAL_KEY, after GLOBAL_KEY has been
     * initialized.
     */
    private static volatile Object currentKey;
    private String sessionPath;
    @Deprecated
    private DataEditCenter dataEditor;
    private String imagePath;
    /**
     * The face index within the current image. setImageIndex resets it to 0 whenever the image
     * index changes, and setFaceIndex stores any value without a range check.
     */
    private int index;
    @Deprecated
    private List<FilmRecord> legacyMakeups;
    private FilmRecord currentMakeup;
    /**
     * Starts at -1 and only changes through setImageId, which notifies image change observers only
     * when the value differs.
     */
    private long imageId;
    /**
     * Held by reference, not copied, so later changes to the caller's list show through
     * getImageIds.
     */
    private List<Long> imageIds;
    private String sessionId;
    @Deprecated
    private boolean autoSave;
    /**
     * Final; the deprecated path setters replace its contents in place.
     */
    private final List<String> pathList;
    private boolean locked;
    private boolean pending;
    /**
     * The only one of the three flags whose setter notifies observers (flag observers, through
     * setProcessing).
     */
    private boolean processing;
    private MakeupMode makeupMode;
    private BeautyMode beautyMode;
    private ItemSubType itemSubType;
    /**
     * Bound to the main looper, so every posted dispatch runs on the main thread, whichever thread
     * built this instance or called the setter.
     */
    private final Handler mainHandler;
    /**
     * Each observer list is guarded by this instance's monitor. Add and remove lock it, and
     * dispatch runnables lock it to copy the list before calling out.
     */
    private final List<StatusManager.MakeupObserver> makeupObservers;
    private final List<StatusManager.ImageChangeObserver> imageChangeObservers;
    private final List<StatusManager.PassiveObserver> passiveObservers;
    private final List<StatusManager.ClearObserver> clearObservers;
    private final List<StatusManager.AnyObserver> anyObservers;
    private final List<StatusManager.FaceDetectObserver> faceObservers;
    private final List<StatusManager.KeyObserver> keyObservers;
    private final List<StatusManager.BufferObserver> bufferObservers;
    private final List<StatusManager.FlagObserver> flagObservers;
    private final List<StatusManager.ItemObserver> itemObservers;
    private final List<StatusManager.IndexObserver> indexObservers;
    private final List<StatusManager.StateChangeObserver> stateObservers;
    private final List<StatusManager.ZoomObserver> zoomObservers;
    private final List<StatusManager.NullPathObserver> nullPathObservers;
    private final List<StatusManager.ResetObserver> resetObservers;
    private final List<StatusManager.MakeupModeObserver> modeObservers;
    private final List<StatusManager.ToggleObserver> toggleObservers;
    private final List<StatusManager.ParamObserver> paramObservers;
    private final List<StatusManager.SessionObserver> sessionObservers;
    private final List<StatusManager.MotionObserver> motionObservers;
    private final List<StatusManager.WigWarpObserver> wigObservers;
    private final List<StatusManager.ReadyObserver> readyObservers;
    /**
     * Starts at -1. A change notifies index observers and resets the face index to 0.
     */
    private long imageIndex;
    /**
     * Not final because clearImageStates swaps in a new map instead of emptying the old one.
     */
    private Map<Long, ImageStateProvider> imageStates;
    /**
     * A separate session of type FINE_TUNE. applyCurrentImageToView reads undo state from it, not
     * from imageStates, while the edit view activity is fine-tuning.
     */
    private final SessionManagerLocal localSession;
    /**
     * A plain flag. setReady does not notify, and dispatchReady must be called on its own to tell
     * ready observers.
     */
    private boolean ready;
    /**
     * Replaced as a whole by setDetectedFaces. getDetectedFaces hands out a new list each time, so
     * callers never hold this one.
     */
    private final List<FaceData> detectedFaces;
    private long legacyImageId;
    // Where the editor's current input came from, and which page is in front.
    private boolean intentFromCamera;
    private boolean fromLiveCamera;
    private boolean intentFromLibrary;
    private boolean intentFromShare;
    private String pageName;
    private boolean launcherActive;
    // The items the live camera applies, the product chosen in a panel, and the page that opened
    // the current web page.
    private final List<Object> applyItems;
    private String selectedProductGuid;
    // The pattern and palette chosen in the panel now open.
    private String selectedPatternGuid;
    private String selectedPaletteGuid;
    private String caller;
    /**
     * Wraps isSameState as an RxJava BiFunction. saveImageStateAsync passes it to
     * ImageStateProvider.trySaveState.
     */
    public static final BiFunction<ImageStateInfo, ImageStateInfo, Boolean> sameStateChecker = new BiFunction<ImageStateInfo, ImageStateInfo, Boolean>() {
        @Override
        public Boolean apply(ImageStateInfo lhs, ImageStateInfo rhs) throws Exception {
            return StatusManager.isSameState(lhs, rhs);
        }
    };

    @Deprecated
    public void setLegacyMakeups(List<FilmRecord> legacyMakeups) {
        this.legacyMakeups = legacyMakeups;
    }

    @Deprecated
    public List<FilmRecord> getLegacyMakeups() {
        return this.legacyMakeups;
    }

    @Deprecated
    public long getLegacyImageId() {
        return this.legacyImageId;
    }

    @Deprecated
    public void setLegacyImageId(long imageId) {
        this.legacyImageId = imageId;
    }

    @Deprecated
    public String getSessionPath() {
        return this.sessionPath;
    }

    @Deprecated
    public void setSessionPath(String sessionPath) {
        this.sessionPath = sessionPath;
    }

    @Deprecated
    public DataEditCenter getDataEditor() {
        return this.dataEditor;
    }

    @Deprecated
    public void setDataEditor(DataEditCenter dataEditor) {
        this.dataEditor = dataEditor;
    }

    /**
     * The singleton list is never kept: setPathList copies its single element into the own list. A
     * null path is stored as one null entry.
     */
    @Deprecated
    public void setSinglePath(String path) {
        this.setPathList(Collections.singletonList(path));
    }

    @Deprecated
    public String getFirstPath() {
        // Returns an empty string when no path is set. After setSinglePath(null), the list holds
        // one null entry, so this returns null.
        return !this.pathList.isEmpty()?this.pathList.get(0):"";
    }

    @Deprecated
    private void setPathList(List<String> pathList) {
        // Cleared first, so a null argument leaves the list empty rather than keeping the old
        // paths.
        this.pathList.clear();
        if(pathList != null) {
            this.pathList.addAll(pathList);
        }

    }

    @Deprecated
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The source flags, the page name and the launcher flag only store the value. No observer is
     * told of these changes.
     */
    public void setIntentFromCamera(boolean fromCamera) {
        this.intentFromCamera = fromCamera;
    }

    public void setFromLiveCamera(boolean fromLiveCamera) {
        this.fromLiveCamera = fromLiveCamera;
    }

    public void setIntentFromLibrary(boolean fromLibrary) {
        this.intentFromLibrary = fromLibrary;
    }

    public void setIntentFromShare(boolean fromShare) {
        this.intentFromShare = fromShare;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setLauncherActive(boolean active) {
        this.launcherActive = active;
    }

    public void setApplyItems(Collection<?> items) {
        // The previous items are dropped before the new ones are copied in, so calls replace,
        // never append.
        this.applyItems.clear();
        // A null collection leaves no applied items.
        if (items != null) {
            this.applyItems.addAll(items);
        }
    }

    /**
     * The product, pattern, palette and caller setters store plain values that reset() sets back
     * to null.
     */
    public void setSelectedProductGuid(String productGuid) {
        this.selectedProductGuid = productGuid;
    }

    public void setPatternGuid(String patternGuid) {
        this.selectedPatternGuid = patternGuid;
    }

    public void setPaletteGuid(String paletteGuid) {
        this.selectedPaletteGuid = paletteGuid;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    /**
     * The edit center of the current image's state, or null while the image has no state.
     */
    public DataEditCenter getMakeupState() {
        // getCurrentImageState creates a provider for the current id when none exists, so this
        // call can add an entry to imageStates even when it returns null.
        final ImageStateInfo info = getCurrentImageState().getCurrentState();
        return info != null && info.getDataEditHolder() != null ? info.getDataEditHolder().getDataEditCenter() : null;
    }

    /**
     * Returns the status to where a new session starts: no image states, no faces, no modes, no
     * applied items, no selection. The image id, the page name and the observers stay; callers set
     * the id and page right after. Reset observers are told on the main thread.
     */
    public void reset() {
        // The image index, image path, face index, image id list, path list and the flags also
        // keep their values across a reset.
        clearImageStates();
        clearLocalSession();
        // Faces from the previous image must not survive, because getDetectedFaces would hand them
        // out for the new one.
        this.detectedFaces.clear();
        this.currentMakeup = null;
        this.makeupMode = MakeupMode.UNDEFINED;
        this.beautyMode = BeautyMode.UNDEFINED;
        this.itemSubType = ItemSubType.NONE;
        this.applyItems.clear();
        this.selectedProductGuid = null;
        this.selectedPatternGuid = null;
        this.selectedPaletteGuid = null;
        this.caller = null;
        // Posted last, so when reset observers run on the main thread, every field above is
        // already cleared.
        dispatchReset();
    }

    public static StatusManager getInstance() {
        // Creates the instance for the current key on its first request. The global key returns
        // the holder's singleton, and any other key returns its own cached instance.
        return (StatusManager)cache.getUnchecked(currentKey);
    }

    public static void setKey(Object key) {
        // The key is stored before EditorFacade.refreshStatus is called, so anything that calls
        // getInstance from then on gets the instance for the new key.
        currentKey = ObjectUtils.checkNotNull(key, "key can't be null");
        EditorFacade.refreshStatus();
    }

    public static void resetKey() {
        // Switches back to the shared singleton. Instances made for other keys stay in the cache
        // with their state intact and come back if their key is set again.
        currentKey = GLOBAL_KEY;
        EditorFacade.refreshStatus();
    }

    /**
     * Private, so instances come only from the cache loader and InstanceHolder. Ids and the image
     * index start at -1, and the modes start at the same values reset() restores.
     */
    private StatusManager() {
        this.autoSave = true;
        this.pathList = new ArrayList();
        this.legacyImageId = -1L;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.makeupObservers = new ArrayList();
        this.imageChangeObservers = new ArrayList();
        this.passiveObservers = new ArrayList();
        this.clearObservers = new ArrayList();
        this.anyObservers = new ArrayList();
        this.faceObservers = new ArrayList();
        this.keyObservers = new ArrayList();
        this.bufferObservers = new ArrayList();
        this.flagObservers = new ArrayList();
        this.itemObservers = new ArrayList();
        this.indexObservers = new ArrayList();
        this.stateObservers = new ArrayList();
        this.zoomObservers = new ArrayList();
        this.nullPathObservers = new ArrayList();
        this.resetObservers = new ArrayList();
        this.modeObservers = new ArrayList();
        this.toggleObservers = new ArrayList();
        this.paramObservers = new ArrayList();
        this.sessionObservers = new ArrayList();
        this.motionObservers = new ArrayList();
        this.wigObservers = new ArrayList();
        this.readyObservers = new ArrayList();
        this.imageId = -1L;
        this.imageIndex = -1L;
        this.makeupMode = MakeupMode.UNDEFINED;
        this.beautyMode = BeautyMode.UNDEFINED;
        this.itemSubType = ItemSubType.NONE;
        // A ConcurrentHashMap, so provider lookups from the background save path and from the main
        // thread do not need this instance's lock.
        this.imageStates = new ConcurrentHashMap();
        // Made once per instance and never replaced; reset and clearLocalSession only clear it.
        this.localSession = new SessionManagerLocal(SessionManagerLocal.LocalSessionType.FINE_TUNE);
        this.detectedFaces = new ArrayList();
        this.applyItems = new ArrayList();
    }

    /**
     * The contains check keeps each observer in the list at most once; registering the same object
     * twice still gives one callback per dispatch. The lock is the same monitor that dispatch
     * runnables take when copying the list.
     */
    public void addMakeupObserver(StatusManager.MakeupObserver observer) {
        synchronized(this) {
            if(!this.makeupObservers.contains(observer)) {
                this.makeupObservers.add(observer);
            }

        }
    }

    /**
     * Removing an observer that was never added does nothing.
     */
    public void removeMakeupObserver(StatusManager.MakeupObserver observer) {
        synchronized(this) {
            if(this.makeupObservers.contains(observer)) {
                this.makeupObservers.remove(observer);
            }

        }
    }

    public void addImageChangeObserver(StatusManager.ImageChangeObserver observer) {
        synchronized(this) {
            if(!this.imageChangeObservers.contains(observer)) {
                this.imageChangeObservers.add(observer);
            }

        }
    }

    public void removeImageChangeObserver(StatusManager.ImageChangeObserver observer) {
        synchronized(this) {
            if(this.imageChangeObservers.contains(observer)) {
                this.imageChangeObservers.remove(observer);
            }

        }
    }

    public void addPassiveObserver(StatusManager.PassiveObserver observer) {
        synchronized(this) {
            if(!this.passiveObservers.contains(observer)) {
                this.passiveObservers.add(observer);
            }

        }
    }

    public void removePassiveObserver(StatusManager.PassiveObserver observer) {
        synchronized(this) {
            if(this.passiveObservers.contains(observer)) {
                this.passiveObservers.remove(observer);
            }

        }
    }

    public void addClearObserver(StatusManager.ClearObserver observer) {
        synchronized(this) {
            if(!this.clearObservers.contains(observer)) {
                this.clearObservers.add(observer);
            }

        }
    }

    public void removeClearObserver(StatusManager.ClearObserver observer) {
        synchronized(this) {
            if(this.clearObservers.contains(observer)) {
                this.clearObservers.remove(observer);
            }

        }
    }

    /**
     * Uses the same duplicate check and lock as the other add methods.
     */
    public void addAnyObserver(StatusManager.AnyObserver observer) {
        synchronized(this) {
            if(!this.anyObservers.contains(observer)) {
                this.anyObservers.add(observer);
            }

        }
    }

    public void addFaceObserver(StatusManager.FaceDetectObserver observer) {
        synchronized(this) {
            if(!this.faceObservers.contains(observer)) {
                this.faceObservers.add(observer);
            }

        }
    }

    public void removeFaceObserver(StatusManager.FaceDetectObserver observer) {
        synchronized(this) {
            if(this.faceObservers.contains(observer)) {
                this.faceObservers.remove(observer);
            }

        }
    }

    public void addBufferObserver(StatusManager.BufferObserver observer) {
        synchronized(this) {
            if(!this.bufferObservers.contains(observer)) {
                this.bufferObservers.add(observer);
            }

        }
    }

    public void removeBufferObserver(StatusManager.BufferObserver observer) {
        synchronized(this) {
            if(this.bufferObservers.contains(observer)) {
                this.bufferObservers.remove(observer);
            }

        }
    }

    public void addFlagObserver(StatusManager.FlagObserver observer) {
        synchronized(this) {
            if(!this.flagObservers.contains(observer)) {
                this.flagObservers.add(observer);
            }

        }
    }

    public void removeFlagObserver(StatusManager.FlagObserver observer) {
        synchronized(this) {
            if(this.flagObservers.contains(observer)) {
                this.flagObservers.remove(observer);
            }

        }
    }

    public void addStateObserver(StatusManager.StateChangeObserver observer) {
        synchronized(this) {
            if(!this.stateObservers.contains(observer)) {
                this.stateObservers.add(observer);
            }

        }
    }

    public void removeStateObserver(StatusManager.StateChangeObserver observer) {
        synchronized(this) {
            if(this.stateObservers.contains(observer)) {
                this.stateObservers.remove(observer);
            }

        }
    }

    public void addIndexObserver(StatusManager.IndexObserver observer) {
        synchronized(this) {
            if(!this.indexObservers.contains(observer)) {
                this.indexObservers.add(observer);
            }

        }
    }

    public void removeIndexObserver(StatusManager.IndexObserver observer) {
        synchronized(this) {
            if(this.indexObservers.contains(observer)) {
                this.indexObservers.remove(observer);
            }

        }
    }

    public void addZoomObserver(StatusManager.ZoomObserver observer) {
        synchronized(this) {
            if(!this.zoomObservers.contains(observer)) {
                this.zoomObservers.add(observer);
            }

        }
    }

    public void removeZoomObserver(StatusManager.ZoomObserver observer) {
        synchronized(this) {
            if(this.zoomObservers.contains(observer)) {
                this.zoomObservers.remove(observer);
            }

        }
    }

    public void addNullPathObserver(StatusManager.NullPathObserver observer) {
        synchronized(this) {
            if(!this.nullPathObservers.contains(observer)) {
                this.nullPathObservers.add(observer);
            }

        }
    }

    public void removeNullPathObserver(StatusManager.NullPathObserver observer) {
        synchronized(this) {
            if(this.nullPathObservers.contains(observer)) {
                this.nullPathObservers.remove(observer);
            }

        }
    }

    public void addResetObserver(StatusManager.ResetObserver observer) {
        synchronized(this) {
            if(!this.resetObservers.contains(observer)) {
                this.resetObservers.add(observer);
            }

        }
    }

    public void removeResetObserver(StatusManager.ResetObserver observer) {
        synchronized(this) {
            if(this.resetObservers.contains(observer)) {
                this.resetObservers.remove(observer);
            }

        }
    }

    public void addSessionObserver(StatusManager.SessionObserver observer) {
        synchronized(this) {
            if(!this.sessionObservers.contains(observer)) {
                this.sessionObservers.add(observer);
            }

        }
    }

    public void removeSessionObserver(StatusManager.SessionObserver observer) {
        synchronized(this) {
            if(this.sessionObservers.contains(observer)) {
                this.sessionObservers.remove(observer);
            }

        }
    }

    public void addReadyObserver(StatusManager.ReadyObserver observer) {
        synchronized(this) {
            if(!this.readyObservers.contains(observer)) {
                this.readyObservers.add(observer);
            }

        }
    }

    public void removeReadyObserver(StatusManager.ReadyObserver observer) {
        synchronized(this) {
            if(this.readyObservers.contains(observer)) {
                this.readyObservers.remove(observer);
            }

        }
    }

    public void addMotionObserver(StatusManager.MotionObserver observer) {
        synchronized(this) {
            if(!this.motionObservers.contains(observer)) {
                this.motionObservers.add(observer);
            }

        }
    }

    public void removeMotionObserver(StatusManager.MotionObserver observer) {
        synchronized(this) {
            if(this.motionObservers.contains(observer)) {
                this.motionObservers.remove(observer);
            }

        }
    }

    public void addWigObserver(StatusManager.WigWarpObserver observer) {
        synchronized(this) {
            if(!this.wigObservers.contains(observer)) {
                this.wigObservers.add(observer);
            }

        }
    }

    public void removeWigObserver(StatusManager.WigWarpObserver observer) {
        synchronized(this) {
            if(this.wigObservers.contains(observer)) {
                this.wigObservers.remove(observer);
            }

        }
    }

    public FilmRecord getCurrentMakeup() {
        return this.currentMakeup;
    }

    /**
     * The field is set at once, but observers get the value at run time, not a captured one.
     * Example: setting record A and then B from a background thread before the main thread runs
     * posts two runnables, and both deliver B.
     */
    public void setCurrentMakeup(FilmRecord currentMakeup) {
        this.currentMakeup = currentMakeup;
        this.mainHandler.post(new Runnable() {
            public void run() {
                synchronized(StatusManager.this) {
                    // Unlike the other dispatches, this one iterates the live list and holds the
                    // instance lock while each observer runs.
                    Iterator iterator = StatusManager.this.makeupObservers.iterator();

                    while(iterator.hasNext()) {
                        StatusManager.MakeupObserver observer = (StatusManager.MakeupObserver)iterator.next();
                        observer.onMakeupChanged(StatusManager.this.currentMakeup);
                    }

                }
            }
        });
    }

    public long getImageId() {
        return this.imageId;
    }

    public void setImageId(long imageId, final UUID uuid) {
        if(this.imageId != imageId) {
            // An id of -1 is still accepted. The debug log carries a Throwable so the entry
            // records the call stack of whoever cleared the id.
            if(imageId == -1L) {
                Log.debug("StatusManager", "#setImageID", new Throwable("#setImageID -1"));
            }

            this.imageId = imageId;
            final long id = this.imageId;
            // Observers get the image path stored at this moment, not one passed with the id. To
            // have observers see a new path alongside the new id, call setImagePath before
            // setImageId.
            final Object imagePath = this.imagePath;
            this.mainHandler.post(new Runnable() {
                public void run() {
                    Collection observers;
                    synchronized(StatusManager.this) {
                        // The list is copied under the lock and walked outside it. Observers can
                        // then add or remove themselves during the callback without changing the
                        // list being walked, and the monitor is not held while they run.
                        observers = new ArrayList(StatusManager.this.imageChangeObservers);
                    }

                    Iterator iterator = observers.iterator();

                    while(iterator.hasNext()) {
                        StatusManager.ImageChangeObserver observer = (StatusManager.ImageChangeObserver)iterator.next();
                        observer.onImageChanged(id, imagePath, uuid);
                    }

                }
            });
        }
    }

    public List<Long> getImageIds() {
        // Null stays null. Otherwise callers get a read-only view that still follows the list the
        // caller passed in.
        return this.imageIds == null?null:Collections.unmodifiableList(this.imageIds);
    }

    public void setImageIds(List<Long> imageIds, UUID uuid) {
        // Compared by reference. An equal but distinct list replaces the stored one, and nobody is
        // notified either way.
        if(this.imageIds != imageIds) {
            this.imageIds = imageIds;
        }
    }

    public void setImagePath(final String imagePath) {
        // Only a path that differs from the stored one, as judged by ObjectUtils.equal, posts to
        // key observers. They receive the path as the key.
        if(!ObjectUtils.equal(this.imagePath, imagePath)) {
            this.imagePath = imagePath;
            final String newPath = this.imagePath;
            this.mainHandler.post(new Runnable() {
                public void run() {
                    Collection observers;
                    synchronized(StatusManager.this) {
                        observers = new ArrayList(StatusManager.this.keyObservers);
                    }

                    Iterator iterator = observers.iterator();

                    while(iterator.hasNext()) {
                        StatusManager.KeyObserver observer = (StatusManager.KeyObserver)iterator.next();
                        observer.onKeyChanged(newPath);
                    }

                }
            });
        }
    }

    public long getImageIndex() {
        return this.imageIndex;
    }

    public void setImageIndex(long imageIndex) {
        if(this.imageIndex != imageIndex) {
            this.imageIndex = imageIndex;
            // The new image starts at its first face. The face index changes without notice, while
            // the index observers below are told.
            this.index = 0;
            final long index = this.imageIndex;
            this.mainHandler.post(new Runnable() {
                public void run() {
                    Collection observers;
                    synchronized(StatusManager.this) {
                        observers = new ArrayList(StatusManager.this.indexObservers);
                    }

                    Iterator iterator = observers.iterator();

                    while(iterator.hasNext()) {
                        StatusManager.IndexObserver observer = (StatusManager.IndexObserver)iterator.next();
                        observer.onIndexChanged(index);
                    }

                }
            });
        }
    }

    public int getFaceIndex() {
        return this.index;
    }

    /**
     * Stores the value without notifying anyone and without checking it against the number of
     * faces.
     */
    public void setFaceIndex(int index) {
        this.index = index;
    }

    public MakeupMode getMakeupMode() {
        return this.makeupMode;
    }

    public void setMakeupMode(MakeupMode makeupMode, boolean doDispatch) {
        this.makeupMode = makeupMode;
        // With doDispatch false, the mode changes silently. With true, mode observers get the
        // value just stored, on the main thread.
        if(doDispatch) {
            this.dispatchMakeupMode(this.makeupMode);
        }

    }

    public BeautyMode getBeautyMode() {
        return this.beautyMode;
    }

    public ItemSubType getItemSubType() {
        return this.itemSubType;
    }

    /**
     * Like setBeautyMode, this stores the value only. Face contour comparisons in isSameState read
     * the sub type from the saved states, not from here.
     */
    public void setItemSubType(ItemSubType type) {
        this.itemSubType = type;
    }

    public void setBeautyMode(BeautyMode beautyMode) {
        this.beautyMode = beautyMode;
    }

    /**
     * Fire-and-forget: the item and id are captured when posted, and item observers get them later
     * on the main thread.
     */
    public void dispatchItemChange(final long imageId, final ItemInfo item) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.itemObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.ItemObserver observer = (StatusManager.ItemObserver)iterator.next();
                    observer.onItemChanged(imageId, item);
                }

            }
        });
    }

    /**
     * Package-private, so only code in this package can raise image state events.
     */
    void dispatchStateChange(final ImageStateChangedEvent eventArgs) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.stateObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.StateChangeObserver observer = (StatusManager.StateChangeObserver)iterator.next();
                    observer.onStateChanged(eventArgs);
                }

            }
        });
    }

    /**
     * Passes the detection result, landmarks and task info through unchanged, captured at the time
     * of the call.
     */
    public void dispatchFaceDetect(final FaceDetectionResult result, final FaceDataUnit.FaceLandmarkPair faceLandmarks, final BeautifierTaskInfo taskInfo) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.faceObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.FaceDetectObserver observer = (StatusManager.FaceDetectObserver)iterator.next();
                    observer.onFaceDetected(result, faceLandmarks, taskInfo);
                }

            }
        });
    }

    /**
     * Tells buffer observers which named buffer is ready, later on the main thread.
     */
    public void dispatchBufferReady(final ImageLoader.BufferName bufferName) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.bufferObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.BufferObserver observer = (StatusManager.BufferObserver)iterator.next();
                    observer.onBufferReady(bufferName);
                }

            }
        });
    }

    /**
     * Does not touch the ready field; setReady and this method are independent.
     */
    public void dispatchReady() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.readyObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.ReadyObserver observer = (StatusManager.ReadyObserver)iterator.next();
                    observer.onReady();
                }

            }
        });
    }

    /**
     * The orientation and scale are captured when posted and delivered as given.
     */
    public void dispatchZoom(final PanZoomViewer.Orientation orientation, final int scale) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.zoomObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.ZoomObserver observer = (StatusManager.ZoomObserver)iterator.next();
                    observer.onZoom(orientation, scale);
                }

            }
        });
    }

    public void dispatchNullImagePath() {
        // Logged before posting, so the log entry appears even if no observer is registered.
        Log.debug("StatusManager", "dispatchNullImagePathObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.nullPathObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.NullPathObserver observer = (StatusManager.NullPathObserver)iterator.next();
                    observer.onNullPath();
                }

            }
        });
    }

    /**
     * Also called at the end of reset(), so a reset observer can get this notification from either
     * path.
     */
    public void dispatchReset() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.resetObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.ResetObserver observer = (StatusManager.ResetObserver)iterator.next();
                    observer.onReset();
                }

            }
        });
    }

    /**
     * Does nothing while no edit view activity exists. Otherwise it forwards the options as they
     * are.
     */
    @Deprecated
    public static void applyIntOptions(IntOptions options) {
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if(activity != null) {
            activity.applyIntOptions(options);
        }

    }

    /**
     * Computes the undo and redo flags on the calling thread, then updates the buttons on the
     * activity's UI thread. The image id comes from getInstance(), the instance for the current
     * key, which is not necessarily this one.
     */
    public void applyCurrentImageToView() {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if(activity != null) {
            long imageId = getInstance().getImageId();
            ImageStateProvider imageState;
            // Fine-tuning edits keep their history in the local session. Reading the global
            // provider here would show the wrong undo state.
            if(isFineTuning()) {
                imageState = getLocalImageState(imageId);
            } else {
                // Creates an empty global provider when the id has none, so the buttons start from
                // that provider's undo and redo answers.
                imageState = getOrCreateImageState(imageId);
            }

            final boolean canUndo = imageState.canUndo();
            final boolean canRedo = imageState.canRedo();
            // Any history in either direction counts as a change. Example: one undo step and no
            // redo gives true, true, false, true in the full button update.
            final boolean hasChanges = canUndo || canRedo;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The beauty mode is read when the runnable runs on the UI thread, not when it
                    // was posted.
                    if(StatusManager.this.getBeautyMode() == BeautyMode.WIG) {
                        // In wig mode, a customized wig also counts as a change even with no undo
                        // history. Example: no history but a customized wig state makes the fourth
                        // argument true.
                        Stylist.WigState wigState = Stylist.getInstance().getWigState();
                        boolean isCustomized = false;
                        if(wigState != null) {
                            isCustomized = wigState.isCustomized();
                        }

                        if(activity.isSimpleUndoMode()) {
                            activity.updateUndoRedo(canUndo, canRedo);
                        } else {
                            // The first two buttons both follow undo availability.
                            activity.updateEditButtons(Boolean.valueOf(canUndo), Boolean.valueOf(canUndo), Boolean.valueOf(canRedo), Boolean.valueOf(hasChanges || isCustomized));
                        }
                    } else if(activity.isSimpleUndoMode()) {
                        activity.updateUndoRedo(canUndo, canRedo);
                    } else {
                        activity.updateEditButtons(Boolean.valueOf(canUndo), Boolean.valueOf(canUndo), Boolean.valueOf(canRedo), Boolean.valueOf(hasChanges));
                    }

                }
            });
        }
    }

    /**
     * False when no edit view activity exists, so the global provider is used then.
     */
    private static boolean isFineTuning() {
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        return activity != null && activity.isFineTuning();
    }

    public boolean isProcessing() {
        return this.processing;
    }

    public void setProcessing(boolean processing) {
        // Notifies on every call, even when the value does not change, unlike setImageId and
        // setImagePath.
        this.processing = processing;
        final boolean flag = this.processing;
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.flagObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.FlagObserver observer = (StatusManager.FlagObserver)iterator.next();
                    observer.onFlagChanged(flag);
                }

            }
        });
    }

    @Deprecated
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    @Deprecated
    public boolean isAutoSave() {
        return this.autoSave;
    }

    /**
     * Makes a provider tagged _global on the first request for an id, including -1. Later calls
     * return that same provider until removeImageState or clearImageStates drops it.
     */
    @Deprecated
    public ImageStateProvider getOrCreateImageState(long imageId) {
        if(!this.imageStates.containsKey(Long.valueOf(imageId))) {
            this.imageStates.put(Long.valueOf(imageId), new ImageStateProvider(imageId, "_global"));
        }

        return (ImageStateProvider)this.imageStates.get(Long.valueOf(imageId));
    }

    /**
     * Depends on the current image id, so it returns a different provider once setImageId changes
     * the id.
     */
    public ImageStateProvider getCurrentImageState() {
        return this.getOrCreateImageState(this.getImageId());
    }

    /**
     * The working edit center of the editor (see getDataEditor); the next saved image state takes
     * a copy of it, so saved states never change with it.
     */
    public void setDataEditCenter(DataEditCenter dataEditCenter) {
        // Stores into the same deprecated field that getDataEditor returns.
        setDataEditor(dataEditCenter);
    }

    /**
     * Creates the provider when the id has none, like getOrCreateImageState.
     */
    public ImageStateProvider getImageState(long imageId) {
        return this.getOrCreateImageState(imageId);
    }

    public void removeImageState(long imageId) {
        // An unknown id does nothing. A known one is released before it leaves the map.
        ImageStateProvider provider = (ImageStateProvider)this.imageStates.get(Long.valueOf(imageId));
        if(provider != null) {
            provider.release();
            this.imageStates.remove(Long.valueOf(imageId));
        }

    }

    /**
     * Drops the states of the given images, as removeImageState does for each; uuid names the
     * session that asks.
     */
    public void clearImages(Collection<Long> imageIds, UUID uuid) {
        // Works one id at a time, so ids without a state are skipped. The uuid is not used in the
        // loop.
        for (Long imageId : imageIds) {
            removeImageState(imageId);
        }
    }

    public void clearImageStates() {
        // With no states, the current map is kept as it is.
        if(this.imageStates.size() != 0) {
            Iterator iterator = this.imageStates.values().iterator();

            while(iterator.hasNext()) {
                ImageStateProvider imageState = (ImageStateProvider)iterator.next();
                imageState.release();
            }

            // A fresh map replaces the old one. Providers fetched earlier have already been
            // released above.
            this.imageStates = new ConcurrentHashMap();
        }
    }

    public boolean hasImageState(long imageId) {
        // The containsKey test comes first, so asking about an unknown id never creates a provider
        // for it.
        return this.imageStates.containsKey(Long.valueOf(imageId)) && this.getOrCreateImageState(imageId).getCurrentState() != null;
    }

    /**
     * Creates a provider for an unknown id, then returns its current state, which is null when
     * nothing has been saved.
     */
    public ImageStateInfo getImageStateInfo(long imageId) {
        return this.getOrCreateImageState(imageId).getCurrentState();
    }

    public void saveImageState(ImageStateInfo imageState, ImageHolder oriImageHolder) {
        // Saves into the provider for the state's own image id, which may differ from the current
        // one, with no fine-tune tab to wait for.
        this.getOrCreateImageState(imageState.imageId).saveState(imageState, oriImageHolder, FineTuneToolBar.FineTuneTabType.NONE);
    }

    private static Boolean isSameState(ImageStateInfo stateOne, ImageStateInfo stateTwo) throws Exception {
        // While a color picker download session is active, two states never count as the same,
        // whatever their fields hold.
        if(SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            return false;
        } else if(stateOne != null && stateTwo != null) {
            // Equal types whose type sets shouldOverrideSession count as the same, even when index
            // and modes differ.
            if(stateOne.type == stateTwo.type && stateOne.type.shouldOverrideSession) {
                return true;
            } else {
                // The sub type only counts when both states are in face contour mode.
                boolean subEqual = true;
                // Example: both states in FACE_CONTOUR with equal index, modes and type but
                // different sub types give false. The same pair in any other beauty mode gives
                // true.
                if(stateOne.beautyMode == BeautyMode.FACE_CONTOUR && stateTwo.beautyMode == BeautyMode.FACE_CONTOUR) {
                    subEqual = stateOne.itemSubType == stateTwo.itemSubType;
                }

                // Face index, makeup mode, beauty mode and type must all match, besides the sub
                // type rule above.
                return stateOne.currentIndex == stateTwo.currentIndex && stateOne.makeupMode == stateTwo.makeupMode && stateOne.beautyMode == stateTwo.beautyMode && subEqual && stateOne.type == stateTwo.type;
            }
        } else {
            return true;
        }
    }

    public ListenableFuture<ImageStateInfo> saveImageStateInBackground(ImageStateInfo imageState, ImageHolder oriImageHolder) {
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time in submission order, so background
        // saves land in the order they were requested.
        return this.saveImageStateAsync(imageState, oriImageHolder, AsyncTask.SERIAL_EXECUTOR);
    }

    public ListenableFuture<ImageStateInfo> saveImageStateAsync(final ImageStateInfo imageState, final ImageHolder oriImageHolder, Executor executor) {
        // The provider is resolved on the calling thread before queuing. The save still goes to it
        // even if clearImageStates swaps the map before the task runs.
        final ImageStateProvider provider = this.getOrCreateImageState(imageState.imageId);
        ListenableFutureTask task = ListenableFutureTask.create(new Callable<ImageStateInfo>() {
            @Override
            public ImageStateInfo call() throws Exception {
                return this.saveAndReturn();
            }

            public ImageStateInfo saveAndReturn() throws Exception {
                // The same-state checker is given so the provider can compare the new state with
                // the one it holds.
                if(!provider.trySaveState(imageState, oriImageHolder, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.sameStateChecker)) {
                    // A refused save becomes an IOException, so the returned future fails and
                    // get() throws an ExecutionException.
                    throw new IOException("save image state failed...");
                } else {
                    // On success, the future yields the same state object that was passed in.
                    return imageState;
                }
            }
        });
        // The future returned below completes only after the executor has run the task.
        executor.execute(task);
        return task;
    }

    public static void clearSessionFiles() {
        // Paths are built by joining the working folder and a folder name with a slash, so the
        // working folder must not end in one.
        String localSessionPath = Globals.getWorkingFolder() + "/" + "session_local";
        String globalSessionPath = Globals.getWorkingFolder() + "/" + "session_global";
        String savedPath = Globals.getWorkingFolder() + "/" + "_imagebuffer_saved";
        // Deletes the local session, the global session and the saved image buffers. The fine-tune
        // session folder is left for clearFineTuneSession.
        FileHelper.deleteFile(new File(localSessionPath));
        FileHelper.deleteFile(new File(globalSessionPath));
        FileHelper.deleteFile(new File(savedPath));
    }

    public static void clearFineTuneSession() {
        // Deletes only the fine-tune session folder under the working folder.
        String localSessionPath = Globals.getWorkingFolder() + "/" + "session_fine_tune";
        FileHelper.deleteFile(new File(localSessionPath));
    }

    /**
     * The same folder that clearSessionFiles deletes.
     */
    public static String getGlobalSessionPath() {
        return Globals.getWorkingFolder() + "/" + "session_global";
    }

    /**
     * Built the same way as the session paths, under the working folder.
     */
    public static String getLargePhotoPath() {
        return Globals.getWorkingFolder() + "/" + "largephoto";
    }

    /**
     * Makes the given face the only face and selects it. A null face, an unknown image id, no
     * current state or no activity all return without a change.
     */
    public void applyFace(FaceData face) {
        if(face != null) {
            Long imageId = this.getImageId();
            // An id counts as known when the image table holds it or the view engine's validator
            // accepts it. Every face method here runs this test first.
            if(ImageTable.contains(imageId) || ViewEngine.ImageIdValidator.isValid(imageId)) {
                // The state comes from EditorFacade.statusManager, not from this instance.
                ImageStateInfo imageState = EditorFacade.statusManager.getCurrentImageState().getCurrentState();
                if(imageState == null) {
                    return;
                }

                BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
                if(activity == null) {
                    return;
                }

                // Nothing is written to the image state when the viewer is absent, because every
                // update sits inside this check.
                ImageViewer imageViewer = (ImageViewer)activity.findViewById(R.id.panZoomViewer);
                if(imageViewer != null) {
                    ArrayList faces = new ArrayList();
                    faces.add(face);
                    imageViewer.viewInfo.setFaces(faces);
                    // The single face is always index 0 in both the viewer and the image state.
                    imageViewer.viewInfo.setSelectedFaceIndex(0);
                    imageState.selectIndex(faces, 0);
                    imageState.setRedoList(faces);
                    // The feature points are copied straight from the face into the face state.
                    // Unlike applyFaceState, the Stylist is not updated.
                    imageState.getFaceState().setFeaturePoints(((FaceData)faces.get(0)).getFaceInfo().getFeaturePoints());
                }
            }
        }
    }

    /**
     * Reports through the listener once on each branch, either directly or through the detection
     * callback. The checks run in order: known image id, detection not blocked, activity present,
     * then cached faces.
     */
    public void detectFaces(final VenusHelper.FaceDetectListener listener) {
        Long imageId = this.getImageId();
        if(!ImageTable.contains(imageId) && !ViewEngine.ImageIdValidator.isValid(imageId)) {
            if(listener != null) {
                listener.onFailure();
            }

        } else if(this.getCurrentImageState().isDetectionBlocked()) {
            if(listener != null) {
                listener.onFailure();
            }

        } else {
            BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
            if(activity == null) {
                if(listener != null) {
                    listener.onFailure();
                }

            } else {
                // A cached index other than -2 reuses the face list already held by FaceDataUnit,
                // with no new detection.
                int faceIndex = FaceDataUnit.getCurrentFaceIndex();
                // May be null, in which case faces are still stored in the image state but the
                // viewer is not updated.
                final ImageViewer imageViewer = (ImageViewer)activity.findViewById(R.id.panZoomViewer);
                // -2 means no cached face data yet, so faces have to be detected.
                if(faceIndex != -2) {
                    if(imageViewer != null) {
                        imageViewer.viewInfo.setFaces(FaceDataUnit.getUiFaceList());
                        imageViewer.viewInfo.setSelectedFaceIndex(faceIndex);
                    }

                    if(listener != null) {
                        listener.onComplete(FaceDataUnit.getUiFaceList());
                    }

                } else {
                    // The full-scale image holder has to be released in both callbacks below, or
                    // at once when the image has no state, and by nothing else. Each path releases
                    // it exactly once.
                    ImageHolder oriImageHolder = ViewEngine.getInstance().getImageHolder(imageId.longValue(), 1.0D, null);
                    // Without a full-scale holder there is nothing to detect on, so the listener
                    // is told of failure.
                    if(oriImageHolder == null) {
                        if(listener != null) {
                            listener.onFailure();
                        }

                    } else {
                        // The state is checked only after the holder is obtained, which is why
                        // this branch releases the holder itself.
                        final ImageStateInfo imageState = this.getCurrentImageState().getCurrentState();
                        if(imageState == null) {
                            oriImageHolder.release();
                            if(listener != null) {
                                listener.onFailure();
                            }

                            return;
                        }

                        final ImageHolder holder = oriImageHolder;
                        // Both callbacks release the holder before telling the caller's listener.
                        VenusHelper.FaceDetectListener callback = new VenusHelper.FaceDetectListener() {
                            @Override
                            public void onComplete(List<FaceData> faces) {
                                Log.debug("StatusManager", "detectFaces onComplete start");
                                // Keeps its own copy of the found faces, read back through
                                // getDetectedFaces.
                                StatusManager.this.setDetectedFaces(faces);
                                Integer selectedIndex;
                                if(!faces.isEmpty()) {
                                    // The main face is chosen among the found faces. With no
                                    // faces, the index is -1, and applyFaceState then skips every
                                    // Stylist update.
                                    selectedIndex = Integer.valueOf(VenusHelper.findMainFaceIndex(faces));
                                } else {
                                    selectedIndex = Integer.valueOf(-1);
                                }

                                if(imageViewer != null) {
                                    imageViewer.viewInfo.setFaces(faces);
                                    imageViewer.viewInfo.setSelectedFaceIndex(selectedIndex.intValue());
                                }

                                // The state and Stylist are updated before the listener runs, so
                                // the listener already sees the faces applied.
                                StatusManager.applyFaceState(imageState, faces, selectedIndex.intValue());
                                holder.release();
                                Log.debug("StatusManager", "detectFaces onComplete end");
                                if(listener != null) {
                                    listener.onComplete(faces);
                                }

                            }

                            @Override
                            public void onFailure() {
                                holder.release();
                                if(listener != null) {
                                    listener.onFailure();
                                }

                            }
                        };
                        // Detection gets the full-scale holder together with the file path stored
                        // in the current state.
                        VenusHelper.getInstance().detectFaces(oriImageHolder, imageState.getFilePath(), callback);
                    }
                }
            }
        }
    }

    /**
     * Works like detectFaces but takes the faces from the caller. It checks the state before the
     * activity, does not consult the detection block, and does not store the faces as detected.
     */
    public void applyFaces(VenusHelper.FaceDetectListener listener, List<FaceData> faces) {
        Long imageId = this.getImageId();
        if(!ImageTable.contains(imageId) && !ViewEngine.ImageIdValidator.isValid(imageId)) {
            if(listener != null) {
                listener.onFailure();
            }

        } else {
            ImageStateInfo imageState = this.getCurrentImageState().getCurrentState();
            if(imageState == null) {
                if(listener != null) {
                    listener.onFailure();
                }

            } else {
                BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
                if(activity != null) {
                    // With a cached index, the supplied faces are ignored and the cached UI face
                    // list goes to the viewer and the listener.
                    int faceIndex = FaceDataUnit.getCurrentFaceIndex();
                    ImageViewer imageViewer = (ImageViewer)activity.findViewById(R.id.panZoomViewer);
                    if(faceIndex != -2) {
                        if(imageViewer != null) {
                            imageViewer.viewInfo.setFaces(FaceDataUnit.getUiFaceList());
                            imageViewer.viewInfo.setSelectedFaceIndex(faceIndex);
                        }

                        if(listener != null) {
                            listener.onComplete(FaceDataUnit.getUiFaceList());
                        }

                    } else {
                        Integer selectedIndex;
                        // On this path, faces must not be null, since isEmpty is called on it.
                        if(!faces.isEmpty()) {
                            selectedIndex = Integer.valueOf(VenusHelper.findMainFaceIndex(faces));
                        } else {
                            selectedIndex = Integer.valueOf(-1);
                        }

                        if(imageViewer != null) {
                            imageViewer.viewInfo.setFaces(faces);
                            imageViewer.viewInfo.setSelectedFaceIndex(selectedIndex.intValue());
                        }

                        // The same state update as after detection, so a later getImageStateInfo
                        // shows the supplied faces.
                        applyFaceState(imageState, faces, selectedIndex.intValue());
                        if(listener != null) {
                            listener.onComplete(faces);
                        }

                    }
                } else {
                    if(listener != null) {
                        listener.onFailure();
                    }

                }
            }
        }
    }

    /**
     * Like applyFaces but needs no activity or viewer, so it also works when no edit view exists.
     * Only the image state and Stylist change.
     */
    public void applyFacesWithoutDetect(VenusHelper.FaceDetectListener listener, List<FaceData> faces) {
        Long imageId = this.getImageId();
        if(!ImageTable.contains(imageId) && !ViewEngine.ImageIdValidator.isValid(imageId)) {
            if(listener != null) {
                listener.onFailure();
            }

        } else {
            ImageStateInfo imageState = this.getCurrentImageState().getCurrentState();
            if(imageState == null) {
                if(listener != null) {
                    listener.onFailure();
                }

            } else {
                // A cached index hands back the cached UI list and leaves the supplied faces
                // unused.
                int faceIndex = FaceDataUnit.getCurrentFaceIndex();
                if(faceIndex != -2) {
                    if(listener != null) {
                        listener.onComplete(FaceDataUnit.getUiFaceList());
                    }

                } else {
                    Integer selectedIndex;
                    if(!faces.isEmpty()) {
                        selectedIndex = Integer.valueOf(VenusHelper.findMainFaceIndex(faces));
                    } else {
                        selectedIndex = Integer.valueOf(-1);
                    }

                    // Example: an empty list gives index -1, so only the selection and redo list
                    // change and the Stylist keeps its old face data.
                    applyFaceState(imageState, faces, selectedIndex.intValue());
                    if(listener != null) {
                        listener.onComplete(faces);
                    }

                }
            }
        }
    }

    /**
     * Sets the selection and redo list for any index. The Stylist is updated only when the index
     * is 0 or more and that face is not null, and each contour is pushed only when the face has
     * it.
     */
    private static void applyFaceState(ImageStateInfo imageState, List<FaceData> faces, int faceIndex) {
        imageState.selectIndex(faces, faceIndex);
        // The redo list receives the whole face list, not only the selected face.
        imageState.setRedoList(faces);
        if(faceIndex >= 0 && faces.get(faceIndex) != null && ((FaceData)faces.get(faceIndex)).getFaceInfo().getFirstContour() != null) {
            Stylist.getInstance().setFirstContour(((FaceData)faces.get(faceIndex)).getFaceInfo().getFirstContour().getPoints());
        }

        if(faceIndex >= 0 && faces.get(faceIndex) != null && ((FaceData)faces.get(faceIndex)).getFaceInfo().getSecondContour() != null) {
            Stylist.getInstance().setSecondContour(((FaceData)faces.get(faceIndex)).getFaceInfo().getSecondContour().getPoints());
        }

        // Feature points go to the Stylist first and are read back from it, so the face state
        // holds whatever the Stylist kept.
        if(faceIndex >= 0 && faces.get(faceIndex) != null) {
            Stylist.getInstance().setFeaturePoints(((FaceData)faces.get(faceIndex)).getFaceInfo().getFeaturePoints(), false);
            Stylist.getInstance().setFaceGeometry(((FaceData)faces.get(faceIndex)).getFaceInfo().getBounds(), ((FaceData)faces.get(faceIndex)).getFaceInfo().getAngle());
            imageState.getFaceState().setFeaturePoints(Stylist.getInstance().getFeaturePoints());
        }

    }

    /**
     * Fine-tune states come from the local session and are never stored in imageStates.
     */
    public ImageStateProvider getLocalImageState(long imageId) {
        return this.localSession.getImageState(imageId);
    }

    /**
     * Also called by reset(), so a reset drops the fine-tune states as well as the global ones.
     */
    public void clearLocalSession() {
        this.localSession.clear();
    }

    /**
     * Asks only the local session; global states for the same id are not considered.
     */
    public boolean hasLocalImageState(long imageId) {
        return this.localSession.hasImageState(imageId);
    }

    public ImageStateInfo getLocalImageStateInfo(long imageId) {
        return this.localSession.getImageStateInfo(imageId);
    }

    /**
     * The tab to wait for is passed through to the local session unchanged.
     */
    public void saveLocalImageState(ImageStateInfo imageInfo, ImageHolder oriImageHolder, FineTuneToolBar.FineTuneTabType waitingTabOpened) {
        this.localSession.saveImageState(imageInfo, oriImageHolder, waitingTabOpened);
    }

    /**
     * The listener is handed to the local session, which decides when to call it.
     */
    public void saveLocalImageStateWithCallback(ImageStateInfo imageInfo, ImageHolder oriImageHolder, FineTuneToolBar.FineTuneTabType waitingTabOpened, LoadingListener saveListener) {
        this.localSession.saveImageStateWithCallback(imageInfo, oriImageHolder, waitingTabOpened, saveListener);
    }

    /**
     * Mode observers are told only when setMakeupMode is called with doDispatch true.
     */
    public void addModeObserver(StatusManager.MakeupModeObserver observer) {
        synchronized(this) {
            if(!this.modeObservers.contains(observer)) {
                this.modeObservers.add(observer);
            }

        }
    }

    public void removeModeObserver(StatusManager.MakeupModeObserver observer) {
        synchronized(this) {
            if(this.modeObservers.contains(observer)) {
                this.modeObservers.remove(observer);
            }

        }
    }

    /**
     * Private, so setMakeupMode is the only way to raise it.
     */
    private void dispatchMakeupMode(final MakeupMode mode) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.modeObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.MakeupModeObserver observer = (StatusManager.MakeupModeObserver)iterator.next();
                    observer.onMakeupModeChange(mode);
                }

            }
        });
    }

    /**
     * Toggle observers get the flag later on the main thread.
     */
    public void dispatchToggle(final boolean flag) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.toggleObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.ToggleObserver observer = (StatusManager.ToggleObserver)iterator.next();
                    observer.onToggle(flag);
                }

            }
        });
    }

    /**
     * The values array is captured as passed, so every observer sees the same array object.
     */
    @Deprecated
    public void dispatchParam(final String tag, final boolean flag, final Float... values) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.paramObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.ParamObserver observer = (StatusManager.ParamObserver)iterator.next();
                    observer.onParam(tag, flag, values);
                }

            }
        });
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Stores the flag only; see dispatchReady.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isPending() {
        return this.pending;
    }

    /**
     * Stored without notifying anyone, like locked.
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setDetectedFaces(Collection<FaceData> faces) {
        // Replaces rather than merges the stored faces.
        this.detectedFaces.clear();
        this.detectedFaces.addAll(faces);
    }

    public List<FaceData> getDetectedFaces() {
        // A fresh list on every call, so callers can change it without touching the stored faces.
        ArrayList result = new ArrayList();
        result.addAll(this.detectedFaces);
        return result;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Logged before posting, like dispatchNullImagePath. The motion name and flag are captured
     * when posted.
     */
    public void dispatchMotionChange(final Stylist.MotionName name, final boolean flag) {
        Log.debug("StatusManager", "dispatchMotionChangObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.motionObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.MotionObserver observer = (StatusManager.MotionObserver)iterator.next();
                    observer.onMotionChange(name, flag);
                }

            }
        });
    }

    /**
     * Wig observers get the state later on the main thread, in the order these calls were made.
     */
    public void dispatchWigWarp(final StatusManager.WigWarpState state) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList(StatusManager.this.wigObservers);
                }

                Iterator iterator = observers.iterator();

                while(iterator.hasNext()) {
                    StatusManager.WigWarpObserver observer = (StatusManager.WigWarpObserver)iterator.next();
                    observer.onWigWarp(state);
                }

            }
        });
    }

    static {
        // Runs after every static field initializer above, so GLOBAL_KEY already exists when it is
        // assigned.
        currentKey = GLOBAL_KEY;
    }

    interface ToggleObserver {
        void onToggle(boolean flag);
    }

    /**
     * Called on the main thread by dispatchWigWarp.
     */
    public interface WigWarpObserver {
        void onWigWarp(StatusManager.WigWarpState state);
    }

    public interface MotionObserver {
        void onMotionChange(Stylist.MotionName name, boolean flag);
    }

    /**
     * Called on the main thread by dispatchReady, not by setReady.
     */
    public interface ReadyObserver {
        void onReady();
    }

    public interface SessionObserver {
    }

    public interface ResetObserver {
        void onReset();
    }

    public interface NullPathObserver {
        void onNullPath();
    }

    public interface ZoomObserver {
        void onZoom(PanZoomViewer.Orientation orientation, int scale);
    }

    /**
     * Receives the event object passed to dispatchStateChange, unchanged.
     */
    public interface StateChangeObserver {
        void onStateChanged(ImageStateChangedEvent event);
    }

    /**
     * Gets the new image index, not the face index.
     */
    public interface IndexObserver {
        void onIndexChanged(long index);
    }

    public interface AnyObserver {
    }

    public interface PassiveObserver {
    }

    public interface ClearObserver {
    }

    /**
     * Called while the manager's lock is held; see setCurrentMakeup.
     */
    public interface MakeupObserver {
        void onMakeupChanged(FilmRecord makeup);
    }

    public interface MakeupModeObserver {
        void onMakeupModeChange(MakeupMode mode);
    }

    /**
     * The path is whatever setImagePath last stored when setImageId ran. The uuid is passed
     * through from setImageId.
     */
    public interface ImageChangeObserver {
        void onImageChanged(long imageId, Object imagePath, UUID uuid);
    }

    @Deprecated
    interface ParamObserver {
        void onParam(String tag, boolean flag, Float... values);
    }

    /**
     * Receives the new image path as the key.
     */
    interface KeyObserver {
        void onKeyChanged(Object key);
    }

    /**
     * Gets the three values given to dispatchFaceDetect, unchanged.
     */
    public interface FaceDetectObserver {
        void onFaceDetected(FaceDetectionResult result, FaceDataUnit.FaceLandmarkPair faceLandmarks, BeautifierTaskInfo taskInfo);
    }

    public interface BufferObserver {
        void onBufferReady(ImageLoader.BufferName bufferName);
    }

    public interface FlagObserver {
        void onFlagChanged(boolean flag);
    }

    /**
     * Gets the image id and item given to dispatchItemChange.
     */
    interface ItemObserver {
        void onItemChanged(long imageId, ItemInfo item);
    }

    /**
     * Passed unchanged to each WigWarpObserver by dispatchWigWarp.
     */
    @Deprecated
    public static enum WigWarpState {
        START,
        CONTINUE,
        END;
    }

    /**
     * One per instance, so each key's manager has its own face contour status. reset() does not
     * touch it.
     */
    private final FaceContourStatus faceContourStatus = new FaceContourStatus();

    /**
     * The face contour panel's perfect style state: the recommended intensities of each contour
     * color type.
     */
    public FaceContourStatus getFaceContourStatus() {
        return faceContourStatus;
    }

    public static final class FaceContourStatus {
        /**
         * init replaces this object instead of changing it, so a ColorState fetched earlier keeps
         * its old values.
         */
        private FaceContourPanel.ColorState colorState = new FaceContourPanel.ColorState();

        /**
         * Starts over with an empty, clean color state.
         */
        public void init() {
            colorState = new FaceContourPanel.ColorState();
        }

        public FaceContourPanel.ColorState getColorState() {
            return colorState;
        }
    }

    /**
     * The nested class is initialized on its first use, which is the cache loader handling
     * GLOBAL_KEY. The JVM's class initialization builds the singleton only once, even when two
     * threads ask for it at the same time.
     */
    private static class InstanceHolder {
        private static final StatusManager instance = new StatusManager();
    }
}
