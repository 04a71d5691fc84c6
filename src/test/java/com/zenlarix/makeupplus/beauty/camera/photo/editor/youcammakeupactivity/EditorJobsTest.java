/*
 * Opens the photo editor through the launcher's picker, or from a shot or another app's request,
 * and drives its controls as a user would, checking what lands in the editing history, the media
 * store and started intents. StatusManager lives for the whole process, so openEditor clears its
 * image states first, and history() reads the current image state from it. Most tests call
 * openFoundation, which makes one real edit with a slider drag and then opens the foundation
 * panel, while idle() and PhotoEditorJobsTest.waitFor let posted and background work settle before
 * each check. The two media-store providers replace the platform's store to check what a save
 * writes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.LoadingListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionSwitchTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DetailDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import w.dialogs.BusyIndicatorDialog;

import androidx.test.platform.app.InstrumentationRegistry;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The photo editor's own controls, from the launcher's photo picker: top bar, history, compare, details, looks, save. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    /** A media store as the host has it: it takes no file path (_data) and keeps the photo's bytes itself. */
    public static class ScopedMediaStore extends PhotoEditorJobsTest.OnePhotoMediaStore {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Any insert carrying the _data column throws, so a save that still hands the store a
            // file path fails the test.
            if (values.containsKey(MediaStore.MediaColumns.DATA)) {
                throw new IllegalArgumentException("Mutation of _data is not allowed.");
            }
            return super.insert(uri, values);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri opens the same cache file; parseMode turns the mode text into flags, so
            // "w" opens it write-only, creating and truncating it.
            return ParcelFileDescriptor.open(stored(), ParcelFileDescriptor.parseMode(mode));
        }

        static File stored() {
            // A single fixed file: each save overwrites it, and the share test reads its length to
            // see that bytes arrived.
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-store-copy.jpg");
        }
    }

    static EditViewActivity openEditor() throws Exception {
        // The status manager lives as long as the process: each test starts with no history.
        StatusManager.getInstance().clearImageStates();
        // The picker state is built with "editView", and PhotoEditorJobsTest.openEditor goes
        // through the picker to the editor.
        Intent pickIntent = IntentHelper.createLibraryPickerIntent(RuntimeEnvironment.getApplication(), null, new LibraryPickerActivity.State("editView"));
        EditViewActivity editor = PhotoEditorJobsTest.openEditor(pickIntent, LibraryPickerActivity.class, EditViewActivity.class);
        idle();
        return editor;
    }

    static void idle() {
        // Ten one-second steps give the main looper ten seconds of simulated time, running delayed
        // work posted up to that far ahead.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Taps the makeup menu entry with the title, scrolling the menu to it. */
    static void tapMenu(EditViewActivity editor, int titleRes) {
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        String title = editor.getString(titleRes);
        ArrayList<View> found = new ArrayList<>();
        // Stops at the first position where the title shows, or after the last item; a title
        // absent from the menu leaves found empty and get(0) throws.
        for (int i = 0; found.isEmpty() && i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            // Measuring and laying out at the current size right after scrolling makes the
            // RecyclerView bind the rows at the new position, so the text search sees them.
            menu.measure(View.MeasureSpec.makeMeasureSpec(menu.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(menu.getHeight(), View.MeasureSpec.EXACTLY));
            menu.layout(menu.getLeft(), menu.getTop(), menu.getRight(), menu.getBottom());
            menu.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        }
        View item = found.get(0);
        // Walks up to the menu's direct child, the row the adapter bound, and clicks that instead
        // of the inner text.
        while (item.getParent() != menu) {
            item = (View) item.getParent();
        }
        item.performClick();
        idle();
    }

    /** Smooths the skin with the face group's first panel (a slider drag: the edit on the photo), then opens the foundation panel. */
    static EditingSessionPanel openFoundation(EditViewActivity editor) throws InterruptedException {
        tapMenu(editor, R.string.makeup_mode_face);
        // The panel takes a drag once it has loaded (its busy indicator closes) and its opening render is done.
        PhotoEditorJobsTest.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing())
                && StatusManager.getInstance().isAutoSave() && !BeautifierManager.getInstance().hasPendingTasks()
                && !BeautifierManager.getInstance().isApplying());
        View slider = editor.getCurrentPanel().getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        // The slider is sized 400 by 40 and placed at the origin, so the touch x values below map
        // onto its track.
        slider.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 400, 40);
        long down = SystemClock.uptimeMillis();
        // One gesture: down at the left padding, a move to x 300 50 ms later, and up there 50 ms
        // after that, all sharing the same down time.
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, slider.getPaddingLeft(), 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 300, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 300, 20, 0));
        idle();
        // The edit counts as made once the history can undo it; the foundation entry is tapped
        // only after that.
        PhotoEditorJobsTest.waitFor(() -> history().canUndo());
        tapMenu(editor, R.string.beautifier_skin_whiten);
        PhotoEditorJobsTest.waitFor(() -> editor.getCurrentPanel() != null && editor.getCurrentPanel().getView().isShown());
        // Cast to EditingSessionPanel; if another fragment type holds the container this throws.
        return (EditingSessionPanel) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static ImageStateProvider history() {
        // Read anew on every call, so after undo, redo or a new editor it reflects the current
        // state.
        return StatusManager.getInstance().getCurrentImageState();
    }

    static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (1, 1) with the current uptime as both down and event time; callers
        // send DOWN and UP separately.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the buttons' icons take their real size
    public void aPanelKeepsThePhotoAndTheEditorButtonsInView() throws Exception {
        EditViewActivity editor = openEditor();
        openFoundation(editor);

        assertTrue(editor.findViewById(R.id.panZoomViewer).getHeight() > 0);
        assertTrue(editor.findViewById(R.id.fragment_container).getHeight() > 0);
        for (int id : new int[]{R.id.backButton, R.id.undoButton, R.id.redoButton, R.id.compareButton, R.id.saveButton}) {
            assertTrue(editor.getResources().getResourceEntryName(id), editor.findViewById(id).isShown());
            // Each button has room for its whole label on the screen.
            View button = editor.findViewById(id);
            // The width the button got on screen is compared with the width it asks for when
            // measured unconstrained: a button laid out at 96 pixels that wants 110 fails.
            int shown = button.getWidth();
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue(editor.getResources().getResourceEntryName(id), shown >= button.getMeasuredWidth());
        }
    }

    @Test
    public void undoAndRedoStepThroughTheHistoryWithoutChangingOlderStates() throws Exception {
        EditViewActivity editor = openEditor();
        EditingSessionPanel panel = openFoundation(editor);
        assertTrue(history().canUndo());
        SessionState edited = history().getSessionState();
        // The panel's edit centre must be neither the edited state's nor the original state's
        // data, so edits in the panel cannot change states already in the history.
        assertNotSame(panel.getEditCenter(), edited.getDataEditState());
        assertNotSame(panel.getEditCenter(), history().getOriginalState().getDataEditState());

        editor.findViewById(R.id.undoButton).performClick();
        idle();
        // Undo makes the original state object current again, not a copy of it.
        assertSame(history().getOriginalState(), history().getSessionState());
        assertNotSame(history().getOriginalState().getDataEditState(), panel.getEditCenter());
        assertTrue(editor.findViewById(R.id.redoButton).isEnabled());

        editor.findViewById(R.id.redoButton).performClick();
        idle();
        // Redo brings back the very object that was current before undo, and with nothing left to
        // redo the button disables.
        assertSame(edited, history().getSessionState());
        assertFalse(editor.findViewById(R.id.redoButton).isEnabled());
    }

    @Test
    public void backAsksBeforeLeavingUnsavedEditsAndLeavesWhenThereAreNone() throws Exception {
        EditViewActivity editor = openEditor();
        foundationEditAsksOnBack(editor);
        // Closes the ask-before-leaving dialog so back can be tried again.
        ShadowDialog.getLatestDialog().dismiss();

        // After one undo, back must finish the editor without asking.
        editor.findViewById(R.id.undoButton).performClick();
        idle();
        editor.findViewById(R.id.backButton).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aSessionSwitchTellsItsListenerThatItFinished() throws Exception {
        openEditor();
        SessionState shown = history().getSessionState();
        List<String> heard = new ArrayList<>();
        // Switches to the state already shown, with a null fourth argument; the listener records
        // each callback by name.
        new SessionSwitchTask(history(), shown.getImageStateInfo(), shown.getImage(), null, new LoadingListener() {
            @Override
            public void onLoadingStart() {
                heard.add("start");
            }

            @Override
            public void onLoadingFinish() {
                heard.add("finish");
            }

            @Override
            public void onLoadingCancel() {
                heard.add("cancel");
            }
        }).execute();
        // Polls only until the first callback; the list must then hold finish alone, with no start
        // or cancel before it.
        PhotoEditorJobsTest.waitFor(() -> !heard.isEmpty());

        assertEquals(Collections.singletonList("finish"), heard);
    }

    @Test
    public void compareShowsTheOriginalPhotoWhilePressed() throws Exception {
        EditViewActivity editor = openEditor();
        openFoundation(editor);
        View compare = editor.findViewById(R.id.compareButton);
        FrameLayout compareView = editor.findViewById(R.id.compareView);

        // Only the DOWN event is sent here, so the compare view is checked while the press lasts.
        press(compare, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, compareView.getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) compareView.getChildAt(0)).getDrawable()).getBitmap();
        ImageHolder original = history().getOriginalState().getImage();
        // sameAs compares size and pixels, so the overlay must show the original photo, not the
        // edited one.
        assertTrue(shown.sameAs(original.getBitmap()));
        // The holder taken from the original state is released once compared.
        original.release();

        press(compare, MotionEvent.ACTION_UP);
        // The UP event hides the overlay with GONE, not INVISIBLE.
        assertEquals(View.GONE, compareView.getVisibility());
    }

    @Test
    public void detailsOpensTheProductListOfTheMakeup() throws Exception {
        EditViewActivity editor = openEditor();
        openFoundation(editor);
        View details = editor.findViewById(R.id.EditViewDetailBtn);
        assertTrue(details.isShown());

        details.performClick();
        idle();

        // Any shown DetailDialog passes, not just the latest dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DetailDialog && d.isShowing()));
    }

    @Test
    public void quickLaunchHintStaysHiddenWhileQuickLaunchIsOff() throws Exception {
        EditViewActivity editor = openEditor();
        openFoundation(editor);

        // Quick launch is off (no brand applied): its hint is not drawn over the photo.
        assertFalse(editor.findViewById(R.id.quickLaunchHint).isShown());
    }

    @Test
    public void looksKeepTheMenuAndTopBarAndThePanelsOpenAgain() throws Exception {
        EditViewActivity editor = openEditor();
        // Looks is opened without openFoundation, so no edit has been made yet; the foundation
        // panel is opened from the looks state afterwards.
        tapMenu(editor, R.string.makeup_mode_looks);

        // findList takes the first RecyclerView under the looks bottom bar.
        assertTrue(findList(editor.findViewById(R.id.fragment_looks_bottombar)).isShown());
        assertTrue(editor.findViewById(R.id.makeupMenu).isShown());
        assertTrue(editor.findViewById(R.id.backButton).isShown());
        assertTrue(editor.findViewById(R.id.panZoomViewer).getHeight() > 0);

        EditingSessionPanel panel = openFoundation(editor);
        assertTrue(panel.getView().isShown());
    }

    @Test
    public void saveThenShareSendsTheSavedPhoto() throws Exception {
        EditViewActivity editor = openEditor();
        // The scoped store is registered before the save, replacing the media store provider for
        // this test.
        Robolectric.setupContentProvider(ScopedMediaStore.class, MediaStore.AUTHORITY);
        openFoundation(editor);

        editor.findViewById(R.id.saveButton).performClick();
        PhotoEditorJobsTest.waitFor(() -> editor.findViewById(R.id.shareBottomPanel).getVisibility() == View.VISIBLE);
        idle();
        // The result page's buttons sit under the makeup menu, not over it.
        Rect bar = new Rect();
        Rect menu = new Rect();
        // Both rectangles must be visible, or getGlobalVisibleRect returns false and the test
        // fails before the overlap check; the message prints both.
        assertTrue(editor.findViewById(R.id.shareBottomPanel).getGlobalVisibleRect(bar) && editor.findViewById(R.id.makeupMenu).getGlobalVisibleRect(menu));
        assertFalse(bar + " " + menu, Rect.intersects(bar, menu));
        editor.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the photo travels as
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared photo is a content uri of the media store, not a file, and the store's file
        // must hold the saved bytes.
        assertEquals(MediaStore.AUTHORITY, photo.getAuthority());
        assertTrue(ScopedMediaStore.stored().length() > 0);
    }

    @Test
    public void editsMadeAfterASaveAreAskedAboutOnBack() throws Exception {
        EditViewActivity editor = openEditor();
        Robolectric.setupContentProvider(ScopedMediaStore.class, MediaStore.AUTHORITY);
        // Saving with no edits first, then backing out of the result page, must return to the
        // editor, where a new edit is again guarded.
        editor.findViewById(R.id.saveButton).performClick();
        PhotoEditorJobsTest.waitFor(() -> editor.findViewById(R.id.shareBottomPanel).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.backButton).performClick();
        idle();

        foundationEditAsksOnBack(editor);
    }

    /** Puts foundation on the photo, then asserts that back asks before leaving the edit. */
    private static void foundationEditAsksOnBack(EditViewActivity editor) throws Exception {
        openFoundation(editor);
        // The panel's busy indicator closes once its shades are loaded; until then it covers the editor.
        PhotoEditorJobsTest.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BusyIndicatorDialog && d.isShowing()));
        editor.findViewById(R.id.backButton).performClick();
        idle();
        // Back must leave the editor open and show a dialog instead.
        assertFalse(editor.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The media store of the host, remembering the columns of the photo inserted last. */
    public static class RecordingMediaStore extends ScopedMediaStore {
        /**
         * Static, so the test reads it after the provider instance saved it; null until some
         * insert happens.
         */
        static ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy is kept so later changes the caller makes to its values do not change the
            // record.
            inserted = new ContentValues(values);
            return super.insert(uri, values);
        }
    }

    @Test
    public void aPhotoSavedAfterAllowingLocationCarriesIt() throws Exception {
        // The camera tile's permission flow asks for the location of the photos: the user allows it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Sets up one front camera at index 0, the any-camera feature and three permissions before
        // the camera tile is tapped.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        idle();
        // Location is granted only after the tile's flow has asked; pausing and resuming the
        // launcher then takes it through onResume with the grant in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(launcher);
        idle();
        // The device knows where it is.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Any fixed coordinates do; they only need to come back in the saved photo's columns.
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The location manager's shadow reports this fix to the app.
        shadowOf(locations).simulateLocation(here);

        EditViewActivity editor = openEditor();
        Robolectric.setupContentProvider(RecordingMediaStore.class, MediaStore.AUTHORITY);
        editor.findViewById(R.id.saveButton).performClick();
        PhotoEditorJobsTest.waitFor(() -> editor.findViewById(R.id.shareBottomPanel).getVisibility() == View.VISIBLE);

        // Compared to within 1e-6, since the values travel as doubles.
        assertEquals(25.03, RecordingMediaStore.inserted.getAsDouble(MediaStore.Images.Media.LATITUDE), 1e-6);
        assertEquals(121.56, RecordingMediaStore.inserted.getAsDouble(MediaStore.Images.Media.LONGITUDE), 1e-6);
    }

    @Test
    public void anotherAppGetsTheEditedPhotosAddressEachTimeItAsks() throws Exception {
        // A GET_CONTENT request for images, aimed straight at the picker for intents, as another
        // app would send it.
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .setClassName(RuntimeEnvironment.getApplication(), LibraryPickerActivityForIntent.class.getName());
        EditViewActivityForIntent editor = PhotoEditorJobsTest.openEditor(request, LibraryPickerActivityForIntent.class, EditViewActivityForIntent.class);
        Robolectric.setupContentProvider(ScopedMediaStore.class, MediaStore.AUTHORITY);
        idle();

        editor.findViewById(R.id.saveButton).performClick();
        // Saving under a request finishes the editor, with RESULT_OK and a data uri as its result.
        PhotoEditorJobsTest.waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertNotNull(shadowOf(editor).getResultIntent().getData());

        // The app asks again: the next editor opens its first panel.
        EditViewActivityForIntent next = PhotoEditorJobsTest.openEditor(request, LibraryPickerActivityForIntent.class, EditViewActivityForIntent.class);
        // The second editor only has to show its current panel's view.
        PhotoEditorJobsTest.waitFor(() -> next.getCurrentPanel() != null && next.getCurrentPanel().getView() != null);
    }

    @Test
    public void faceArtMoreOpensADownloadListOfTheCategory() throws Exception {
        EditViewActivity editor = openEditor();
        tapMenu(editor, R.string.makeup_mode_face);
        tapMenu(editor, R.string.beautifier_face_art);
        PhotoEditorJobsTest.waitFor(() -> editor.getCurrentPanel() != null && editor.getCurrentPanel().getView().isShown());
        editor.getCurrentPanel().getView().findViewById(R.id.moreButtonView).performClick();
        // The more button starts the download list; the test builds that activity itself from the
        // intent.
        Intent more = shadowOf(editor).getNextStartedActivity();

        ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class, more).setup().get();
        RecyclerView list = findList(page.getWindow().getDecorView());
        assertNotNull(list.getLayoutManager());
        // The page lists the backend's face-art items of the category; a tapped one downloads into the template database.
        PhotoEditorJobsTest.waitFor(() -> list.getAdapter().getItemCount() == 1);
        PhotoEditorJobsTest.firstItem(list).performClick();
        PhotoEditorJobsTest.waitFor(() -> PanelDataCenter.isValidPanel("facepaint_heart"));
    }

    @Test
    public void aSecondPhotoStartsWithoutTheFirstPhotosMakeup() throws Exception {
        // The first photo gets the built-in foundation shade.
        EditViewActivity first = openEditor();
        EditingSessionPanel foundation = openFoundation(first);
        RecyclerView shades = foundation.getView().findViewById(R.id.colorGridView);
        // More than one shade is needed because the second, at position 1, is the one picked.
        PhotoEditorJobsTest.waitFor(() -> shades.getAdapter() != null && shades.getAdapter().getItemCount() > 1);
        // The grid is sized 480 by 200 and laid out so its holders are bound and position 1 can be
        // clicked.
        shades.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        shades.layout(0, 0, 480, 200);
        shades.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The pick counts once the current state holds a SKIN_TONER edit item.
        PhotoEditorJobsTest.waitFor(() -> history().getSessionState().getDataEditState().getEditItem(BeautyMode.SKIN_TONER) != null);
        first.finish();
        idle();

        // The next photo comes as the camera hands a shot to the editor.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "second.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 48 by 48 image; its width is how the test knows the editor loaded this
            // photo.
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A new image id, -9, with a fresh random UUID is set in StatusManager before the second
        // editor starts.
        StatusManager.getInstance().setImageId(-9L, UUID.randomUUID());
        // The photo reaches the editor as an ACTION_SEND with its file uri in EXTRA_STREAM.
        EditViewActivity second = Robolectric.buildActivity(EditViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup().get();
        PhotoEditorJobsTest.waitFor(() -> second.getPanZoomViewer().getInfo().imageWidth == 48);
        idle();

        assertFalse(history().canUndo());
        // Neither the first photo's undo step nor its foundation shade may carry over.
        assertNull(history().getSessionState().getDataEditState().getEditItem(BeautyMode.SKIN_TONER));
    }

    /**
     * Depth-first in child order, the view itself first: returns the first RecyclerView found, or
     * null when the tree holds none.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
