/*
 * Runs end-to-end jobs against the catalogue backend. Each test starts the app through AppHost,
 * then waits with waitFor until downloaded data appears: database rows, the launcher banner, the
 * looks list, a beauty-tip title or the skin-care brand dialog. Other tests call backend endpoints
 * directly. The private helpers do the reading: rows counts template rows, texts and layOut find
 * rendered text after forcing a layout, categoryNames reads the looks adapter, and ask and backend
 * send a raw request after waiting for the domain-update future.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.SkinCareActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.SkinCareDailyActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinDiaryBrandListingAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.SkinCareBrandListingDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.MoreMakeupAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LookApplyHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BeautyTipCategoryActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.MoreMakeupActivity;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseParser;
import com.pf.common.utility.UriBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The jobs that reach the app's backend: the catalogue server under stubs/backend, which the build starts. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    /** The template rows a downloaded SKU left in the table. */
    private static int rows(String table, String skuGuid) {
        SQLiteDatabase db = AppContext.getDatabase();
        // The logical table name is mapped through AppContext.getTableName before it is joined
        // into the SQL; only the SKU GUID is bound as a query parameter.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + AppContext.getTableName(db, table) + " WHERE SkuGUID=?", new String[]{skuGuid})) {
            // COUNT(*) yields one row, so moveToFirst normally succeeds; 0 is the fallback if the
            // cursor is empty.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (RuntimeException noTableYet) {
            return 0;
        }
    }

    /** The list's items, laid out so that their views exist. */
    private static ArrayList<View> texts(Activity activity, String text) {
        // The search starts at the window's decor view, so a match can come from any view in the
        // window, not only from one list.
        return texts(activity.getWindow(), text);
    }

    private static ArrayList<View> texts(Dialog dialog, String text) {
        return texts(dialog.getWindow(), text);
    }

    private static ArrayList<View> texts(Window window, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects each view whose shown text contains the string, ignoring
        // case; an empty result means nothing matches yet.
        window.getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static void layOut(View view) {
        // Measuring and laying out at exactly 480 by 1600 pixels makes lists bind their rows, so
        // their text views exist even though nothing is drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static List<String> categoryNames(MoreMakeupAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows with no category, such as the title and premium-collection rows, are skipped,
            // so the result holds only category names in adapter order.
            if (adapter.getItemAt(i).getCategory() != null) {
                names.add(adapter.getItemAt(i).getCategory().getName());
            }
        }
        return names;
    }

    /** Sends a request the way the app's request classes do and gives the answer as JSON. */
    private static JSONObject ask(UriBuilder request) throws Exception {
        // The supplier lambda returns the same UriBuilder; StringParser yields the raw body,
        // JSONObject parses it, and blockingGet waits on the test thread, rethrowing any network
        // or JSON failure.
        return new RequestTask.Builder<>(() -> request, new ResponseParser.StringParser()).build().toSingle()
                .map(JSONObject::new).blockingGet();
    }

    private static UriBuilder backend(String url) throws Exception {
        // Blocks for up to 30 seconds on the domain update, and a timeout throws TimeoutException
        // and fails the test; the caller's url argument has already been evaluated when this wait
        // runs.
        YMKNetworkAPI.getUpdateDomainFuture().get(30, TimeUnit.SECONDS);
        return new UriBuilder(url);
    }

    @Test
    public void freshStartDownloadsTheCataloguesSkusIntoThePanels() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));

        // Passes only once all three SKUs have PaletteInfo rows; waitFor re-evaluates the
        // condition until it holds.
        waitFor(() -> rows("PaletteInfo", "sku_lipstick_rose") > 0 && rows("PaletteInfo", "sku_eyeshadow_dusk") > 0
                && rows("PaletteInfo", "sku_blush_peach") > 0);
        // Summing the two counts accepts a PatternInfo row for either SKU.
        assertTrue(rows("PatternInfo", "sku_hat_beret") + rows("PatternInfo", "sku_lipstick_rose") > 0);
    }

    @Test
    public void launcherShowsTheCataloguesBanner() throws Exception {
        // Storage permissions are granted before the launcher is created, so it starts with
        // storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        ViewPager banners = launcher.findViewById(R.id.launcher_banner_viewpager);

        // The pager's first page is the catalogue's banner once its image has arrived.
        waitFor(() -> banners.getAdapter() instanceof FragmentStatePagerAdapter
                && ((FragmentStatePagerAdapter) banners.getAdapter()).getItem(0).getArguments() != null
                && ((FragmentStatePagerAdapter) banners.getAdapter()).getItem(0).getArguments().toString().contains("banner_new_looks"));
    }

    @Test
    public void looksPageListsTheCataloguesCategories() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        // The click only records the started intent on the launcher's shadow; AppHost.start then
        // takes that recorded intent and creates the looks activity.
        launcher.findViewById(R.id.launcherExtra).performClick();
        Activity looks = AppHost.start(shadowOf(launcher).getNextStartedActivity());
        assertEquals(MoreMakeupActivity.class, looks.getClass());

        // The list is found by position, as the first child of the content view's first child, so
        // any change to that layout breaks these casts.
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) looks.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

        // The page's rows: a title, the premium collections, then the catalogue's categories by name.
        waitFor(() -> categoryNames((MoreMakeupAdapter) list.getAdapter()).equals(Arrays.asList("Everyday", "Hot")));
    }

    @Test
    public void beautyTipCategoryListsItsFilms() throws Exception {
        Intent intent = new Intent(Globals.getAppContext(), BeautyTipCategoryActivity.class)
                .putExtra(BeautyTipCategoryActivity.EXTRA_CATEGORY_ID, 20003L);
        Activity tips = AppHost.start(intent);

        waitFor(() -> {
            // The layout runs again on each poll, because films that arrive after an earlier pass
            // need a new layout before their text views exist.
            layOut(tips.getWindow().getDecorView());
            return !texts(tips, "Bold lips in three steps").isEmpty();
        });
    }

    @Test
    public void skinCareBrandListingShowsTheCataloguesBrandAndItsProducts() throws Exception {
        // Camera, storage and audio permissions and one front-facing camera entry are set up
        // before the skin-care camera starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        // A saved daily record with fixed scores (total 70, skin age 30, and 50 for each of the
        // four factors) gives the diary data to show, and its scores decide which products the
        // listing offers.
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.date = new Date();
        record.totalScore = 70;
        record.skinAge = 30;
        record.spot = record.wrinkle = record.texture = record.darkCircle = 50;
        SkinCareDaily.save(record);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSkinCareTile).performClick();
        // The camera is taken as it opens: its first run goes on to the benchmark, which this job does not need.
        Activity camera = Robolectric.buildActivity(SkinCareActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Idling the main looper runs the camera's posted startup work before the daily button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.cameraDailyButton).performClick();
        Intent toDiary = shadowOf(camera).getNextStartedActivity();
        // The camera can start other activities first, so recorded intents are drained until the
        // one for SkinCareDailyActivity appears; if none does, getNextStartedActivity returns null
        // and getComponent throws.
        while (!toDiary.getComponent().getClassName().equals(SkinCareDailyActivity.class.getName())) {
            toDiary = shadowOf(camera).getNextStartedActivity();
        }
        Activity diary = Robolectric.buildActivity(SkinCareDailyActivity.class, toDiary).setup().get();

        waitFor(() -> {
            // The click is repeated on each poll until the latest dialog is the brand listing, so
            // earlier clicks that open nothing do no harm.
            diary.findViewById(R.id.brandIcon).performClick();
            return ShadowDialog.getLatestDialog() instanceof SkinCareBrandListingDialog;
        });
        Dialog listing = ShadowDialog.getLatestDialog();
        SkinDiaryBrandListingAdapter brands = (SkinDiaryBrandListingAdapter) ((RecyclerView) listing.findViewById(R.id.brandsRecyclerView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < brands.getItemCount(); i++) {
            // Only BRAND rows carry a brand; other view types are skipped, so names holds the
            // brands in adapter order.
            if (brands.getItemAt(i).getViewType() == SkinDiaryBrandListingAdapter.ViewType.BRAND) {
                names.add(brands.getItemAt(i).getBrand().getName());
            }
        }
        assertEquals(Arrays.asList("Calm Botanics", "Dew Lab"), names);
        // Laying out the dialog's window binds its product rows, so their text can be searched.
        layOut(listing.getWindow().getDecorView());
        // The listed brand's products for the record's scores: the catalogue's gel, cream or serum.
        assertFalse(texts(listing, "Calm Gel").isEmpty() && texts(listing, "Dew Cream").isEmpty() && texts(listing, "Dew Serum").isEmpty());
    }

    @Test
    public void brandLinkAskingForActivationIsRefused() throws Exception {
        // The link asks to activate BRAND7 on the production server, and the backend answers with
        // a refusal.
        Activity activity = AppHost.start(AppHost.intentFor("ymk://consultation?BrandId=BRAND7&Server=production&Activate=true", ""));

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The extras are taken off the intent, so the next resume does not ask again.
        assertFalse(activity.getIntent().hasExtra("BrandId"));
        // The dialog must show the not-found string; after that, consultation mode stays off and
        // no brand id is kept.
        assertEquals(activity.getString(R.string.consultation_error_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationModeEnabled());
        assertTrue(TextUtils.isEmpty(ConsultationModeUnit.getBrandId()));
    }

    @Test
    public void brandActivationAndAccountPathsAlwaysRefuse() throws Exception {
        // The app is started before any request is built, and backend then waits on its domain
        // update.
        AppHost.start(AppHost.intentFor("", ""));

        // Each of the four endpoints refuses in its own form: a NOTFOUND status, available set to
        // false, an empty result array, and NOTFOUND again.
        assertEquals("NOTFOUND", ask(backend(YMKNetworkAPI.getBrandActivationUrl()).addParam("brandId", "BRAND7")).getString("status"));
        assertFalse(ask(backend(YMKNetworkAPI.switchBrandIdUrl()).addParam("brandId", "BRAND7")).getBoolean("available"));
        assertEquals(0, ask(backend(YMKNetworkAPI.getSubscriptionIdsUrl())).getJSONArray("result").length());
        assertEquals("NOTFOUND", ask(backend(YMKNetworkAPI.getBrandSettingsUrl()).addParam("brandId", "any")).getString("status"));
    }

    @Test
    public void listsAreFilteredByTypeAndGuid() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));

        // Filtering by type "blush" returns exactly one SKU, sku_blush_peach.
        JSONObject tree = ask(backend(YMKNetworkAPI.getSkuTreeByTypeUrl()).addParam("type", "blush"));
        assertEquals(1, tree.getJSONArray("skus").length());
        assertEquals("sku_blush_peach", tree.getJSONArray("skus").getJSONObject(0).getString("skuGUID"));
        // Results come back in the order the GUIDs were asked for: the known wig first with OK,
        // then the unknown GUID with NOT_FOUND.
        JSONObject skus = ask(backend(YMKNetworkAPI.getSkuByGuidsUrl(false)).addParam("guids", "sku_wig_bob,no_such_sku"));
        assertEquals("OK", skus.getJSONArray("skus").getJSONObject(0).getString("status"));
        assertEquals("NOT_FOUND", skus.getJSONArray("skus").getJSONObject(1).getString("status"));
    }

    @Test
    public void aiUploadsSendTheirPhotoAndGetNoResult() throws Exception {
        AppHost.start(AppHost.intentFor("", ""));

        // One three-byte part named "file" with an image/jpeg type is enough for an OK answer, and
        // its recommendations array is empty.
        UriBuilder withPhoto = backend(YMKNetworkAPI.uploadForAIBAUrl()).setContentType("multipart/form-data")
                .addPart("file", new byte[]{1, 2, 3}, "image/jpeg", "face.jpg");
        JSONObject answer = ask(withPhoto);
        assertEquals("OK", answer.getString("status"));
        assertEquals(0, answer.getJSONArray("recommendations").length());
        // The same multipart request with no file part gets status ERROR.
        assertEquals("ERROR", ask(backend(YMKNetworkAPI.uploadForAIBAUrl()).setContentType("multipart/form-data")).getString("status"));
    }
}
