/*
 * Opens the live preview the way the in-app store does, through IAPWebStoreHelper, and checks the
 * camera and store page it shows. The store call only starts an activity for result from the
 * launcher, so each test reads that intent back and builds LivePreviewActivity from it. The first
 * test waits for the API domain, builds a look download address on it, and then waits for applied
 * effects and the look's store page. The second opens a free try with a bare item and checks that
 * the page fragment is resumed. Camera calls go through CameraJobsTest's PreviewingCamera shadow.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PhotoEditorJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPStruct;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.LivePreviewWebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.PreviewingCamera.class)
public class LivePreviewJobsTest {

    @Test
    public void storeLivePreviewAppliesTheRequestedLookUnderItsStorePage() throws Exception {
        Activity launcher = AppHost.startWithCamera();
        // Blocks up to 30 seconds for the domain update so that getApiDomain below gives the
        // updated domain; a timeout throws and fails the test.
        YMKNetworkAPI.getUpdateDomainFuture().get(30, TimeUnit.SECONDS);

        // The store asks to try one of the catalogue's looks, named by its download address.
        String look = YMKNetworkAPI.getApiDomain() + "/files/looks/look_rose_day/content.zip";
        // The link names the look guid and puts the full download address in DlUrl, joined by
        // plain concatenation without encoding.
        IAPWebStoreHelper.openLivePreview(launcher, "ymk://action/trymakeupcollection?LkGuid=look_rose_day&DlUrl=" + look,
                "look_rose_day", true, "store");
        // The store call starts the preview for a result, so the intent is taken from the
        // for-result record.
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(LivePreviewActivity.class.getName(), intent.getComponent().getClassName());
        // Built here from the captured intent, because Robolectric does not launch started
        // activities by itself.
        FragmentActivity preview = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get();

        Fragment page = preview.getSupportFragmentManager().findFragmentById(R.id.livePreviewWebViewContainer);
        assertTrue(page instanceof LivePreviewWebViewFragment);
        // The look arrives from the backend and its effects are switched on in the camera.
        waitFor(() -> !BeautyEffectRegistry.getCurrent().getAppliedModes().isEmpty());
        // Under the camera, the store's page of the look.
        WebView store = page.getView().findViewById(R.id.web_view);
        assertTrue(store.isShown());
        String shown = shadowOf(store).getLastLoadedUrl();
        // The URL must begin with the collection base, then /Look/, the guid and a query, so the
        // page shown is the requested look's entry; the full URL is the failure message.
        assertTrue(shown, shown.startsWith(IAPWebStoreHelper.getCollectionBaseUrl() + "/Look/look_rose_day?"));
    }

    @Test
    public void freeTryOfASingleLookOpensItsPreview() throws Exception {
        Activity launcher = AppHost.startWithCamera();

        // The store offers a free try of one look: its item has no sub-items, so no collection title.
        IAPStruct.FreeTryResponse freeTry = new IAPStruct.FreeTryResponse();
        // The item gets a guid, type Look and an empty payload, and no sub-items are set.
        freeTry.item = new IAPWebStoreHelper.ItemMetaData();
        freeTry.item.guid = "look_rose_day";
        freeTry.item.type = "Look";
        freeTry.item.payload = new IAPWebStoreHelper.Payload();
        freeTry.itemGUID = "look_rose_day";
        IAPWebStoreHelper.openFreeTry(launcher, freeTry);
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        FragmentActivity preview = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get();

        // A preview that finishes itself during setup would still be returned, so the check that
        // it is not finishing and the check that the fragment is resumed together show it stayed
        // open.
        assertFalse(preview.isFinishing());
        Fragment page = preview.getSupportFragmentManager().findFragmentById(R.id.livePreviewWebViewContainer);
        assertTrue(page instanceof LivePreviewWebViewFragment);
        assertTrue(page.isResumed());
    }
}
