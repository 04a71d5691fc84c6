package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BitmapLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the image buffers of the editor. Photos of the media store (ids 0 and up) are loaded
 * from their files and kept in a cache; the camera and other in-memory pictures live under
 * negative ids (-7 camera shot, -10/-11 before/after, -12 video call) that callers put here.
 * Every holder handed out is retained for the caller, who releases it.
 */
public class ViewEngine {

    /**
     * The id of the picture shown now.
     */
    public long currentScreen = -1L;

    private final Map<Long, ImageHolder> images = new ConcurrentHashMap<>();
    private final Map<Long, Exporter.ExportPaths> exportPaths = new ConcurrentHashMap<>();

    private static final class InstanceHolder {
        private static final ViewEngine INSTANCE = new ViewEngine();
    }

    public static ViewEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ViewEngine() {
    }

    /**
     * Ids of in-memory pictures are valid while the engine holds a buffer for them.
     */
    public static final class ImageIdValidator {
        private ImageIdValidator() {
        }

        public static boolean isValid(Long imageId) {
            return imageId != null && imageId < 0 && getInstance().images.containsKey(imageId);
        }
    }

    /**
     * Tasks on negative ids work on an in-memory buffer, not on a photo file.
     */
    public static final class TaskRole {
        private TaskRole() {
        }

        public static boolean isBufferTask(long taskId) {
            return taskId < 0;
        }
    }

    /**
     * The size of the hair dye mask of an image: the mask covers the whole image.
     */
    public static final class HairDyeMask {
        public final long width;
        public final long height;

        HairDyeMask(long width, long height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The image at the given scale, retained for the caller; null when the id has no image. The
     * develop setting is the one the image was opened with; the pixels are the photo's own.
     */
    public ImageHolder getImageHolder(long imageId, double scale, DevelopSetting developSetting) {
        final ImageHolder source = loadImage(imageId);
        if (source == null) {
            return null;
        }
        if (scale <= 0 || scale == 1.0) {
            source.retain();
            return source;
        }
        return source.scale(scale);
    }

    /**
     * The cached image, retained for the caller, without loading; null when none is held.
     */
    public ImageHolder getCachedImage(long imageId) {
        final ImageHolder holder = images.get(imageId);
        if (holder != null) {
            holder.retain();
        }
        return holder;
    }

    /**
     * Keeps the holder under the id; the engine takes one reference and drops the old image's.
     */
    public void putImageHolder(long imageId, ImageHolder holder) {
        if (holder == null) {
            throw new IllegalArgumentException("holder is null");
        }
        holder.retain();
        final ImageHolder old = images.put(imageId, holder);
        if (old != null && old != holder) {
            old.release();
        }
    }

    /**
     * The hair dye mask of the image, sized as the image; null when the image is not held.
     */
    public HairDyeMask getHairDyeMask(long imageId) {
        final ImageHolder holder = images.get(imageId);
        if (holder == null || holder.getBitmap() == null) {
            return null;
        }
        return new HairDyeMask(holder.getWidth(), holder.getHeight());
    }

    /**
     * Where the pictures made from the image are saved; null for the default folders.
     */
    public Exporter.ExportPaths getExportPaths(long imageId) {
        return exportPaths.get(imageId);
    }

    public void setExportPaths(long imageId, Exporter.ExportPaths paths) {
        if (paths == null) {
            exportPaths.remove(imageId);
        } else {
            exportPaths.put(imageId, paths);
        }
    }

    /**
     * Drops the engine's reference to the id's image.
     */
    public void releaseImage(long imageId) {
        final ImageHolder old = images.remove(imageId);
        if (old != null) {
            old.release();
        }
    }

    /**
     * A new holder with the image scaled by the factor, owned by the caller.
     */
    public ImageHolder scaleImage(ImageHolder holder, double scale) {
        return holder != null ? holder.scale(scale) : null;
    }

    private synchronized ImageHolder loadImage(long imageId) {
        ImageHolder holder = images.get(imageId);
        if (holder != null || imageId < 0) {
            return holder;
        }
        final PhotoAlbum record = MediaRepository.getRecentDb().findById(imageId);
        if (record == null) {
            return null;
        }
        holder = BitmapLoader.loadImageFile(record.getPath(), false);
        if (holder != null) {
            images.put(imageId, holder);
        }
        return holder;
    }
}
