/* Stand-in for the maker's common library: file copy, delete and name helpers (on commons-io). */
package com.pf.common.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at the path.
     */
    public static boolean delete(File file) {
        if (file == null) {
            return true;
        }
        org.apache.commons.io.FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    public static boolean deleteRecursively(File file) {
        return delete(file);
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteQuietly(File file) {
        return delete(file);
    }

    public static boolean deleteDirectory(File directory) {
        return delete(directory);
    }

    /**
     * Copies a file, or a folder with everything in it.
     */
    public static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            org.apache.commons.io.FileUtils.copyDirectory(from, to);
        } else {
            org.apache.commons.io.FileUtils.copyFile(from, to);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }

    /**
     * Moves a folder; the target is replaced.
     */
    public static void moveFolder(File from, File to) throws IOException {
        delete(to);
        org.apache.commons.io.FileUtils.moveDirectory(from, to);
    }

    public static String getExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    public static String getBaseName(String fileName) {
        return FilenameUtils.getBaseName(fileName);
    }

    /**
     * The file system path behind a file: or content: uri, or null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                Log.d("FileHelper", "getPath " + uri, e);
            }
        }
        return null;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }
}
