/*
 * Robolectric tests of the camera screens other than the plain makeup camera. Each test first
 * calls launcher(), which sets up a simulated camera device and starts the app from its launcher.
 * It then builds one screen through open(), which sets the activity up and drains pending work
 * with idle() before any assertion reads views, dialogs, panels or the intent. The CameraJobsTest
 * helpers (idle, panel, tapTab, laidOutRow) are shared with the other camera tests, so the panel
 * and tab lookups behave the same across suites.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.idle;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.panel;
import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraJobsTest.tapTab;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.PremiumLookPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/** Camera screens other than the plain makeup camera: hair, shop, live host, live show, post, store preview, AI advisor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraModesJobsTest {

    /** A device with a front camera whose user grants the camera's permissions; the app started from its launcher. */
    private static Activity launcher() throws Exception {
        // The device is set up before the app starts. The returned launcher activity is used by
        // the two tests that click its makeup camera button.
        CameraJobsTest.cameraDevice();
        return AppHost.start(AppHost.intentFor("", ""));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // Robolectric's setup() drives the activity through create, start and resume. idle() then
        // runs whatever those steps posted, so assertions see the settled screen. The controller
        // is returned rather than the activity so that a test can call recreate() on it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    private static Intent intent(Class<?> screen) {
        // Builds an explicit intent for the screen inside the Robolectric application; callers
        // chain the mode and product extras onto it.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void shopCameraShowsTheProductPanelWithoutTheCategoryStrip() throws Exception {
        // The shop camera is entered with ShopCameraMode set and a lipstick SKU type and guid in
        // the extras.
        launcher();
        FragmentActivity camera = open(CameraActivity.class, intent(CameraActivity.class)
                .putExtra("ShopCameraMode", true).putExtra("SkuType", "lipstick").putExtra("SkuGuid", "s1")).get();
        assertNotNull(panel(camera));
        assertTrue(panel(camera).isVisible());
        assertFalse(camera.findViewById(R.id.liveCameraCategoryContainer).isShown());
        assertTrue(panel(camera).getView().findViewById(R.id.add_to_cart_button).isShown());
        // Add to cart puts the product in the shop camera's own cart.
        assertNotNull(((BaseMakeupPanel) panel(camera)).getCameraCtrl().getShoppingCart());
        assertTrue(camera.findViewById(R.id.shoppingCartContainer).isShown());
        // s1 is no SKU of the catalogue: the camera says so, and the panel is built again from the
        // effects on (afterSkuFailed), with the own brand's shades and textures and their category.
        boolean told = false;
        // Scans every dialog shown so far in the run. The |= keeps told true once any showing
        // dialog carries the missing-item message, so a later unrelated dialog can't reset it.
        // Dialogs without an android.R.id.message view give null and are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            told |= dialog.isShowing() && message != null && camera.getString(R.string.common_error_item_does_not_exist).contentEquals(message.getText());
        }
        assertTrue(told);
        View lipstick = panel(camera).getView();
        // The rebuilt panel must offer more than one colour, at least one sub-menu entry, and a
        // category label other than the literal "Category".
        assertTrue(((RecyclerView) lipstick.findViewById(R.id.liveColorGridView)).getAdapter().getItemCount() > 1);
        assertTrue(((RecyclerView) lipstick.findViewById(R.id.livePanelSubMenuRecyclerView)).getAdapter().getItemCount() > 0);
        assertFalse("Category".contentEquals(((TextView) lipstick.findViewById(R.id.makeupCamLipstickCategoryText)).getText()));
    }

    @Test
    public void liveHostCameraTakesTheHostsProductsBackAfterRecreation() throws Exception {
        launcher();
        ActivityController<LiveCameraActivity> controller = open(LiveCameraActivity.class,
                intent(LiveCameraActivity.class).putExtra("LiveCameraMode", true));
        assertFalse(controller.get().isFinishing());
        // recreate() takes the activity through destroy and saved-state restore. The idle() after
        // it lets the restore work finish before the new intent is read.
        controller.recreate();
        idle();
        Intent restored = controller.get().getIntent();
        assertTrue(restored.getBooleanExtra("LiveCameraMode", false));
        // The restored screen takes its products from the live show's saved state, not the old intent.
        assertTrue(restored.hasExtra("extra_sku_guid"));
        assertTrue(restored.hasExtra("extra_history_sku_list"));
    }

    @Test
    public void liveShowScreenHoldsTheTryOnCameraAndItsBackButton() throws Exception {
        launcher();
        // The live audience screen is opened with no extras; the test only checks that the camera
        // layout holds the GL preview and category list, and that the back button is visible.
        CameraLiveAudienceActivity show = open(CameraLiveAudienceActivity.class, intent(CameraLiveAudienceActivity.class)).get();
        View cameraLayout = show.findViewById(R.id.camera_layout);
        assertNotNull(cameraLayout.findViewById(R.id.cameraGLSurfaceView));
        assertNotNull(cameraLayout.findViewById(R.id.categoryRecyclerView));
        assertEquals(View.VISIBLE, show.findViewById(R.id.backButton).getVisibility());
    }

    @Test
    public void postScreenHoldsTheTryOnCameraAndItsBackButton() throws Exception {
        launcher();
        CameraPostActivity post = open(CameraPostActivity.class, intent(CameraPostActivity.class)).get();
        assertFalse(post.isFinishing());
        assertNotNull(post.findViewById(R.id.camera_layout).findViewById(R.id.cameraGLSurfaceView));
        assertEquals(View.VISIBLE, post.findViewById(R.id.backButton).getVisibility());
    }

    /** The post screen's product list, asked for the look's section, shows the look as a Shop row without prices. */
    @Test
    public void postScreenShowsTheLookSectionsRowWithShopAndNoPrice() throws Exception {
        launcher();
        CameraPostActivity post = open(CameraPostActivity.class, intent(CameraPostActivity.class)).get();
        Bundle products = new Bundle();
        // The look carries one product ref. KEY_SHOW_LOOK_SECTION asks for the look's own section
        // in the list.
        products.putString("KEY_LOOK_INFO", "{\"lookGuid\":\"look_rose_day\",\"productName\":\"Rose Day\",\"imageUrl\":\"\",\"formattedSellingPrice\":\"$20\","
                + "\"productRefs\":[{\"productId\":\"p1\",\"productName\":\"Rose Red\",\"imageUrl\":\"\",\"formattedSellingPrice\":\"$10\"}]}");
        products.putBoolean("KEY_SHOW_LOOK_SECTION", true);
        post.onShowProducts(products);
        idle();
        RecyclerView list = post.findViewById(R.id.product_purchase_container).findViewById(R.id.recyclerView);
        // Asks for the row at adapter position 1 of the product list, the row the assertions read
        // as the look's entry.
        View look = CameraJobsTest.laidOutRow(list, 1, 800);
        assertEquals("Rose Day", ((TextView) look.findViewById(R.id.shopping_description)).getText().toString());
        assertEquals(post.getString(R.string.shop), ((TextView) look.findViewById(R.id.shopping_cart_text)).getText().toString());
        assertEquals(View.GONE, look.findViewById(R.id.shopping_price).getVisibility());
    }

    /** Scrolled past a sold-out product, the post screen's product list offers Add to cart on the in-stock products it goes on to show. */
    @Test
    public void postScreenOffersAddToCartAgainOnRowsScrolledPastASoldOutProduct() throws Exception {
        launcher();
        CameraPostActivity post = open(CameraPostActivity.class, intent(CameraPostActivity.class)).get();
        // One sold-out ref, p0, followed by twenty in-stock refs p1 to p20: 21 products, enough
        // for the list to scroll and recycle holders.
        StringBuilder refs = new StringBuilder("{\"productId\":\"p0\",\"productName\":\"Gone\",\"imageUrl\":\"\",\"isSoldOut\":true}");
        for (int i = 1; i <= 20; i++) {
            refs.append(",{\"productId\":\"p").append(i).append("\",\"productName\":\"Shade ").append(i).append("\",\"imageUrl\":\"\"}");
        }
        Bundle products = new Bundle();
        products.putString("KEY_LOOK_INFO", "{\"lookGuid\":\"look_rose_day\",\"productName\":\"Rose Day\",\"productRefs\":[" + refs + "]}");
        post.onShowProducts(products);
        idle();
        RecyclerView list = post.findViewById(R.id.product_purchase_container).findViewById(R.id.recyclerView);
        // The row at position 1 starts with its cart label disabled, which sets up the recycling
        // check below.
        assertFalse(CameraJobsTest.laidOutRow(list, 1, 400).findViewById(R.id.shopping_cart_text).isEnabled());
        // Scrolled a row at a time, the sold-out row's holder leaves at the top and comes back for an in-stock product.
        for (int i = 0; i < 5; i++) {
            list.scrollBy(0, 80);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(R.id.shopping_cart_text);
            // Rows without a cart label give null and pass. Every label still on screen must be
            // enabled, so a rebound holder must not keep the sold-out state.
            assertTrue(label == null || label.isEnabled());
        }
    }

    @Test
    public void aiAdvisorTryLookCameraOpensWithItsLooksPanel() throws Exception {
        launcher();
        AiBaTryLookCameraActivity camera = open(AiBaTryLookCameraActivity.class, intent(AiBaTryLookCameraActivity.class)).get();
        assertFalse(camera.isFinishing());
        assertNotNull(panel(camera));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_button).getVisibility());
    }

    @Test
    public void unpaidUserTappingPremiumGetsThePremiumLooksPanelAsNonPurchaser() throws Exception {
        // Clicking the launcher button only records the start. The intent is taken from the
        // application's shadow and opened by hand, so the camera gets exactly what the launcher
        // sent.
        launcher().findViewById(R.id.launcherMakeupCamBtn).performClick();
        FragmentActivity camera = open(CameraActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        // Tab index 5 leads to the premium looks panel. The tap must also record that the premium
        // tab was clicked, while the user still has no premium access.
        tapTab(camera, 5);
        assertTrue(panel(camera) instanceof PremiumLookPanel);
        assertTrue(PreferenceHelper.isPremiumTabClicked());
        assertFalse(IAPInfo.getInstance().hasPremiumAccess());
    }

    @Test
    public void favouriteTabWithoutSavedLooksSaysThereAreNone() throws Exception {
        launcher().findViewById(R.id.launcherMakeupCamBtn).performClick();
        FragmentActivity camera = open(CameraActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        Fragment before = panel(camera);
        // With no saved looks, tapping tab index 2 must show a dialog and leave the previous panel
        // in place; equality with the panel captured before the tap checks that.
        tapTab(camera, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(before, panel(camera));
    }
}
