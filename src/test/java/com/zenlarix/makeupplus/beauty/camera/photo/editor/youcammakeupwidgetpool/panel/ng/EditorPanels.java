package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ActionSelectActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.DetailDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ToggleState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.MenuGroupItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu.SubItem;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Opens the photo editor and taps its makeup menu the way a user does, for the panel tests. */
final class EditorPanels {

    private EditorPanels() {
    }

    /** Opens the editor on a photo file the way the launcher hands over a captured photo, and waits until the photo shows and the editor has opened its first panel, as a user waits for the loading to end. */
    static EditViewActivity openEditor() throws Exception {
        EditViewActivity editor = (EditViewActivity) AppHost.start(editorIntent());
        AtomicBoolean shown = new AtomicBoolean();
        editor.readyObservable().subscribe(ready -> shown.set(true));
        PhotoEditorJobsTest.waitFor(shown::get);
        idle();
        return editor;
    }

    /** The intent that hands the editor a photo file, as the launcher hands over a captured photo. */
    static Intent editorIntent() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 190, 170));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StatusManager.getInstance().setImageId(-9L, UUID.randomUUID());
        return new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
    }

    /** Opens the editor, taps the menu group and then its entry; returns the panel shown. */
    static Fragment openPanel(int groupTitle, int itemTitle) throws Exception {
        return openPanel(openEditor(), groupTitle, itemTitle);
    }

    /** The launcher's Makeup tile, with storage allowed: the picker, then a picked photo opens the editor. */
    static EditViewActivity openEditorFromMakeupTile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherNaturalMakeupBtn).performClick();
        return PhotoEditorJobsTest.openEditor(shadowOf(launcher).getNextStartedActivity(), LibraryPickerActivity.class, EditViewActivity.class);
    }

    /** A try-it link to a SKU, taken as the user takes it: the link, the photo library in the choice, then a picked photo opens the editor. */
    static EditViewActivity openEditorFromSkuLink(String url) throws Exception {
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class, AppHost.intentFor(url, "")).setup().get();
        idle();
        Activity choice = Robolectric.buildActivity(ActionSelectActivity.class, shadowOf(link).getNextStartedActivity()).setup().get();
        assertTrue(choice.findViewById(R.id.itemPhotoLibrary).performClick());
        return PhotoEditorJobsTest.openEditor(shadowOf(choice).getNextStartedActivity(), LibraryPickerActivity.class, EditViewActivity.class);
    }

    /** Starts the app from the launcher, whose start-up download brings the backend's SKUs, then opens the editor on a photo. */
    static EditViewActivity openEditorWithCatalogue() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));
        // The user opens the editor once the start-up download has brought the catalogue's SKUs.
        for (String sku : new File("stubs/backend/catalogue/skus").list()) {
            PhotoEditorJobsTest.waitFor(() -> SkuManager2.getInstance().isSkuReady(sku, false));
        }
        return openEditor();
    }

    /**
     * Taps the menu group of the editor and then its entry, each once the panel the last tap opened is shown and loaded, as a user
     * sees it come (the menu enters no other panel while one is coming in or loading its list); returns the panel shown.
     */
    static Fragment openPanel(EditViewActivity editor, int groupTitle, int itemTitle) throws Exception {
        waitForPanel(editor, ((MenuGroupItem) tapMenuItem(editor, groupTitle)).getSubItem(0).getBeautyMode());
        waitForPanel(editor, ((SubItem) tapMenuItem(editor, itemTitle)).getBeautyMode());
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the editor has entered the panel of the mode and the panel, where it loads its list first, has loaded it. */
    static void waitForPanel(EditViewActivity editor, BeautyMode mode) throws Exception {
        PhotoEditorJobsTest.waitFor(() -> StatusManager.getInstance().isAutoSave() && editor.getCurrentPanel() != null
                && editor.getCurrentPanel().getBeautyMode() == mode
                && (!(editor.getCurrentPanel() instanceof ToggleState) || ((ToggleState) editor.getCurrentPanel()).isAvailable()));
    }

    /** Taps the panel's brand icon (on screen, with room for its row), then the brand with the name in its menu (its row scrolled into view and laid out on screen, whole where the list has room for it), then the brand's first product line. */
    static void chooseBrand(Fragment panel, String brand) throws Exception {
        settle();
        View button = panel.getView().findViewById(R.id.toolView);
        // The panel lays its brand icon out once it has bound its brand, which can come after the renders settle.
        PhotoEditorJobsTest.waitFor(() -> button.isShown() && button.getGlobalVisibleRect(new Rect()) && button.getHeight() > 0);
        button.performClick();
        idle();
        RecyclerView brands = listWith(panel.getView(), R.id.skuVendorMenu, 2);
        View row = null;
        for (int i = 0; row == null && i < brands.getAdapter().getItemCount(); i++) {
            // The user scrolls the list to each row in turn, where the menu has less room than its rows.
            brands.scrollToPosition(i);
            idle();
            ArrayList<View> named = new ArrayList<>();
            brands.findViewHolderForAdapterPosition(i).itemView.findViewsWithText(named, brand, View.FIND_VIEWS_WITH_TEXT);
            row = named.isEmpty() ? null : brands.findViewHolderForAdapterPosition(i).itemView;
        }
        Rect shown = new Rect();
        // Whole, or over the list's whole height where the list (its room shared with the menu's Done) is shorter than a row.
        assertTrue(row != null && row.getHeight() > 0 && row.getGlobalVisibleRect(shown) && shown.height() == Math.min(row.getHeight(), brands.getHeight()));
        row.performClick();
        idle();
        tapRow(listWith(panel.getView(), R.id.skuSeriesGridView, 1), 0);
        settle();
    }

    /** The edit the panel's photo holds for the mode, or null. */
    static DataEditCenter.EditCenterListener editOf(Fragment panel, BeautyMode mode) {
        return ((EditingSessionPanel) panel).getEditCenter().getEditItem(mode);
    }

    /** The row of the colour list that shows the palette, once it shows it. */
    static int indexOf(RecyclerView colours, String paletteGuid) throws Exception {
        int[] row = {-1};
        PhotoEditorJobsTest.waitFor(() -> {
            ColorListAdapter<?, ?> adapter = (ColorListAdapter<?, ?>) colours.getAdapter();
            for (int i = 0; row[0] < 0 && i < adapter.getItemCount(); i++) {
                row[0] = paletteGuid.equals(adapter.getItemAt(i).getPaletteGuid()) ? i : -1;
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /** The palette of the panel's edit of the mode, or null when it has none. */
    static String paletteOf(Fragment panel, BeautyMode mode) {
        DataEditCenter.EditCenterListener edit = editOf(panel, mode);
        return edit != null && !TextUtils.isEmpty(edit.getPaletteGuid()) ? edit.getPaletteGuid() : null;
    }

    /** Taps the menu entry with the title (scrolling the menu to it, once the menu lists it) and lets the editor settle; returns the menu's item of the entry. */
    static Object tapMenuItem(EditViewActivity editor, int titleRes) throws Exception {
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        String title = editor.getString(titleRes);
        ArrayList<View> found = new ArrayList<>();
        PhotoEditorJobsTest.waitFor(() -> {
            for (int i = 0; found.isEmpty() && menu.getAdapter() != null && i < menu.getAdapter().getItemCount(); i++) {
                menu.scrollToPosition(i);
                menu.measure(View.MeasureSpec.makeMeasureSpec(menu.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(menu.getHeight(), View.MeasureSpec.EXACTLY));
                menu.layout(menu.getLeft(), menu.getTop(), menu.getRight(), menu.getBottom());
                menu.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            }
            return !found.isEmpty();
        });
        View item = found.get(0);
        while (item.getParent() != menu) {
            item = (View) item.getParent();
        }
        Object entry = ((FlexibleAdapter<?>) menu.getAdapter()).getItem(menu.getChildAdapterPosition(item));
        item.performClick();
        idle();
        return entry;
    }

    /** One downloaded palette of the feature (colours in shades of red) with one pattern linked to it, as the download puts them. */
    static void givenPaletteAndPattern(String featureType, String guid, int colours) {
        givenPalette(featureType, guid, colours);
        SQLiteDatabase db = AppContext.getDatabase();
        ContentValues pattern = new ContentValues();
        pattern.put("GUID", guid + "_pattern");
        pattern.put("FeatureType", featureType);
        pattern.put("Source", "DOWNLOAD");
        db.insert(AppContext.getTableName(db, "PatternInfo"), null, pattern);
        ContentValues link = new ContentValues();
        link.put("PatternGUID", guid + "_pattern");
        link.put("PaletteGUID", guid + "_palette");
        link.put("Source", "DOWNLOAD");
        db.insert(AppContext.getTableName(db, "PatternPalette"), null, link);
    }

    /** One downloaded palette of the feature, its colours in shades of red. */
    static void givenPalette(String featureType, String guid, int colours) {
        SQLiteDatabase db = AppContext.getDatabase();
        YmkDatabase.ensureTables(db);
        ContentValues palette = new ContentValues();
        palette.put("GUID", guid + "_palette");
        palette.put("FeatureType", featureType);
        palette.put("Source", "DOWNLOAD");
        palette.put("ColorCount", colours);
        db.insert(AppContext.getTableName(db, "PaletteInfo"), null, palette);
        for (int i = 0; i < colours; i++) {
            ContentValues color = new ContentValues();
            color.put("PaletteGUID", guid + "_palette");
            color.put("ColorIndex", i);
            color.put("Color", Color.rgb(200, 30 + 40 * i, 60));
            color.put("Intensity", 50);
            db.insert(AppContext.getTableName(db, "PaletteColor"), null, color);
        }
    }

    /** The list with the id in the panel view, once it lists at least the given number of rows. */
    static RecyclerView listWith(View panelView, int listId, int rows) throws Exception {
        RecyclerView list = panelView.findViewById(listId);
        PhotoEditorJobsTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows);
        return list;
    }

    /** Lays the list out as the screen does, taps the row at the position and lets the panel apply it. */
    static View tapRow(RecyclerView list, int position) {
        View row = CameraJobsTest.laidOutRow(list, position, 200);
        row.performClick();
        idle();
        return row;
    }

    /** Taps Details and scrolls the product list through each of its rows, as the user reads them (a row that cannot be shown throws); returns each feature row's intensity by its title (the first colour's for a row of swatches; a shape strength shown beside it by the title and " shape"). */
    static Map<String, String> readEachDetailRow(Activity editor) throws Exception {
        // Details reads the photo's history state, whose last step is saved in the background after its render.
        saved();
        editor.findViewById(R.id.EditViewDetailBtn).performClick();
        idle();
        return detailRows();
    }

    /** The rows of the Details dialog shown, read as readEachDetailRow reads them. */
    static Map<String, String> detailRows() {
        DetailDialog details = (DetailDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DetailDialog).findFirst().get();
        RecyclerView rows = details.findViewById(R.id.look_details);
        Map<String, String> intensities = new HashMap<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            assertNotNull(rows.findViewHolderForAdapterPosition(i));
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            TextView title = row.findViewById(R.id.details_feature_name);
            TextView intensity = row.findViewById(R.id.details_intensity);
            if (intensity != null && intensity.getText().length() == 0 && row.findViewById(R.id.colorIntensity1) != null) {
                // A row of colour swatches (contour, highlight) shows its level under its first colour.
                intensity = row.findViewById(R.id.colorIntensity1);
            }
            if (title != null && intensity != null) {
                intensities.put(title.getText().toString(), intensity.getText().toString());
            }
            TextView shape = row.findViewById(R.id.details_shape_intensity);
            if (title != null && shape != null && shape.isShown()) {
                intensities.put(title.getText() + " shape", shape.getText().toString());
            }
        }
        return intensities;
    }

    /** A finger put on the view's centre on the screen and lifted (a touch down and up on the window), and the editor let run. */
    static void finger(View view) {
        AppHost.tap(view);
        idle();
    }

    /** The selected row of a panel list. */
    static int selectedRow(RecyclerView list) {
        return ((ViewHolderFactories<?>) list.getAdapter()).getSelectedPosition();
    }

    /** Drags the slider's thumb from its left end to the given fraction of its width, as a finger does. */
    static void drag(SeekBar slider, float fraction) {
        slide(slider, fraction);
        idle();
    }

    /** Drags the slider's thumb as drag does, without letting the editor run before the finger is lifted again. */
    static void slide(SeekBar slider, float fraction) {
        slider.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 400, 40);
        long down = SystemClock.uptimeMillis();
        float x = slider.getPaddingLeft() + fraction * (400 - slider.getPaddingLeft() - slider.getPaddingRight());
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, slider.getPaddingLeft(), 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, 20, 0));
    }

    /** Scrolls the panel up by a finger, 60 px at a time, until the view shows whole (at most ten drags), as a user reaches a control below the panel's room. */
    static void scrollIntoView(View panelView, View view) {
        for (int drag = 0; drag < 10 && !shownWhole(view); drag++) {
            dragUp(panelView);
        }
    }

    /** A finger laid on the panel's controls, moved 60 px up and held there before it is lifted, as a user scrolls the panel to a control (no fling, which would take the next tap to stop it). */
    private static void dragUp(View panelView) {
        long down = SystemClock.uptimeMillis();
        float x = panelView.getWidth() / 2f;
        // The panel's controls start at the room under the photo (the hairstyle panel's view spans the photo too).
        int[] room = new int[2];
        int[] panel = new int[2];
        panelView.getRootView().findViewById(R.id.panelRoom).getLocationInWindow(room);
        panelView.getLocationInWindow(panel);
        float y = room[1] - panel[1] + 80;
        panelView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            panelView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x, y - 15 * step, 0));
        }
        panelView.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        panelView.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x, y - 60, 0));
        idle();
    }

    /** Whether the view is shown on the screen whole, not cut by a parent or the screen. */
    static boolean shownWhole(View view) {
        Rect shown = new Rect();
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** Waits until the editor has stopped applying (taps meanwhile are turned away). */
    static void settle() throws Exception {
        PhotoEditorJobsTest.waitFor(() -> StatusManager.getInstance().isAutoSave() && !BeautifierManager.getInstance().hasPendingTasks()
                && !BeautifierManager.getInstance().isApplying());
    }

    /** Lets the screen, the renders and the background saves run until a round of them leaves the photo's history as it was. */
    static void saved() throws Exception {
        Object last = null;
        for (int round = 0; round < 20; round++) {
            idle();
            settle();
            PhotoEditorJobsTest.waitFor(() -> Globals.getThreadPool().getActiveCount() == 0 && Globals.getThreadPool().getQueue().isEmpty());
            Object now = StatusManager.getInstance().getCurrentImageState().getSessionState();
            if (round > 0 && now == last) {
                return;
            }
            last = now;
        }
    }

    static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
