/*
 * Holds one snapshot of an image's editing state: its size, orientation, face lists for undo and
 * redo, the selected face index, two Venus states and the mode values read from StatusManager.
 * Callers fill an ImageStateInfoBuilder and call build, and the private constructor pulls every
 * field from that builder. Venus states and face lists pass through the VenusHelper copy helpers
 * both when they are stored and when they are read back. After construction, selectIndex can
 * replace the undo list and reload both Venus states from the newly selected face.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.VenusState;
import com.cyberlink.youcammakeup.jniproxy.u;
import com.google.common.base.Preconditions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditHolder;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the objects related to a full-sized image.
 */
public final class ImageStateInfo {

    public static ImageStateInfoBuilder newBuilder() {
        return new ImageStateInfoBuilder();
    }

    /**
     * Collects values for one ImageStateInfo. build can be called more than once on the same
     * builder, and each call makes a new instance from the builder's current values.
     */
    public static final class ImageStateInfoBuilder {
        private long imageId;
        private long imageWidth;
        private long imageHeight;
        private UIImageOrientation orientation;
        private final List<FaceData> undoList = new ArrayList<>();
        private final List<FaceData> redoList = new ArrayList<>();
        /**
         * -2 is the unset value. selectIndex treats both -2 and -1 as having no selected face and
         * leaves the Venus states unchanged for them.
         */
        private int currentIndex = -2;

        private DataEditHolder dataEditHolder;
        private String filePath;
        private VenusState venusState;
        private VenusState venusStateBackup;
        private u exifFaceAttribute;
        private u engineFaceAttribute;

        private String label = "";
        /**
         * These three are read from StatusManager when the builder is created, not when build
         * runs, and no setter changes them. A builder kept while the global mode changes still
         * carries the earlier mode.
         */
        private MakeupMode makeupMode = StatusManager.getInstance().getMakeupMode();
        private BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();
        private Type type = Type.GLOBAL;

        private ItemSubType itemSubType = StatusManager.getInstance().getItemSubType();

        private boolean sessionOverride = false;

        public ImageStateInfoBuilder setImageId(long imageId) {
            this.imageId = imageId;
            return this;
        }

        public ImageStateInfoBuilder setImageWidth(long imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public ImageStateInfoBuilder setImageHeight(long imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public ImageStateInfoBuilder setOrientation(UIImageOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Clears before filling, so calling this twice keeps only the second list's faces instead
         * of appending them.
         */
        public ImageStateInfoBuilder setUndoList(List<FaceData> undoList) {
            this.undoList.clear();
            this.undoList.addAll(VenusHelper.copyFaceDataList(undoList));
            return this;
        }

        /**
         * Follows the same clear-then-fill rule as setUndoList.
         */
        public ImageStateInfoBuilder setRedoList(List<FaceData> redoList) {
            this.redoList.clear();
            this.redoList.addAll(VenusHelper.copyFaceDataList(redoList));
            return this;
        }

        public ImageStateInfoBuilder setCurrentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
            return this;
        }

        public ImageStateInfoBuilder setDataEditHolder(DataEditHolder dataEditHolder) {
            this.dataEditHolder = dataEditHolder;
            return this;
        }

        public ImageStateInfoBuilder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public ImageStateInfoBuilder setVenusState(VenusState venusState) {
            // The value passes through copyVenusState here and again in the ImageStateInfo
            // constructor.
            this.venusState = VenusHelper.copyVenusState(venusState);
            return this;
        }

        public ImageStateInfoBuilder setVenusStateBackup(VenusState venusStateBackup) {
            this.venusStateBackup = VenusHelper.copyVenusState(venusStateBackup);
            return this;
        }

        /**
         * The face attributes the photo's exif gave; null for none.
         */
        public ImageStateInfoBuilder setExifFaceAttribute(u exifFaceAttribute) {
            this.exifFaceAttribute = exifFaceAttribute;
            return this;
        }

        /**
         * The face attributes the engine found; null for none.
         */
        public ImageStateInfoBuilder setEngineFaceAttribute(u engineFaceAttribute) {
            this.engineFaceAttribute = engineFaceAttribute;
            return this;
        }

        public ImageStateInfoBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public ImageStateInfoBuilder setType(Type type) {
            // This is the only setter that rejects null: checkNotNull throws NullPointerException
            // with this message, so type stays GLOBAL unless it is set to another constant. The
            // other setters, setLabel included, accept null and store it.
            this.type = Preconditions.checkNotNull(type, "type can't be null");
            return this;
        }

        public ImageStateInfoBuilder setSessionOverride(boolean sessionOverride) {
            this.sessionOverride = sessionOverride;
            return this;
        }

        public ImageStateInfo build() {
            return new ImageStateInfo(this);
        }
    }

    /**
     * shouldOverrideSession is false only for GLOBAL and true for FINE_TUNE, SWITCH_FACE and
     * CAMERA.
     */
    public enum Type {
        GLOBAL(false),
        FINE_TUNE(true),
        SWITCH_FACE(true),
        CAMERA(true);

        public final boolean shouldOverrideSession;

        Type(boolean shouldOverrideSession) {
            this.shouldOverrideSession = shouldOverrideSession;
        }
    }

    public final long imageId;
    public final long imageWidth;
    public final long imageHeight;
    public final UIImageOrientation orientation;
    private VenusState venusState;
    private VenusState venusStateBackup;
    private final u exifFaceAttribute;
    private final u engineFaceAttribute;
    private final String filePath;
    private final DataEditHolder dataEditHolder;

    // Snapshot from StatusManager
    public final MakeupMode makeupMode;
    public final BeautyMode beautyMode;
    public final Type type;

    public final ItemSubType itemSubType;

    private final boolean sessionOverride;

    private final List<FaceData> undoList = new ArrayList<>();
    private final List<FaceData> redoList = new ArrayList<>();
    /**
     * Public and mutable, so any caller can move the selection. getFaceState uses it as a direct
     * index into undoList.
     */
    public int currentIndex = -2;
    private String label = "";


    /**
     * The lists are refilled through the package setters instead of being assigned. The new
     * instance therefore keeps its own ArrayList objects, and later changes to the builder's lists
     * don't reach it.
     */
    private ImageStateInfo(ImageStateInfoBuilder builder) {
        this.imageId = builder.imageId;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.orientation = builder.orientation;
        this.setUndoList(builder.undoList);
        this.setRedoList(builder.redoList);
        this.venusState = VenusHelper.copyVenusState(builder.venusState);
        this.venusStateBackup = VenusHelper.copyVenusState(builder.venusStateBackup);
        this.currentIndex = builder.currentIndex;
        this.exifFaceAttribute = builder.exifFaceAttribute;
        this.engineFaceAttribute = builder.engineFaceAttribute;
        this.filePath = builder.filePath;
        this.dataEditHolder = builder.dataEditHolder;
        this.label = builder.label;
        this.makeupMode = builder.makeupMode;
        this.beautyMode = builder.beautyMode;
        this.type = builder.type;
        this.itemSubType = builder.itemSubType;
        this.sessionOverride = builder.sessionOverride;
    }

    private void setVenusState(VenusState state) {
        venusState = VenusHelper.copyVenusState(state);
    }

    private void setVenusStateBackup(VenusState state) {
        venusStateBackup = VenusHelper.copyVenusState(state);
    }

    public VenusState getVenusState() {
        return VenusHelper.copyVenusState(venusState);
    }

    public VenusState getVenusStateBackup() {
        return VenusHelper.copyVenusState(venusStateBackup);
    }

    @Override
    public String toString() {
        return "imageId=" + imageId +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", orientation=" + orientation +
                ", makeupMode=" + makeupMode +
                ", beautyMode=" + beautyMode +
                ", type=" + type;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the selection and replaces the undo list with faceDataList, leaving the redo list as it
     * is. For any index other than -2 or -1, the index must be valid for faceDataList, or get
     * throws. For example, with index 1 and a list of three faces, both Venus states are read from
     * the second face's getVenusStates().
     */
    void selectIndex(List<FaceData> faceDataList, int index) {
        currentIndex = index;
        setUndoList(faceDataList);
        if (currentIndex != -2 && currentIndex != -1) {
            VenusState venusState = null;
            // A null entry, or one without Venus states, leaves venusState null. Null is then passed to
            // the setter.
            if (faceDataList.get(currentIndex) != null && faceDataList.get(currentIndex).getVenusStates() != null) {
                venusState = faceDataList.get(currentIndex).getVenusStates().getVenusState();
            }
            VenusState venusStateBackup = null;
            if (faceDataList.get(currentIndex) != null && faceDataList.get(currentIndex).getVenusStates() != null) {
                venusStateBackup = faceDataList.get(currentIndex).getVenusStates().getVenusStateBackup();
            }
            setVenusState(venusState);
            setVenusStateBackup(venusStateBackup);
        }
    }

    /**
     * Package-private, so only code in this package can replace the lists. The entries are added
     * into this instance's own list, so a caller that later adds to or removes from its list
     * doesn't change this state.
     */
    void setUndoList(List<FaceData> faceDataList) {
        undoList.clear();
        undoList.addAll(VenusHelper.copyFaceDataList(faceDataList));
    }

    void setRedoList(List<FaceData> faceDataList) {
        redoList.clear();
        redoList.addAll(VenusHelper.copyFaceDataList(faceDataList));
    }

    public List<FaceData> getUndoList() {
        return VenusHelper.copyFaceDataList(undoList);
    }

    public List<FaceData> getRedoList() {
        return VenusHelper.copyFaceDataList(redoList);
    }

    public u getExifFaceAttribute() {
        return exifFaceAttribute;
    }

    public u getEngineFaceAttribute() {
        return engineFaceAttribute;
    }

    /**
     * The selected face itself, not a copy, so changes to it stay with this state. The lists share
     * their faces, so the UI and engine lists both see them. Needs a selected index.
     */
    public FaceData getFaceState() {
        return undoList.get(currentIndex);
    }

    public DataEditHolder getDataEditHolder() {
        return dataEditHolder;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSessionOverride() {
        return sessionOverride;
    }
}
