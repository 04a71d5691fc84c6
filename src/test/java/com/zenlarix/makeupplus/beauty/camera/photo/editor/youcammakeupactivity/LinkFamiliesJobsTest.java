/*
 * Sends each deep link through the manifest's intent filters and DeepLinkActivity, then starts the
 * screen that activity launched and checks what the user would see there. open resolves the link,
 * runs the router and returns its next started intent. start builds the named screen from that
 * intent and records its controller in STARTED, and leave tears the screen down through that same
 * controller. appClosed clears two SplashActivity flags by reflection to model a cold process;
 * tests that skip it run with whatever state earlier starts left. Camera setup, idling and panel
 * lookup come from CameraJobsTest.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.idle;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.panel;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.brandcampaign.ShareUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraHairCategoryPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraLipstickPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.EnumSet;

/**
 * The manifest's link families sent as VIEW intents through DeepLinkActivity, as the system, a
 * push tap or an evening reminder sends them, with the app closed (no splash has run in the
 * process) and open; the web form of the links, images shared in by other apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkFamiliesJobsTest {

    /** A device with a front camera whose user grants the camera's permissions. */
    @Before
    public void cameraDevice() {
        // Delegates so every test here runs with the same camera device and permission grants as
        // CameraJobsTest, including tests that never open a camera.
        CameraJobsTest.cameraDevice();
    }

    /** The process as Android starts it for a link: nothing the splash sets up is there. */
    private static void appClosed() throws Exception {
        // setBoolean on a null instance works only for static fields, so both flags are
        // process-wide state; if a field is renamed, getDeclaredField throws NoSuchFieldException
        // and every cold-start test fails here.
        for (String name : new String[]{"sAppInitialized", "sLaunchReady"}) {
            Field field = SplashActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    /** Opens the link the way the system does (the manifest picks DeepLinkActivity) and returns what it starts. */
    private static Intent open(String url) throws Exception {
        Intent intent = AppHost.intentFor(url, "");
        // Resolving through the package manager tests the manifest's filters instead of naming the
        // class, so a link that no filter accepts fails here on a null info.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(DeepLinkActivity.class.getName(), info.activityInfo.name);
        // The intent gets the resolved package and class, as the system would deliver it, and
        // setup() takes the router through create, start and resume.
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class, intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // Posted work runs before the started-activity queue is read, so a router that starts its
        // target later has done so by then.
        idle();
        // Null when the router started nothing, which the unsupported-category test relies on.
        return shadowOf(link).getNextStartedActivity();
    }

    /**
     * Lets leave drive the rest of each screen's lifecycle; only leave removes entries.
     */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> STARTED = new java.util.HashMap<>();

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Fails first if the link went to another screen, before anything is built from the
        // intent; an intent without a component throws NullPointerException here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        // The screen is stored only after setup and idling succeed, so a start that throws leaves
        // nothing in the map.
        STARTED.put(controller.get(), controller);
        return controller.get();
    }

    /** Leaves the screen as the user does; a camera's busy session ends with it. */
    private static void leave(Activity activity) {
        // remove returns null for an activity not started through start, and then this line
        // throws. The pause, stop, destroy order follows the system's teardown, so a camera
        // session ends before the next screen in the same test opens.
        STARTED.remove(activity).pause().stop().destroy();
        idle();
    }

    @Test
    public void lipstickCameraLinkOpensTheLipstickPanelWithTheAppClosedAndOpen() throws Exception {
        // Cold start first, then a second link with the process warm, because the same lipstick
        // panel must appear both ways.
        appClosed();
        CameraActivity closed = start(CameraActivity.class, open("ymk://action_makeupcam/lipstick?PaletteGuid=p1&PatternGuid=t1"));
        assertNotNull(closed.findViewById(R.id.cameraGLSurfaceView));
        // The panel's string form is the failure message, so a wrong panel type is named in the
        // report.
        assertTrue(String.valueOf(panel(closed)), panel(closed) instanceof CameraLipstickPanel);
        leave(closed);

        // No appClosed here, so the flags from the first start stay as they are. This link also
        // uses the shorter host and a SkuGuid instead of palette and pattern guids.
        CameraActivity open = start(CameraActivity.class, open("ymk://makeupcam/lipstick?SkuGuid=s2"));
        assertTrue(String.valueOf(panel(open)), panel(open) instanceof CameraLipstickPanel);
        leave(open);
    }

    @Test
    public void shopCameraLinkOpensTheShopCameraOnTheLinkedProductsShade() throws Exception {
        appClosed();
        CameraActivity camera = start(CameraActivity.class, open("ymk://action/shopmakeupcam/lipstick?SkuGuid=sku_lipstick_rose&SkuItemGuid=sku_lipstick_rose_item"));
        // The product panel and its Add to cart are drawn over the preview, inside the window.
        int[] at = new int[2];
        // getLocationInWindow fills at with x then y; only y is checked, so a button pushed above
        // the window's top shows up as a negative at[1].
        panel(camera).getView().findViewById(R.id.add_to_cart_button).getLocationInWindow(at);
        assertTrue(at[1] >= 0);
        // The ordinary camera's category strip must be hidden, which tells the shop camera apart
        // from the plain camera with the same panel.
        assertFalse(camera.findViewById(R.id.liveCameraCategoryContainer).isShown());
        // Shares the shade checks with ShopCameraJobsTest, so both routes into the shop camera
        // assert the same applied shade.
        ShopCameraJobsTest.assertLinkedShadeApplied(panel(camera));
        leave(camera);
    }

    @Test
    public void shopLookLinkOpensTheShopCameraWithTheLookSelectedWithTheAppClosed() throws Exception {
        appClosed();
        CameraActivity camera = start(CameraActivity.class, open("ymk://action/shopmakeupcam/look?Guid=look_rose_day"));
        // Cart shown and categories hidden, the same split as in the shop camera test above,
        // before the look itself is checked.
        assertTrue(camera.findViewById(R.id.shoppingCartContainer).isShown());
        assertFalse(camera.findViewById(R.id.liveCameraCategoryContainer).isShown());
        assertLookSelected(camera, "look_rose_day");
        leave(camera);
    }

    @Test
    public void hairCamLinkOpensTheHairCameraOnItsHairPanelWithTheAppClosed() throws Exception {
        appClosed();
        HairCameraActivity camera = start(HairCameraActivity.class, open("ymk://action/haircam"));
        // Checked first because start returns even an activity that finishes itself during setup.
        assertFalse(camera.isFinishing());
        assertTrue(String.valueOf(panel(camera)), panel(camera) instanceof CameraHairCategoryPanel);
        leave(camera);
    }

    @Test
    public void lookLinksSelectAndApplyTheirCatalogueLookInTheCameraWithTheAppClosedAndOpen() throws Exception {
        appClosed();
        CameraActivity closed = start(CameraActivity.class, open("ymk://trymakeupcamlooks?Guid=look_rose_day"));
        assertLookSelected(closed, "look_rose_day");
        // The look's makeup is switched on in the camera.
        PhotoEditorJobsTest.waitFor(() -> BeautyEffectRegistry.getCurrent().getAppliedModes().containsAll(EnumSet.of(BeautyMode.LIP_STICK, BeautyMode.BLUSH)));
        leave(closed);

        // A second link form, with a lowercase guid and a version parameter and opened warm, must
        // reach the same looks panel.
        CameraActivity open = start(CameraActivity.class, open("ymk://action_getShareLook/?version=1.0&guid=look_soft_peach"));
        assertLookSelected(open, "look_soft_peach");
        leave(open);
    }

    /** The camera's looks panel has the look downloaded, listed, selected and applied. */
    private static void assertLookSelected(CameraActivity camera, String guid) throws Exception {
        // Checks the panel type first, so the adapter cast below never fails with a
        // ClassCastException that hides the cause.
        assertTrue(String.valueOf(panel(camera)), panel(camera) instanceof LookEffectPanel);
        RecyclerView strip = panel(camera).getView().findViewById(R.id.stickerRecyclerView);
        LookEffectAdapter<?> looks = (LookEffectAdapter<?>) strip.getAdapter();
        // The index must be above zero, so an index of zero or less keeps waiting; the selection
        // must equal that index and at least one effect must be on. All three are in one waitFor
        // because the download and apply finish later.
        PhotoEditorJobsTest.waitFor(() -> looks.indexOfLook(guid) > 0 && looks.getSelectedPosition() == looks.indexOfLook(guid)
                && !BeautyEffectRegistry.getCurrent().getAppliedModes().isEmpty());
    }

    @Test
    public void tryLooksLinkOpensThePickerAndThePickedPhotoOpensTheEditorWithTheLookApplied() throws Exception {
        appClosed();
        // Puts one photo where the picker finds it, so pickFirstPhoto below has something to pick.
        PhotoEditorJobsTest.givenOnePhoto();
        LibraryPickerActivity pick = start(LibraryPickerActivity.class, open("ymk://action/trylooks?Guid=look_rose_day"));
        // The picker already holds the link's look as its use template before any photo is chosen.
        assertEquals("look_rose_day", DownloadUseUtils.getUseTemplate(pick).typeGUID);

        PhotoEditorJobsTest.pickFirstPhoto(pick);
        // Built from the picker's next intent, so the component check in start also proves that
        // the picker routes to EditViewActivity.
        EditViewActivity editor = start(EditViewActivity.class, shadowOf(pick).getNextStartedActivity());
        assertEquals("look_rose_day", DownloadUseUtils.getUseTemplate(editor).typeGUID);
        // The editor's looks strip applies the linked look to the photo.
        PhotoEditorJobsTest.waitFor(() -> StatusManager.getInstance().getDataEditor() != null
                && "look_rose_day".equals(StatusManager.getInstance().getDataEditor().getLookGuid()));
        // Screens are left in reverse order of starting, editor before picker.
        leave(editor);
        leave(pick);
    }

    @Test
    public void trySkuPhotoChoiceOpensThePickerAndThePickedPhotoOpensTheEditorWithTheSkusShadeApplied() throws Exception {
        appClosed();
        PhotoEditorJobsTest.givenOnePhoto();
        // A trysku link lands on a choice screen; performClick returns true only when the item has
        // a click listener, which here starts the picker.
        ActionSelectActivity choice = start(ActionSelectActivity.class, open("ymk://action/trysku/lipstick?SkuGuid=sku_lipstick_rose&SkuItemGuid=sku_lipstick_rose_item"));
        assertTrue(choice.findViewById(R.id.itemPhotoLibrary).performClick());
        LibraryPickerActivity pick = start(LibraryPickerActivity.class, shadowOf(choice).getNextStartedActivity());

        PhotoEditorJobsTest.pickFirstPhoto(pick);
        EditViewActivity editor = start(EditViewActivity.class, shadowOf(pick).getNextStartedActivity());
        // The SKU link reaches the editor as a serializable extra after passing through the choice
        // and the picker, and its guid and type are read back here.
        SkuTemplateUtils.SkuTryItUrl sku = (SkuTemplateUtils.SkuTryItUrl) editor.getIntent().getSerializableExtra(SkuTemplateUtils.EXTRA_TRY_IT_URL);
        assertEquals("sku_lipstick_rose", sku.skuGuid);
        assertEquals("lipstick", sku.type);
        // The editor opens the lipstick panel with the SKU's shade applied to the photo.
        PhotoEditorJobsTest.waitFor(() -> {
            // The panel is looked up again on each poll because it is attached after the editor
            // starts; any other fragment type gives null and keeps waiting.
            Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            DataEditCenter.EditCenterListener lips = panel instanceof EditingSessionPanel ? ((EditingSessionPanel) panel).getEditCenter().getEditItem(BeautyMode.LIP_STICK) : null;
            // The link carries no palette guid, so the expected palette must come from the SKU's
            // data.
            return lips != null && "sku_lipstick_rose_palette".equals(lips.getPaletteGuid());
        });
        leave(editor);
        leave(pick);
    }

    @Test
    public void trySkuCameraChoiceOpensTheCameraOnTheSkusShadeWithTheAppClosed() throws Exception {
        appClosed();
        ActionSelectActivity choice = start(ActionSelectActivity.class, open("ymk://action/trysku/lipstick?SkuGuid=sku_lipstick_rose&SkuItemGuid=sku_lipstick_rose_item"));
        // The take-photo item on the same choice screen goes to the camera instead of the picker.
        assertTrue(choice.findViewById(R.id.itemTakePhoto).performClick());
        CameraActivity camera = start(CameraActivity.class, shadowOf(choice).getNextStartedActivity());
        ShopCameraJobsTest.assertLinkedShadeApplied(panel(camera));
        leave(camera);
    }

    @Test
    public void eveningReminderCategoryLinkOpensThatCategorysDownloadPage() throws Exception {
        appClosed();
        // The router's intent is kept so start can check that it names ExtraDownloadActivity.
        Intent page = open("ymk://extra/NATURAL_LOOKS?categoryId=7420059");
        ExtraDownloadActivity extra = start(ExtraDownloadActivity.class, page);
        // The query value 7420059 must arrive as the long 7420059L.
        assertEquals(7420059L, extra.categoryId);
    }

    @Test
    public void categoryLinkWhoseIdIsNoNumberIsRefusedAsUnsupported() throws Exception {
        // A non-numeric categoryId makes the router start nothing, so open returns null and an
        // alert dialog shows the unsupported-link message.
        assertNull(open("ymk://extra/NATURAL_LOOKS?categoryId=natural"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Message_Dialog_unsupported_deeplink),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void promotionLinkOpensThePromotionPage() throws Exception {
        Intent page = open("ymk://action/promotion?Guid=promo1");
        PromotionWebViewerActivity promotion = start(PromotionWebViewerActivity.class, page);
        // The app's own helper recovers the guid from the RedirectUrl extra, so the page must be
        // addressed by the promo1 from the link.
        assertEquals("promo1", com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper
                .getPromotionPageGuid(promotion.getIntent().getStringExtra("RedirectUrl")));
    }

    @Test
    public void webFormOfALinkOpensTheSameScreen() throws Exception {
        appClosed();
        // An https address that carries the link's path after a fixed prefix must reach the same
        // lipstick panel as the ymk form.
        CameraActivity camera = start(CameraActivity.class, open("https://m.lookshare.example/ap/ymk/action_makeupcam/lipstick?PaletteGuid=p3"));
        assertTrue(String.valueOf(panel(camera)), panel(camera) instanceof CameraLipstickPanel);
        leave(camera);
    }

    @Test
    public void anotherAppSharesAnImageIntoTheApp() throws Exception {
        // setPackage limits resolution to this app, so the assertion below checks which of its
        // activities accepts the shared image.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery.example/images/1"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(LauncherActivity.class.getName(), info.activityInfo.name);
        // Started through AppHost and not the router, and the launcher must stay open instead of
        // finishing.
        Activity launcher = AppHost.start(share);
        assertEquals(LauncherActivity.class, launcher.getClass());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void brandCampaignShareToAMissingAppOpensItsStorePage() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        // Only the target is set on the request, and that target app is not installed on the test
        // device.
        ShareUtils.share(launcher, new ShareUtils.ShareRequest.ShareRequestBuilder().setType(ShareUtils.Target.WEIBO).build());
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent must carry a market details address for the target's package.
        assertEquals("market://details?id=com.sina.weibo", store.getDataString());
    }
}
