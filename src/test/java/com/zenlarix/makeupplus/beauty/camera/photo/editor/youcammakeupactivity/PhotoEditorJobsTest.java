/*
 * Supplies photo-picking steps that other tests reuse. givenOnePhoto writes a 64x64 JPEG and
 * installs OnePhotoMediaStore as the media store. openFirstAlbum and pickFirstPhoto drive the
 * picker's album and photo grids, and openEditor chains these into an editor that shows the photo.
 * waitFor is the polling loop used across the suite: it alternates real sleeps, which let
 * background threads run, with idling the main looper. photoPath is static state set by
 * givenOnePhoto and read by the provider's query, so givenOnePhoto must run before the picker
 * queries.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import w.dialogs.BusyIndicatorDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorJobsTest {

    /**
     * The id of the single photo; insert hands out PHOTO_ID + 1, so a new id never equals it.
     */
    private static final long PHOTO_ID = 42L;
    /**
     * The id of the only album (bucket), which holds the photo.
     */
    private static final long BUCKET_ID = 7L;
    /**
     * Null until givenOnePhoto writes the file; the provider returns it as the DATA column.
     */
    static String photoPath;

    /** The device's media store holding one photo in one album. */
    public static class OnePhotoMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // With selection args, the first arg must equal PHOTO_ID when the selection starts
            // with the _ID column name, otherwise BUCKET_ID; on a mismatch an empty cursor with
            // the requested columns comes back. For example, "_id=?" with {"42"} gets the row and
            // {"43"} gets none, "bucket_id=?" with {"7"} gets the row, and a query with no args
            // always gets the row.
            if (args != null && !args[0].equals(String.valueOf(selection.startsWith(MediaStore.Images.Media._ID) ? PHOTO_ID : BUCKET_ID))) {
                return cursor;
            }
            // The row is filled in the caller's projection order, so any projection works; unknown
            // columns get 0, and width and height are both 64, matching the written bitmap.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.Media._ID: row[i] = PHOTO_ID; break;
                    case MediaStore.Images.Media.BUCKET_ID: row[i] = BUCKET_ID; break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                    case MediaStore.Images.Media.DATA: row[i] = photoPath; break;
                    case MediaStore.Images.Media.WIDTH: case MediaStore.Images.Media.HEIGHT: row[i] = 64; break;
                    default: row[i] = 0;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; the returned uri carries id 43.
            return ContentUris.withAppendedId(uri, PHOTO_ID + 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a blank bitmap as a JPEG at quality 90 into the app's files dir, records its path,
     * registers the provider under MediaStore.AUTHORITY and grants storage read and write. The
     * stream is closed by try-with-resources before the path is published.
     */
    public static void givenOnePhoto() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 px matches the WIDTH and HEIGHT the provider reports and the image width
            // openEditor waits for.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        photoPath = file.getPath();
        // Registered under the media store authority, this provider answers the app's MediaStore
        // queries.
        Robolectric.setupContentProvider(OnePhotoMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets background loads finish and their results reach the main thread (up to about two minutes on a loaded machine). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 2400 rounds of 50 ms sleep, about 120 s of real time, and each round also advances
        // the main looper by 500 ms so delayed and posted results run. The loop stops as soon as
        // the condition holds.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // If the condition never held, the test fails here instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Lays the list out at a fixed 480x800 so children exist, then returns the clickable part of
     * child 0, the first laid-out row.
     */
    static View firstItem(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return clickable(list.getChildAt(0));
    }

    /** The view of the item that takes the click. */
    static View clickable(View view) {
        // Depth-first: a view that has a click listener, or any view that is not a group, is
        // returned as it is.
        if (view.hasOnClickListeners() || !(view instanceof ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            // The first descendant that has a listener wins; if none has one, the group itself is
            // returned. For example, a row frame with no listener that holds an image with a
            // listener gives the image.
            View child = clickable(((ViewGroup) view).getChildAt(i));
            if (child.hasOnClickListeners()) {
                return child;
            }
        }
        return view;
    }

    /** Opens the first album of the picker and taps its first photo. */
    static void pickFirstPhoto(LibraryPickerActivity picker) throws Exception {
        firstItem(openFirstAlbum(picker)).performClick();
    }

    /** Opens the first album of the picker and returns its photo grid, once it shows photos. */
    static PhotoView openFirstAlbum(LibraryPickerActivity picker) throws Exception {
        ViewGroup library = picker.findViewById(R.id.fragment_library_view);
        AlbumView albums = (AlbumView) library.getChildAt(0);
        // The album adapter fills from the provider, so the test waits for it before tapping; the
        // photo grid is the library's second child.
        waitFor(() -> albums.getAdapter().getItemCount() > 0);
        firstItem(albums).performClick();
        PhotoView photos = (PhotoView) library.getChildAt(1);
        // Both conditions must hold, so a grid that is shown but still empty is never returned.
        waitFor(() -> photos.getVisibility() == View.VISIBLE && photos.getAdapter().getItemCount() > 0);
        return photos;
    }

    /** The editor the picker opens for its first photo, with the photo shown. */
    public static <T extends EditViewActivity> T openEditor(Intent pickIntent, Class<? extends LibraryPickerActivity> pickerClass, Class<T> editorClass) throws Exception {
        // Installs the one-photo store, builds the given picker class, taps its first photo, and
        // checks that the started intent names editorClass before building that editor.
        givenOnePhoto();
        LibraryPickerActivity picker = Robolectric.buildActivity(pickerClass, pickIntent).setup().get();
        pickFirstPhoto(picker);
        Intent editIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(editorClass.getName(), editIntent.getComponent().getClassName());
        T editor = Robolectric.buildActivity(editorClass, editIntent).setup().get();
        // The viewer reports an image width of 64 only once the photo is loaded, so the editor is
        // returned with the photo shown.
        waitFor(() -> editor.getPanZoomViewer().getInfo().imageWidth == 64);
        return editor;
    }

    @Test
    public void launcherPhotoTileOpensPickerAndAPickedPhotoOpensTheEditor() throws Exception {
        givenOnePhoto();
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherNaturalMakeupBtn).performClick();
        Intent pickIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), pickIntent.getComponent().getClassName());

        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, pickIntent).setup().get();
        pickFirstPhoto(picker);

        Intent editIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), editIntent.getComponent().getClassName());
        // StatusManager holds the picked image id, 42 from the provider.
        assertEquals(PHOTO_ID, StatusManager.getInstance().getImageId());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void selectAllInTheOpenAlbumSelectsItsPhotos() throws Exception {
        givenOnePhoto();
        Intent pickIntent = IntentHelper.createLibraryPickerIntent(RuntimeEnvironment.getApplication(), null, new LibraryPickerActivity.State("editView"));
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, pickIntent).setup().get();
        PhotoView photos = openFirstAlbum(picker);

        photos.setMode(PhotoView.Mode.SELECT);
        photos.selectAll();
        // With one photo in the album, select-all must give exactly [42].
        assertEquals(Collections.singletonList(PHOTO_ID), ((PhotoViewAdapter) photos.getAdapter()).getSelectedIds());
    }

    @Test
    public void editorShowsThePhotoWithTheMakeupMenuAndSavesToTheResultPage() throws Exception {
        Intent pickIntent = IntentHelper.createLibraryPickerIntent(RuntimeEnvironment.getApplication(), null, new LibraryPickerActivity.State("editView"));
        EditViewActivity editor = openEditor(pickIntent, LibraryPickerActivity.class, EditViewActivity.class);

        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        // More than one menu entry must be listed.
        assertTrue(menu.getAdapter().getItemCount() > 1);

        editor.findViewById(R.id.saveButton).performClick();
        waitFor(() -> editor.findViewById(R.id.shareBottomPanel).getVisibility() == View.VISIBLE);
        // Saving counts as done once the share panel shows, and the latest toast must be the
        // photo_saved string.
        assertEquals(editor.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherAppGetsAnEditedPhotoOrACancelBack() throws Exception {
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0);
        // A GET_CONTENT image request scoped to this package must resolve to
        // LibraryPickerActivityForIntent; the explicit class set next lets Robolectric build that
        // component.
        assertEquals(LibraryPickerActivityForIntent.class.getName(), handler.activityInfo.name);
        request.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);

        EditViewActivityForIntent editor = openEditor(request, LibraryPickerActivityForIntent.class, EditViewActivityForIntent.class);
        // The first panel loads behind a busy indicator, which takes the back key until it closes.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
        editor.onBackPressed();

        // Pressing back without an edit returns RESULT_CANCELED to the caller and closes the
        // editor.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }
}
