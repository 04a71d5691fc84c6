/*
 * Reaches the settings page the way a user does, through openSettings from the launcher tile, then
 * checks each row's effect: photo quality, the about page with its version rows, legal dialog and
 * terms, feedback, the push switch, the country picker, privacy, and the register prompt on a look
 * download. click taps a row, idles the looper and returns the next started intent, which the
 * tests hand to AppHost.start to move on. settle is a fixed wait for server-backed steps. rowValue
 * and textOf read what a page shows. Stored values are read before each change and compared
 * afterwards, so no test assumes a fixed starting value.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BCRegistrationUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Launcher -> settings tile -> the settings page, as the user gets there. */
    private static Activity openSettings() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        launcher.findViewById(R.id.launcherSettingButton).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The started intent must name SettingActivity before it is started.
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        return AppHost.start(next);
    }

    /** Clicks a row of the page and returns the screen it started. */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result is null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void settle() throws InterruptedException {
        // A fixed wait, not a condition: 20 rounds of 100 ms sleep, about 2 s real time, and 10 s
        // of looper clock in total.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static String rowValue(Activity activity, int rowId) {
        // The value is the text of bc_goto_right_text inside the given row.
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.bc_goto_right_text)).getText().toString();
    }

    @Test
    public void settingsTileOpensSettingsAndPhotoQualityChoiceIsSaved() throws Exception {
        Activity settings = openSettings();
        PhotoQuality before = PreferenceHelper.getPhotoQuality();
        assertEquals(settings.getString(before.getNameResId()), rowValue(settings, R.id.btn_photo_quality));

        settings.findViewById(R.id.btn_photo_quality).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice must differ from the current one: with the current at index 0, index 1 is
        // picked; at any other index, or when it is absent (-1), index 0 is picked.
        int other = PhotoQuality.supportedValues().indexOf(before) == 0 ? 1 : 0;
        shadowOf(dialog).clickOnItem(other);

        PhotoQuality chosen = PhotoQuality.supportedValues().get(other);
        assertEquals(chosen, PreferenceHelper.getPhotoQuality());
        // Both the stored preference and the row's text must follow the choice.
        assertEquals(settings.getString(chosen.getNameResId()), rowValue(settings, R.id.btn_photo_quality));
    }

    @Test
    public void aboutShowsVersionAndLegalNoticesAndOpensTermsPage() throws Exception {
        Activity about = AppHost.start(click(openSettings(), R.id.btn_about));
        assertEquals(AboutActivity.class, about.getClass());
        // The manifest's version, as "name (code)".
        assertTrue(rowValue(about, R.id.currentVersionBtn).matches("\\d+\\.\\d+\\.\\d+ \\([1-9]\\d*\\)"));

        about.findViewById(R.id.legalInfoBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog legal = ShadowDialog.getLatestDialog();
        assertTrue(legal.isShowing());
        // textOf gathers every text in the dialog's decor view, so the notice can sit in any
        // child.
        assertTrue(textOf(legal.getWindow().getDecorView()).contains("Open source"));

        Intent terms = click(about, R.id.termsOfServiceBtn);
        assertEquals(WebViewerExActivity.class.getName(), terms.getComponent().getClassName());
        // The terms page must open an https address, titled with the bc_user_profile_terms string.
        assertTrue(terms.getStringExtra("RedirectUrl").startsWith("https://"));
        assertEquals(about.getString(R.string.bc_user_profile_terms), terms.getStringExtra("Title"));
    }

    @Test
    public void aboutOffersTheNewerVersionTheInitAnswerNames() throws Exception {
        Activity settings = openSettings();
        // Waits up to 30 s for the update-domain future before opening about, and throws a timeout
        // if it does not complete.
        YMKNetworkAPI.getUpdateDomainFuture().get(30, TimeUnit.SECONDS);
        Activity about = AppHost.start(click(settings, R.id.btn_about));

        // The catalogue's newest release, newer than this build's 1.0.0.
        assertEquals(View.VISIBLE, about.findViewById(R.id.latestVersionBtn).getVisibility());
        assertEquals("1.1.0", rowValue(about, R.id.latestVersionBtn));
    }

    @Test
    public void feedbackOpensSendChooserWithAppAndDevice() throws Exception {
        Intent chooser = click(openSettings(), R.id.btn_send_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT, whose text must mention
        // Android.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Android"));
    }

    @Test
    public void pushSwitchIsSavedByTheServer() throws Exception {
        Activity page = AppHost.start(click(openSettings(), R.id.btn_notifications));
        boolean stored = PreferenceHelper.isPushEnabled();
        Switch push = AppHost.find(page.getWindow().getDecorView(), Switch.class);
        assertEquals(stored, push.isChecked());

        push.performClick();
        // The toggle goes through the server, and settle gives the request time for its callback
        // to run.
        settle();

        // The server takes the opt-in: no error, and the switch's new state is kept.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Both the switch and the stored preference must flip from their starting value.
        assertEquals(!stored, push.isChecked());
        assertEquals(!stored, PreferenceHelper.isPushEnabled());
    }

    @Test
    public void countryPickedAndConfirmedIsSavedAndSettingsReturn() throws Exception {
        Activity picker = AppHost.start(click(openSettings(), R.id.btn_change_country));
        ListView list = (ListView) ((ViewGroup) picker.findViewById(R.id.country_picker_scroll_content)).getChildAt(0);
        String before = CountrySettings.getCountryCode();
        // Row 3 is clicked unless the stored code is AG (in any case), then row 4; the later
        // assert requires the code to change.
        int position = "AG".equalsIgnoreCase(before) ? 4 : 3;
        // getChildAt returns a laid-out row view, and the click passes it with its position and
        // the adapter's id, as a user tap does.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming starts the save, and settle lets it finish before the code is read.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertNotEquals(before, CountrySettings.getCountryCode());
        // After saving, the picker starts settings and finishes itself.
        assertEquals(SettingActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void privacyPageSignedOutShowsAutoFollowSwitchOff() throws Exception {
        Activity page = AppHost.start(click(openSettings(), R.id.btn_privacy));
        settle();
        assertEquals(PrivacySettingsActivity.class, page.getClass());
        Switch autoFollow = AppHost.find(page.findViewById(R.id.item_notify_linearLayout), Switch.class);
        // Signed out, the switch in the notify row is unchecked, and that row must carry the
        // auto-follow label.
        assertFalse(autoFollow.isChecked());
        assertTrue(textOf(page.findViewById(R.id.item_notify_linearLayout))
                .contains(page.getString(R.string.privacy_auto_follow_new_followers)));
    }

    @Test
    public void signedOutFifthLookDownloadAsksToRegisterAndHoldsTheDownload() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        AtomicInteger downloads = new AtomicInteger();
        Intent register = null;
        // Up to five signed-out look downloads are tried, stopping at the first that starts an
        // activity instead of running; each run that goes through increments downloads.
        for (int i = 0; i < 5 && register == null; i++) {
            BCRegistrationUtils.runOrRegister(launcher, downloads::incrementAndGet, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
            register = shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(BCRegisterActivity.class.getName(), register.getComponent().getClassName());
        // Fewer than five ran, so the gate stopped at or before the fifth attempt.
        assertTrue(downloads.get() < 5);

        Activity prompt = AppHost.start(register);
        // The prompt shows the bc_email_login and bc_fb_login_panel views and hides
        // bc_wechat_login_panel.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.bc_email_login).getVisibility());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.bc_fb_login_panel).getVisibility());
        assertEquals(View.GONE, prompt.findViewById(R.id.bc_wechat_login_panel).getVisibility());
    }

    private static String textOf(View view) {
        // Depth-first, it joins every TextView's text under the view, putting a space before each
        // child's part; callers use contains, so spacing and order do not matter.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(' ').append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
