/*
 * Builds the local paths for downloaded content, thumbnails and temporary files, and creates the
 * empty target files for downloads. Every path starts from one of two roots: the storage root for
 * kept downloads, or the cache root for thumbnails. Both roots are chosen by
 * isExternalStorageUsed, and temp paths start from TempFolderHelper instead. Paths built from a
 * request join its folder, id and version, so each version of an item gets its own name. Only the
 * create methods touch the disk; they make the parent folders before creating the file.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.request.BaseNetworkRequest;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public enum DownloadFolderHelper
{
    ;

    /**
     * Fixed to false, so both root getters below always return the internal folders.
     */
    public static boolean isExternalStorageUsed()
    {
        return false;
    }

    public static String getStorageRootFolder()
    {
        return isExternalStorageUsed() ?
                Globals.getExternalFolder() :
                Globals.getInternalFolder();
    }

    /**
     * The cache root, used for thumbnail paths; kept downloads use getStorageRootFolder instead.
     */
    public static String getPreferredRootFolder()
    {
        return isExternalStorageUsed() ?
                Globals.getExternalCacheFolder()
                :
                Globals.getInternalCacheFolder();
    }

    public static String getDownloadFolder()
    {
        return getStorageRootFolder() + "/download";
    }

    /**
     * The folder a downloaded look is unpacked into: its guid under the looks category, the same
     * place the look download task writes to.
     */
    public static String getDownloadFolder(final MakeupItemMetadata look)
    {
        return getDownloadFolder() + "/" + CategoryType.toCategoryName(CategoryType.LOOKS) + "/" + look.getGuid();
    }

    public static String getInplaceFolder()
    {
        return getDownloadFolder() + "/inplace";
    }

    public static String getIdSystemDataFolder()
    {
        return getDownloadFolder() + "/id_system_data";
    }

    public static String getDownloadFilePathWithName(final BaseNetworkRequest request)
    {
        // Example: folder "looks", id "42" and version "3" give <storage
        // root>/download/looks/42_3; writing "/download" out here gives the same prefix as
        // getDownloadFolder.
        return getStorageRootFolder() + "/download" + "/" + request.getFolder() + "/" + request.getId() + "_" + request.getVersion();
    }

    public static String getDownloadFilePathWithFileName(final BaseNetworkRequest request)
    {
        // Adds the last segment of the URI path to the name from getDownloadFilePathWithName, so a
        // URI path ending in /img/a.png gives .../42_3_a.png.
        return getStorageRootFolder() + "/download" + "/" + request.getFolder() + "/" + request.getId() + "_" + request.getVersion() + "_" + new File(request.getUri().getPath()).getName();
    }

    public static String getTempDownloadFilePath(final BaseNetworkRequest request)
    {
        // Same layout as getDownloadFilePathWithName, but under the temp folder instead of the
        // storage root.
        return TempFolderHelper.getTempFolder() + "/download" + "/" + request.getFolder() + "/" + request.getId() + "_" + request.getVersion();
    }

    public static String getAcneAnimationFolder()
    {
        return getStorageRootFolder() + "/download/acne_animation";
    }

    public static String getTempAcneAnimationFolder()
    {
        return TempFolderHelper.getTempFolder() + "/download/acne_animation";
    }

    /** The downloaded acne animation zip, kept in the temp folder until it is unzipped. */
    public static String getAcneZipPath()
    {
        return getTempAcneAnimationFolder() + "/acne_animation.zip";
    }

    public static String getLauncherBannerFolder()
    {
        return getStorageRootFolder() + "/download/launcher_banner";
    }

    public static String getThumbnailPath(final YMKNetworkAPI.TimedEndpoint thumbnail)
    {
        // Only the path part of the URI is used; host and query do not affect the local name.
        final File remoteFile = new File(thumbnail.getUri().getPath());
        final StringBuilder sb = new StringBuilder();
        sb.append(getPreferredRootFolder()).append("/").append(thumbnail.getName())
                .append("/").append("thumbnail").append(null == thumbnail.getExtra() ? "/" + thumbnail.getTimestamp() : "/" + thumbnail.getExtra())
                .append("/").append(remoteFile.getPath().hashCode()).append("_").append(remoteFile.getName());

        return sb.toString();
    }

    public static String getCachedThumbnailPath(final YMKNetworkAPI.ServiceEndpoint thumbnail)
    {
        final File remoteFile = new File(thumbnail.getUri().getPath());

        // Has no timestamp or extra, so the path depends only on domain, name and remote path, and
        // a file cached once keeps the same path.
        return getPreferredRootFolder() + "/" + thumbnail.getDomain() + "/thumbnail/" + thumbnail.getName()
                + "/" + remoteFile.getPath().hashCode() + "_" + remoteFile.getName();
    }

    /**
     * The cached folder of one request, from its category folder, id and version; the URI is not
     * read, so requests without one work too.
     */
    public static String getCachedThumbnailPath(final BaseNetworkRequest request)
    {
        return getPreferredRootFolder() + "/" + request.getFolder() + "/thumbnail/" + request.getId() + "_" + request.getVersion();
    }

    public static File createTempDownloadFile(final URI uri) throws IOException {
        final File sourceFile = new File(uri.getPath());
        // The System.nanoTime value gives each call its own subfolder, so two downloads of files
        // with the same name get separate paths.
        final String targetFile =
                TempFolderHelper.getTempFolder() + "/download" + "/" + System.nanoTime() + "/" + sourceFile.getName();
        // The parent folders are made before the empty file is created; both boolean results are
        // ignored, so an existing file is returned as it is.
        final File file = new File(targetFile);
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        //noinspection ResultOfMethodCallIgnored
        file.createNewFile();
        return file;
    }

    public static File createTempDownloadFileOrNull(final URI uri) {
        try {
            // Catches every Throwable, including a NullPointerException when the URI has no path,
            // and returns null instead.
            return createTempDownloadFile(uri);
        } catch (final Throwable ignore) {
            return null;
        }
    }

    public static File createDownloadFile(final String downloadFolder, final URI uri) throws IOException {
        final File sourceFile = new File(uri.getPath());
        // Unlike the temp version there is no per-call subfolder, so the same file name always
        // maps to the same file under downloadFolder/download.
        final File file = new File(downloadFolder + "/download" + "/" + sourceFile.getName());
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        //noinspection ResultOfMethodCallIgnored
        file.createNewFile();
        return file;
    }

    public static File createDownloadFileOrNull(final String downloadFolder, final URI uri) {
        try {
            return createDownloadFile(downloadFolder, uri);
        } catch (final Throwable ignore) {
            return null;
        }
    }
}
