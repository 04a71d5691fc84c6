/*
 * Serves template files read-only through content URIs that buildUri produces. openFile first
 * checks that the last path segment is a bare file name and that the URI matches a FileType
 * pattern. resolvePath then maps the match code back to a FileType and asks CustomLookTemplates or
 * LookDetailsExporter for the on-disk path. UriRegistry builds the shared UriMatcher once, at
 * class initialisation, using the authority string resource, with each FileType's ordinal as its
 * match code.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Serves template files read-only through content URIs. Only {@link #openFile} is supported;
 * all other provider operations throw {@link UnsupportedOperationException}.
 */
public class TemplateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // A null segment passes isPlainFileName, so rejecting it is left to the matcher.
        if (!isPlainFileName(uri.getLastPathSegment()) || UriRegistry.matcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(new File(resolvePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static boolean isPlainFileName(final String id) {
        // Rejecting separators, NUL and the "." and ".." names keeps the id from pointing outside
        // the directory that resolvePath targets.
        return id == null || (id.indexOf('/') < 0 && id.indexOf(File.separatorChar) < 0
                && id.indexOf('\0') < 0 && !".".equals(id) && !"..".equals(id));
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static String resolvePath(final Uri uri) {
        final String id = uri.getLastPathSegment();

        // Match codes are FileType ordinals, set in addToMatcher. A URI that matches no pattern
        // gives NO_MATCH (-1), which openFile rejects before calling this.
        final FileType type = FileType.values()[UriRegistry.matcher.match(uri)];

        switch (type) {
            case CONTENT_ZIP:
                return CustomLookTemplates.contentZipPath(id);
            case DETAILS_IMAGE:
                return LookDetailsExporter.lookDetailsPath(id);
            case SOURCE_IMAGE:
                return LookDetailsExporter.lookImagePath(id);
            default:
                // Unreachable while every FileType has a case above; a new constant needs its own
                // case here.
                throw new AssertionError("Dead code");
        }
    }

    public static Uri buildUri(final FileType type, final String id) {
        return Uri.parse("content://" + UriRegistry.getAuthority() + "/" + type.path + id);
    }

    public enum FileType {
        CONTENT_ZIP("URI_CONTENT_ZIP".toLowerCase(Locale.US) + "/"),
        DETAILS_IMAGE("URI_DETAILS".toLowerCase(Locale.US) + "/"),
        SOURCE_IMAGE("URI_USER_PHOTO".toLowerCase(Locale.US) + "/");

        private final String path;
        FileType(final String path) {
            this.path = path;
        }

        void addToMatcher(final UriMatcher matcher) {
            // "*" matches any text within one segment, so only a single segment after the type
            // path matches. The code returned is this constant's ordinal, which resolvePath
            // indexes back into values().
            matcher.addURI(UriRegistry.getAuthority(), path + "*", ordinal());
        }
    }

    private static final class UriRegistry {
        private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        /**
         * Read from resources when UriRegistry is first used (in openFile or buildUri), so Globals
         * must already hold a context by then.
         */
        private static final String authority = Globals.getContext().getString(R.string.template_provider_authorities);

        static String getAuthority() {
            return authority;
        }

        static {
            for (final FileType type : FileType.values()) {
                type.addToMatcher(matcher);
            }
        }
    }
}
