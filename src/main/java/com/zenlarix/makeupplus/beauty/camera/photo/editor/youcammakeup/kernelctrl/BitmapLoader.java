package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.ImageCodec;
import com.cyberlink.youcammakeup.jniproxy.ImageInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.util.UUID;

/**
 * Helper class to load bitmaps<br><br>
 * <pre>
 *
 * Usage example:
 *          ImageHolder imageHolder = BitmapLoader.loadImageFile(photoFile, false);
 *          Bitmap bitmap = BitmapLoader.createBitmap(imageHolder, true);
 * </pre>
 *
 * @see ImageHolder
 */
public class BitmapLoader {

    /**
     * @param imageHolder       the source image holder
     * @param cacheFolderPath   the path to which to cache the image
     * @return                  the generated file name of the cached image, or "" if there is no holder or saving failed
     */
    public static String saveBitmapToCache(ImageHolder imageHolder, String cacheFolderPath) {
        // Returns "" when there is no holder or saving failed. Otherwise the UUID is both the returned name
        // and the file name inside cacheFolderPath.
        String randomUuid = "";

        if (imageHolder != null) {
            try {
                randomUuid = UUID.randomUUID().toString();
                imageHolder.getImageBuffer().saveToFile(cacheFolderPath + '/' + randomUuid);
            }
            catch (Exception e) {
                randomUuid = "";
            }
        }

        return randomUuid;
    }


    public static void deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);
        // delete() is reached only for an existing, writable file. If the immediate delete fails,
        // deletion is deferred until the JVM exits.
        if (file.exists() && file.canWrite() && false == file.delete()) {
            file.deleteOnExit();
        }
    }


    /**
     * @see ImageInfo
     * @return null if the path is empty, the image info cannot be read or loading fails.
     */
    public static ImageHolder loadImageFile(String imgPath, boolean deleteFile) {
        // Null for an empty path, when ImageCodec cannot read the image info or loading fails. Exceptions
        // are swallowed rather than thrown to the caller.
        ImageHolder imageHolder = null;
        try {
            if (!TextUtils.isEmpty(imgPath)) {
                ImageInfo imageInfo = new ImageInfo();
                if (ImageCodec.getImageInfo(imgPath, imageInfo)) {
                    imageHolder = new ImageHolder();
                    imageHolder.allocate(imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getFormat());
                    imageHolder.getImageBuffer().loadFromFile(imgPath);
                }
                // Runs after loadFromFile so the pixels are read before the file goes. It also
                // runs when the info could not be read, but not if an exception skipped it.
                if (deleteFile) {
                    deleteFile(imgPath);
                }
            }
        }
        catch (Exception e) {
            if (imageHolder != null) {
                imageHolder.release();
            }
            imageHolder = null;
        }
        return imageHolder;
    }


    /**
     * @param imgHolder         the source image holder
     * @param releaseHolder     true to release the assigned native object
     * @return                  null if error occurred.
     */
    public static Bitmap createBitmap(ImageHolder imgHolder, boolean releaseHolder) {
        // A null holder throws inside the try and yields null. The int casts assume the width and
        // height fit in an int.
        try {
            Bitmap bitmap = Bitmaps.createBitmap((int) imgHolder.getWidth(), (int) imgHolder.getHeight(), Bitmap.Config.ARGB_8888);
            imgHolder.copyToBitmap(bitmap);
            return bitmap;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            // In finally so the holder is released on success and on failure alike. On success the
            // pixels were already copied into the returned bitmap.
            if (releaseHolder && imgHolder != null) {
                imgHolder.release();
            }
        }
    }


    /**
     * The holder is always released here, so callers get only the Bitmap, or null if loading or
     * decoding failed.
     */
    public static Bitmap loadBitmap(String filePath) {
        ImageHolder imgHolder = loadImageFile(filePath, false);
        return createBitmap(imgHolder, true);
    }

}
