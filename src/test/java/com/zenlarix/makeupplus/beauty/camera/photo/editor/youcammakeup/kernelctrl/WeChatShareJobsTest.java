/*
 * Checks that the share dialog offers a WeChat row only after a com.tencent.mm package with an
 * image-share activity is installed. Clicking that row starts no activity when the installed
 * package's signature is one the WeChat SDK does not accept. openShareDialog shows a fresh
 * ShareDialog on each call, waits for its list to fill and returns the list, and rowOf searches
 * that list by label.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WeChatShareJobsTest {

    /**
     * Returns the first row whose ShareTarget label has the same characters as the text, or -1;
     * contentEquals compares content, so a label of any CharSequence type matches.
     */
    private static int rowOf(ListView list, CharSequence label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.toString().contentEquals(((ShareActionProvider.ShareTarget) list.getAdapter().getItem(i)).getLabel())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the dialogs opened, so each one gets its own fragment tag: "share1", then "share2",
     * and so on.
     */
    private static int shown;

    private static ListView openShareDialog(Activity host, Uri image) throws InterruptedException {
        Bundle args = new Bundle();
        args.putParcelable("BUNDLE_KEY_URI", image);
        ShareDialog dialog = new ShareDialog();
        dialog.setArguments(args);
        dialog.show(((FragmentActivity) host).getSupportFragmentManager(), "share" + (++shown));
        // About one second of sleep-and-idle rounds lets the dialog fill its list before it is
        // searched.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return AppHost.find(dialog.getView(), ListView.class);
    }

    @Test
    public void weChatIsOfferedOnlyWhenInstalledAndAnUnverifiedWeChatGetsNothing() throws Exception {
        Activity host = AppHost.start(AppHost.intentFor("", ""));
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "look.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 300 by 200 JPEG is written, so the shared file exists and holds image
            // content.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String weChat = host.getString(R.string.share_wechat);
        // Before any WeChat package is installed, no row carries the WeChat label.
        assertEquals(-1, rowOf(openShareDialog(host, Uri.fromFile(photo)), weChat));

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.tencent.mm";
        pkg.signatures = new Signature[]{new Signature("0a0b0c")};
        // installPackage registers the package with this single signature, and the share activity
        // is then added under the same package name.
        pm.installPackage(pkg);
        SharingJobsTest.installImageShareActivity(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), null);

        ListView list = openShareDialog(host, Uri.fromFile(photo));
        int row = rowOf(list, weChat);
        assertTrue(row >= 0);
        list.performItemClick(null, row, 0);
        // Idling runs any work the click posted before the test checks that nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        // The WeChat SDK only hands the image to a WeChat app whose signature it knows.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
