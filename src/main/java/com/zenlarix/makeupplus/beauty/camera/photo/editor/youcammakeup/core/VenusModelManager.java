/*
 * Copies the versioned native model files from the app assets into internal storage and registers
 * their paths with one lazily created BaseVenus engine. The first call to getPaths() runs
 * ModelPaths.createPaths, which builds the engine, asks it for each model's version, and for every
 * model reuses or copies the matching file. The first call to getModel() runs ModelHolder, which
 * passes those paths to the same engine, so setup happens once per process. Both holders rely on
 * JVM class initialization for this one-time, lazy setup, so an exception there surfaces as an
 * initialization error for the caller.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core;

import android.content.Context;

import com.cyberlink.youcammakeup.jniproxy.StringVector;
import com.pf.common.AppContext;
import com.pf.common.android.AndroidAssets;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.Throwables;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

public class VenusModelManager {
    /**
     * The first call runs the whole file preparation through ModelPaths class initialization, and
     * later calls return that same object.
     */
    public static ModelPaths getPaths() {
        return ModelPaths.instance;
    }

    /**
     * The first call also triggers getPaths(), because initModel reads the prepared paths before
     * configuring the engine.
     */
    public static BaseVenus getModel() {
        return ModelHolder.model;
    }

    /**
     * Registers the hair-dye file for the live mode and forces engine setup if it has not happened
     * yet; a false result is only logged, so callers get no failure signal.
     */
    public static void setHairDyeLiveModelPaths() {
        final String hairDyePath = getPaths().hairDyePath;
        if (!getModel().setHairDyeLiveModelPaths(hairDyePath)) {
            Log.error("VenusModel", "SetHairDyeLiveModelPaths failed: " + hairDyePath, new NotAnError());
        }
    }

    /**
     * The prefix and suffix mark every file name of one model family, and fileName is the current
     * version; deleteOtherVersions uses all three to tell old versions apart.
     */
    private final String prefix;
    private final String suffix;
    private final String fileName;

    private VenusModelManager(final String prefix, final String suffix, final String fileName) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.fileName = fileName;
    }

    /**
     * Returns the absolute path inside venus_model_6/; an existing file is reused without any size
     * or content check, and a copy happens only when the file is missing.
     */
    private static String prepareModelFile(final VenusModelManager model) {
        final Context context = AppContext.getContext();
        final String assetPath = "model/" + model.fileName;
        final String path = getModelDir(context) + model.fileName;
        final File file = new File(path);

        if (!file.exists()) {
            // Cleanup runs only on a miss, such as a first install or a new model version, so an
            // unchanged install deletes nothing.
            deleteStaleModels(context, model);

            try {
                copyModelFile(context, assetPath, file);
            } catch (final IOException e) {
                // Wrapped as unchecked, and createPaths rethrows it, so one failed copy aborts
                // preparation of every path.
                throw new RuntimeException("Cannot copy model. fileName=" + model.fileName, e);
            }
        }

        return path;
    }

    private static void deleteStaleModels(final Context context, final VenusModelManager model) {
        // Removes earlier layout directories: venus_model/ and, through the loop, venus_model_2 to
        // venus_model_5; the bound 6 stops just before the current venus_model_6/.
        FileHelper.delete(new File(resolveInternalPath(context, "venus_model/")));

        for (int i = 2; i < 6; ++i) {
            FileHelper.delete(new File(resolveInternalPath(context, "venus_model_" + i)));
        }

        deleteOtherVersions(context, model);
    }

    private static void deleteOtherVersions(final Context context, final VenusModelManager model) {
        deleteMatchingFiles(new File(getModelDir(context)), new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                // With prefix "acne_seg_init_net_" and suffix ".bin", another version of that
                // model matches and is deleted, while the current file and files of other
                // families, which have a different prefix or suffix, are kept.
                return filename.startsWith(model.prefix) && filename.endsWith(model.suffix) && !filename.equals(model.fileName);
            }
        });
    }

    private static void deleteMatchingFiles(final File dir, final FilenameFilter filter) {
        // listFiles returns null when the directory is missing or cannot be read, which the check
        // below handles.
        final File[] files = dir.listFiles(filter);

        if (files != null) {
            deleteFiles(files);
        }
    }

    private static void deleteFiles(final File ... files) {
        for (final File file : files) {
            Log.debug("VenusModel", "deleteFile=" + file.getAbsolutePath());

            // A warning is logged only if the file still exists afterwards, so a file that was
            // already gone is not reported.
            if (!file.delete()) {
                if (file.exists()) {
                    Log.warn("VenusModel", "Delete file failed. file=" + file.getAbsolutePath());
                }
            }
        }
    }

    private static String getModelDir(final Context context) {
        return resolveInternalPath(context, "venus_model_6/");
    }

    static String resolveInternalPath(final Context context, final String path) {
        // Callers supply any trailing slash; getModelDir ends with "/" so a file name can be
        // appended directly.
        return context.getFilesDir().getAbsolutePath() + "/" + path;
    }

    static void copyModelFile(final Context context, final String assetPath, final File file) throws IOException {
        final File parentFile = file.getParentFile();

        // Creates the model directory on first use; if mkdirs fails and no directory exists, the
        // copy cannot proceed, so an IOException is thrown.
        if (!parentFile.isDirectory()) {
            if (!parentFile.mkdirs()) {
                throw new IOException("Could not create directory at " + parentFile.getAbsolutePath());
            }
        }

        // Up to five attempts swallow a ZipException, and the extra call after the loop lets a
        // sixth ZipException escape; any other IOException escapes at the first attempt that
        // raises it.
        final int maxRetry = 5;

        for (int i = 0; i < maxRetry; ++i) {
            try {
                AndroidAssets.copyAsset(context, assetPath, file);
                return;
            } catch (final ZipException e) {
                // retry
            }
        }

        AndroidAssets.copyAsset(context, assetPath, file);
    }

    /**
     * Each model subclass only fixes one family's prefix and suffix, and takes its file name from
     * the version string the engine reports.
     */
    private static final class AcneLevelModel extends VenusModelManager {
        private AcneLevelModel(final ModelVersions versions) {
            super("acne_level_init_net_", ".bin", versions.acneLevelVersion);
        }
    }

    private static final class AcneSegModel extends VenusModelManager {
        private AcneSegModel(final ModelVersions versions) {
            super("acne_seg_init_net_", ".bin", versions.acneSegVersion);
        }
    }

    private static final class HairDyeModel extends VenusModelManager {
        private HairDyeModel(final ModelVersions versions) {
            super("seg_init_net_", "_android.bin", versions.hairDyeVersion);
        }
    }

    private static final class RegressorModel extends VenusModelManager {
        RegressorModel(final ModelVersions versions) {
            super("YMK_Venus_", ".regressor", versions.regressorVersion);
        }
    }

    private static final class CadeModel extends VenusModelManager {
        CadeModel(final ModelVersions versions) {
            super("YMK_Davinci_", ".cade", versions.cadeVersion);
        }
    }

    private static final class ModelVersions {
        final String cadeVersion;
        final String regressorVersion;
        final String classifierVersion;
        final String hairDyeVersion;
        final String acneSegVersion;
        final String acneLevelVersion;

        /**
         * Reads the versions through three native queries, and all of them must succeed; a nonzero
         * result from the first query is shown in hex in the exception.
         */
        ModelVersions(final BaseVenus venus) {
            {
                StringVector versions = new StringVector();
                final int result = venus.getInternalModelVersion(versions);

                if (result != 0) {
                    throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
                }

                // Index order is assumed to be cade, regressor, classifier here, and segmentation
                // then level in the acne vector below.
                cadeVersion = versions.get(0);
                regressorVersion = versions.get(1);
                classifierVersion = versions.get(2);
            }

            {
                StringVector versions = new StringVector();

                if (!venus.getHairColorModelVersion(versions)) {
                    throw new RuntimeException("GetHairColorModelVersion failed.");
                }

                hairDyeVersion = versions.get(0);
            }

            {
                StringVector versions = new StringVector();

                if (!venus.getAcneDetectionModelVersion(versions)) {
                    throw new RuntimeException("GetAcneDetectionModelVersion failed.");
                }

                acneSegVersion = versions.get(0);
                acneLevelVersion = versions.get(1);
            }

            Log.debug("VenusModel",
                    "cade=" + cadeVersion + ",  regressor=" + regressorVersion + ", classifier=" + classifierVersion + ", hairDye=" + hairDyeVersion + ", acneSeg=" + acneSegVersion + ", acneLevel=" + acneLevelVersion);
        }
    }

    private static class ModelHolder {
        /**
         * Set up on first access through getModel(), after ModelPaths has finished.
         */
        static final BaseVenus model = initModel();

        private static BaseVenus initModel() {
            final ModelPaths paths = getPaths();
            final BaseVenus venus = paths.venus;

            try {
                // Any throwable from this block is logged and rethrown, which fails class
                // initialization; a false result from the hair-dye or acne setters is only logged
                // and does not stop setup.
                venus.setInternalModelPaths(paths.cadePath, paths.regressorPath, paths.classifierPath);

                if (!venus.setHairDyeModelPaths(paths.hairDyePath)) {
                    Log.error("VenusModel", "", new NotAnError("SetHairDyeModelPaths failed" + paths.hairDyePath));
                }

                if (!venus.setAcneDetectionModelPaths(paths.acneSegPath, paths.acneLevelPath)) {
                    Log.error("VenusModel", "", new NotAnError("SetAcneDetectionModelPaths failed" + paths.acneSegPath));
                }
            } catch (final Throwable e) {
                Log.error("VenusModel", "BaseVenus.SetInternalModelPaths()", e);
                throw Throwables.propagate(e);
            }

            return venus;
        }
    }

    private static class ModelPaths {
        static final ModelPaths instance = createPaths();

        final BaseVenus venus;
        final String cadePath;
        final String regressorPath;
        final String classifierPath;
        final String hairDyePath;
        final String acneSegPath;
        final String acneLevelPath;

        private ModelPaths(
                final BaseVenus venus,
                final String cadePath,
                final String regressorPath,
                final String classifierPath,
                final String hairDyePath,
                final String acneSegPath,
                final String acneLevelPath) {
            this.venus = venus;
            this.cadePath = cadePath;
            this.regressorPath = regressorPath;
            this.classifierPath = classifierPath;
            this.hairDyePath = hairDyePath;
            this.acneSegPath = acneSegPath;
            this.acneLevelPath = acneLevelPath;
        }

        private static ModelPaths createPaths() {
            final BaseVenus venus = createVenus();
            // Versions must be read before any file is prepared, because each file name is the
            // engine-reported version.
            final ModelVersions versions = new ModelVersions(venus);
            final String cade;
            final String regressor;
            final String classifier;
            final String hairDye;
            final String acneSeg;
            final String acneLevel;

            try {
                cade = prepareModelFile(new CadeModel(versions));
                regressor = prepareModelFile(new RegressorModel(versions));
                // The classifier is not copied from the assets; it is resolved by the engine only
                // when the engine implements ClassifierModelProvider.
                classifier = getClassifierPath(venus, versions);
                hairDye = prepareModelFile(new HairDyeModel(versions));
                acneSeg = prepareModelFile(new AcneSegModel(versions));
                acneLevel = prepareModelFile(new AcneLevelModel(versions));
            } catch (final Throwable e) {
                throw Throwables.propagate(e);
            }

            return new ModelPaths(venus, cade, regressor, classifier, hairDye, acneSeg, acneLevel);
        }

        private static BaseVenus createVenus() {
            try {
                // Looked up by name; falls back to the base implementation when the factory is unavailable.
                final Class<?> factory = Class.forName("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusFactory");
                // newInstance is called as a static method, so the receiver is null.
                return (BaseVenus) factory.getDeclaredMethod("newInstance").invoke(null);
            } catch (final Throwable e) {
                // A missing class or method, a failed invocation or a failed cast all end here,
                // and the base engine is used instead.
                Log.warn("VenusModel", "newInstance", e);
            }

            return new BaseVenus();
        }

        private static String getClassifierPath(final BaseVenus venus, final ModelVersions versions) {
            if (venus instanceof ClassifierModelProvider) {
                return ((ClassifierModelProvider) venus).resolveClassifier(versions.classifierVersion);
            }
            else {
                // setInternalModelPaths then receives this empty string as the classifier path.
                return "";
            }
        }
    }
}
