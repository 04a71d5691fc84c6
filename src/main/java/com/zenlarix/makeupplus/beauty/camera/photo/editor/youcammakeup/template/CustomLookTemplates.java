package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.graphics.Bitmap;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.io.IO;
import com.pf.common.utility.PreferenceStore;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The looks the user made: where their files (preview image, details images, content zip) are
 * kept, and which look GUIDs are registered as user-made.
 */
public final class CustomLookTemplates {
    private static final PreferenceStore STORE = new PreferenceStore("template.CustomLookTemplates");
    private static final String KEY_REGISTERED = "REGISTERED_LOOKS";

    private CustomLookTemplates() {
    }

    /** The folder the user-made looks' files are kept in. */
    public static File getFolder() {
        return new File(Globals.getContext().getFilesDir(), "custom_looks");
    }

    public static void prepareFolder() throws IOException {
        final File folder = getFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
    }

    /**
     * Writes the look's preview image as JPEG and returns its path. A write failure is thrown as
     * an IllegalStateException.
     */
    public static String saveImage(final String lookId, final Bitmap bitmap) {
        final File file = new File(getFolder(), lookId + ".jpg");
        FileOutputStream out = null;
        try {
            prepareFolder();
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot encode " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        } finally {
            IO.closeQuietly(out);
        }
        return file.getPath();
    }

    /** Where the content zip of a user-made look is kept. */
    public static String contentZipPath(final String lookId) {
        return new File(getFolder(), lookId + ".zip").getPath();
    }

    /** Records the look as user-made. */
    public static synchronized void register(final String lookId) {
        final Set<String> looks = new HashSet<>(STORE.getStringSet(KEY_REGISTERED, new HashSet<String>()));
        looks.add(lookId);
        STORE.edit().putStringSet(KEY_REGISTERED, looks).apply();
    }

    /** The effects (feature and product) of the look the edit center holds. */
    public static List<YMKPrimitiveData.Effect> getEffects(final DataEditCenter editCenter) {
        return PanelDataCenter.getEffectsOfLook(PanelDataCenter.getLook(editCenter.getLookGuid()));
    }
}
