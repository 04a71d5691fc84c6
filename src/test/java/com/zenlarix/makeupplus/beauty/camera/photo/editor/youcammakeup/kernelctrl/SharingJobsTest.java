/*
 * Drives the share flow with fake target apps registered in Robolectric's package manager.
 * installImageShareActivity adds an exported activity whose ACTION_SEND image filter the share
 * dialog and the MESSAGES share type then resolve. The first test opens ShareDialog on an image
 * URI, finds its list with findList, clicks the Messenger row and checks the send intent. The
 * second test shares through QuickLaunchShareProvider and checks only the started component.
 * WeChatShareJobsTest reuses the installer.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    @Test
    public void pickingAnAppInTheShareDialogSendsItTheImage() throws Exception {
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity");
        installImageShareActivity(messenger, "Messenger");

        Activity host = AppHost.start(AppHost.intentFor("", ""));
        Uri image = Uri.parse("content://media/external/images/media/42");
        Bundle args = new Bundle();
        args.putParcelable("BUNDLE_KEY_URI", image);
        ShareDialog dialog = new ShareDialog();
        dialog.setArguments(args);
        dialog.show(((FragmentActivity) host).getSupportFragmentManager(), "share");
        // Twenty rounds of a 50 ms sleep plus a main-looper idle, about one second in all, let
        // background work and main-thread posts fill the dialog's target list before it is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ListView list = findList(dialog.getView());
        assertNotNull(list);
        int row = -1;
        boolean uRow = false;
        // Each adapter item is a ShareTarget; the loop keeps the index of the last Messenger row
        // and records whether any row is labelled "U".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CharSequence label = ((ShareActionProvider.ShareTarget) list.getAdapter().getItem(i)).getLabel();
            if ("Messenger".contentEquals(label)) {
                row = i;
            }
            // The |= keeps the flag true once any "U" row has been seen.
            uRow |= "U".contentEquals(label);
        }
        assertTrue(row >= 0);
        assertTrue(uRow);
        // performItemClick with a null view and an id of 0 still reaches the list's item-click
        // listener for that position.
        list.performItemClick(null, row, 0);
        // The share starts its activity from the host, so the intent is read from the host's
        // shadow, and it must be an ACTION_SEND to the messenger component with an EXTRA_STREAM.
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(messenger, sent.getComponent());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Installs an activity that takes shared images, under the given label (none when null). */
    static void installImageShareActivity(ComponentName component, CharSequence label) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = new ActivityInfo();
        info.packageName = component.getPackageName();
        info.name = component.getClassName();
        info.nonLocalizedLabel = label;
        info.exported = true;
        // addOrUpdateActivity registers the activity first; the filter is then attached to that
        // same component.
        pm.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void sharingToMessagesOpensTheMessagingApp() throws Exception {
        ComponentName mms = new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        installImageShareActivity(mms, null);

        Activity host = AppHost.start(AppHost.intentFor("", ""));
        // The URI's query carries EMAIL_SUBJECT and EMAIL_CONTENT values; the test checks only
        // which component is started.
        ShareActionProvider.ShareActionType.MESSAGES.share(new ShareActionProvider.QuickLaunchShareProvider(host),
                Collections.singletonList(Uri.parse("content://media/external/images/media/42?EMAIL_SUBJECT=Hi&EMAIL_CONTENT=Look")));

        assertEquals(mms, shadowOf(host).getNextStartedActivity().getComponent());
    }

    private static ListView findList(android.view.View view) {
        // Depth-first search: the view itself is checked first, then the children in index order,
        // and the first ListView found wins; the result is null when there is none or when the
        // view is null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
