/*
 * Robolectric tests for the shop camera, opened from a shop makeup-camera link that names one
 * lipstick SKU and item. The class runs with CameraJobsTest.PreviewingCamera as its camera shadow
 * and with native graphics. tap scrolls to a shade row, clicks it, and then lets about a second of
 * main-looper work run. assertLinkedShadeApplied is package-visible so other tests can reuse it.
 * It waits until the panel reports the linked SKU, has row 1 selected, and has the lipstick effect
 * applied. The test then checks Add to cart for the linked shade and for the "none" row.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraLipstickPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The shop camera, opened by the shop's link for one product, and its Add to cart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopCameraJobsTest {

    /**
     * Scrolling first is needed because findViewHolderForAdapterPosition returns null for a
     * position that has no bound view. Idling after the scroll lets the list lay out the row
     * before the click.
     */
    private static void tap(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        CameraJobsTest.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // This runs 20 rounds of a 50 ms sleep plus an idle, about one second in all, so the
        // click's asynchronous work can land before the caller asserts.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            CameraJobsTest.idle();
        }
    }

    /** The lipstick panel is on the linked catalogue SKU, its shade (the row after "none") selected and applied. */
    static void assertLinkedShadeApplied(Fragment panel) throws Exception {
        // The panel's string form is the failure message, so a failed check shows which fragment
        // was actually in the container.
        assertTrue(String.valueOf(panel), panel instanceof CameraLipstickPanel);
        RecyclerView shades = panel.getView().findViewById(R.id.liveColorGridView);
        // The condition is checked in order. The adapter null check comes before the cast, so the
        // condition stays false until the list has an adapter. Position 1 is the first shade after
        // the "none" row at position 0.
        PhotoEditorJobsTest.waitFor(() -> "sku_lipstick_rose".equals(((CameraLipstickPanel) panel).getSkuGuid())
                && shades.getAdapter() != null && ((ViewHolderFactories<?>) shades.getAdapter()).getSelectedPosition() == 1
                && BeautyEffectRegistry.getInstance().isApplied(BeautyMode.LIP_STICK));
    }

    @Test
    public void addToCartOffersOnlyWhatTheShopSellsAndAsksForAProductWithNoShade() throws Exception {
        // The benchmark is recorded as done before the camera host starts.
        QuickLaunchPreferenceHelper.Benchmark.markDone();
        AppHost.startWithCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The link's SkuGuid is the same SKU that assertLinkedShadeApplied waits for.
        CameraActivity camera = (CameraActivity) AppHost.start(AppHost.intentFor("ymk://action/shopmakeupcam/lipstick?SkuGuid=sku_lipstick_rose&SkuItemGuid=sku_lipstick_rose_item", ""));
        AfterCaptureJobsTest.preview(camera, 100);
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        View addToCart = panel.getView().findViewById(R.id.add_to_cart_button);
        RecyclerView shades = panel.getView().findViewById(R.id.liveColorGridView);
        // isShown is true only if the container and every one of its ancestors are visible.
        assertTrue(camera.findViewById(R.id.shoppingCartContainer).isShown());
        assertLinkedShadeApplied(panel);

        // The product's shade: the shop (whose stand-in sells nothing) finds no product, so Add to cart stays off.
        tap(shades, 1);
        assertTrue(addToCart.isShown());
        // The button is visible but disabled. The two checks together tell "hidden" apart from
        // "shown but off".
        assertFalse(addToCart.isEnabled());

        // No shade: Add to cart asks the user to choose a product first.
        tap(shades, 0);
        // With row 0 selected, a click on Add to cart shows a dialog instead of acting.
        addToCart.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The prompt text is read from the dialog's standard message view, android.R.id.message.
        assertEquals(camera.getString(R.string.ycs_please_select_a_product), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    }
}
