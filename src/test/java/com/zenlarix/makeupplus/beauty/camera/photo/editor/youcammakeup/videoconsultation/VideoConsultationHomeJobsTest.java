/*
 * Tests the video consultation screens with the consultation service unreachable, from both the
 * user's and the advisor's side, under Robolectric. Each test builds an intent, starts it through
 * AppHost, and then drains the main looper until the expected dialog or text appears. It then
 * checks dialog messages, the finishing state and the next started intent. Sign-in through
 * AccountManager and the injected service settings in DoNetworkManager are process-wide
 * singletons, so signOut clears both after every test. Two helpers support the tests: shownDialog
 * waits for a dialog, and findButton locates a button by its label.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.gson.Gson;
import com.perfectcorp.model.network.account.UserInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.DeepLinkActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;

/** Video consultation from the user's and the advisor's side, with the consultation service unreachable. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationHomeJobsTest {

    /**
     * Runs after every test so that a signed-in advisor or injected service settings from one test
     * cannot reach the next one.
     */
    @After
    public void signOut() {
        AccountManager.saveUserInfo(null, null, false);
        DoNetworkManager.getInstance().initResponse = null;
    }

    /**
     * Compares with the text the screens actually load from resources, so the assertions follow
     * the app's string table rather than literals.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Polls up to 100 times with a 50 ms sleep each, about 5 s in total, draining the main looper
     * each round because the dialog is shown from work posted back to it. If a dialog already
     * exists the loop exits at once, so callers that expect a second dialog must call
     * ShadowAlertDialog.reset first.
     */
    private static AlertDialog shownDialog() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails here if no dialog appeared within the polling window, and the next line fails if
        // it appeared but was already dismissed.
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A BA signed in to the consultation account. */
    private static void signInAdvisor() {
        // The tests that open BAChatMenuActivity as the advisor call this first; signOut clears it
        // afterwards.
        UserInfo ba = new UserInfo();
        ba.id = 4242L;
        ba.displayName = "Amy";
        AccountManager.saveUserInfo("token-4242", ba, false);
    }

    @Test
    public void guestBrandListOpensTheConsultationHomeWhichReportsTheFailedLoadAndLeaves() throws Exception {
        // The launcher is started first so IntentHelper has an activity to start from; its next
        // intent is read from the shadow rather than launched.
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        IntentHelper.startBrandList(launcher, false);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The default of true means the test passes only if the extra is present and explicitly
        // false.
        assertFalse(next.getBooleanExtra("NO_SHOW_POU", true));
        Activity home = AppHost.start(next);

        assertEquals(VideoConsultationUserActivity.class, home.getClass());
        // Starting the home triggers its load, which fails against the unreachable service and
        // raises the error dialog.
        AlertDialog dialog = shownDialog();
        assertEquals(str(R.string.more_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before the finishing check.
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void callRequestOffersNoCallWhileTheServiceIsUnreachableAndATapOutsideCloses() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        IntentHelper.startCall(launcher, "12", "Amy", "3", "", "true", "5", "brand_wall", null);
        Activity call = AppHost.start(shadowOf(launcher).getNextStartedActivity());

        assertEquals(VideoConsultationCallFromBCActivity.class, call.getClass());
        // Lets startup work run; getLatestDialog stays null only if no dialog of any kind was
        // shown during the test.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        // The outside tap finishes the screen synchronously, since no looper idling happens before
        // the check.
        call.findViewById(R.id.itemOutside).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void callLinkWithABadFeeOrNoBrandClosesWithTheUnsupportedLinkMessage() throws Exception {
        // The first link has a non-numeric FeePerMin and the second has no brand fields at all;
        // both must be refused in the same way.
        for (String link : new String[]{"ymk://action_consult?BrandId=B7&BrandName=Lumi&BrandActiveBA=1&FeePerMin=ten", "ymk://action_consult?BrandActiveBA=0"}) {
            // Without this reset, shownDialog would return the first link's dialog again on the
            // second iteration.
            ShadowAlertDialog.reset();
            // The DeepLinkActivity instance itself is kept so its finishing state and started
            // intents can be checked.
            Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, AppHost.intentFor(link, "")).setup().get();
            AlertDialog dialog = shownDialog();
            assertEquals(str(R.string.Message_Dialog_unsupported_deeplink), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(deepLink.isFinishing());
            // No activity is started, so the refused link is not routed anywhere.
            assertNull(shadowOf(deepLink).getNextStartedActivity());
        }
    }

    @Test
    public void advisorMenuNeedsTheAdvisorsAccountAndGoesHomeWithout() throws Exception {
        Activity menu = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BAChatMenuActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        // With no account saved, the activity that results is the launcher, meaning the menu sent
        // the user home.
        assertEquals(LauncherActivity.class, menu.getClass());
    }

    @Test
    public void signedInAdvisorOpensTheCustomerListWhichReportsTheFailedLoad() throws Exception {
        signInAdvisor();
        Activity menu = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BAChatMenuActivity.class));
        assertEquals(BAChatMenuActivity.class, menu.getClass());

        // The customer list button is found by its visible label through a recursive search of the
        // whole window.
        Button customers = findButton(menu.getWindow().getDecorView(), str(R.string.consultation_customer_list));
        customers.performClick();
        Activity list = AppHost.start(shadowOf(menu).getNextStartedActivity());
        assertEquals(CustomerListActivity.class, list.getClass());
        // Polls up to 100 times at 50 ms until AppHost.describe's text contains the failure
        // message; the assertion after the loop reports the case where it never appears.
        for (int i = 0; i < 100 && !AppHost.describe(list).contains(str(R.string.unable_to_load_please_try_again)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(AppHost.describe(list).contains(str(R.string.unable_to_load_please_try_again)));
    }

    @Test
    public void advisorIsAskedToRateTheCallThatJustEnded() throws Exception {
        signInAdvisor();
        // An end-of-consult extra with the value 0, plus the last call id, asks the menu to prompt
        // a rating for that call.
        Activity menu = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BAChatMenuActivity.class)
                .putExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT", 0)
                .putExtra("INTENT_KEY_LAST_CALL_ID", "call-77"));

        AlertDialog rate = shownDialog();
        assertEquals(str(R.string.rating_prompt), shadowOf(rate).getMessage().toString());
        // The menu removes the end-of-consult extra from its intent once it has prompted.
        assertFalse(menu.getIntent().hasExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT"));
    }

    @Test
    public void customersCallHistoryOpensForTheChosenCustomer() throws Exception {
        signInAdvisor();
        // As CustomerListFragment opens it for a customer of the list.
        String customer = URLEncoder.encode("{\"customerId\":9,\"userInfo\":{\"id\":77,\"name\":\"Ann\"}}", "UTF-8");
        Activity history = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), CallingHistoryActivity.class)
                .putExtra("CustomerInfo", customer));

        assertEquals(CallingHistoryActivity.class, history.getClass());
        assertEquals("Ann", ((TextView) history.findViewById(R.id.ba_name_text)).getText().toString());
    }

    @Test
    public void callBackgroundShowsTheBlurredAvatar() throws Exception {
        // As VideoConsultationUIControl opens it behind the ending call.
        Activity background = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DummyImageViewActivity.class)
                .putExtra("BACKGROUND_URL", "")
                .putExtra("BACKGROUND_WITH_BLUR_EFFECT", true));

        // An empty BACKGROUND_URL still leaves the background view visible.
        assertEquals(View.VISIBLE, background.findViewById(R.id.background).getVisibility());
        // The overlay's image alpha is checked as the exact value 102, so any change to the blur
        // overlay's alpha fails this test.
        assertEquals(102, ((ImageView) background.findViewById(R.id.blackGlass)).getImageAlpha());
    }

    @Test
    public void guestsCallHistoryAsksToRegisterWithTheFilledPanelTexts() throws Exception {
        // As VideoConsultationUIControl opens it after a guest's call.
        Activity history = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), CallingHistoryActivity.class)
                .putExtra("BAInfo", URLEncoder.encode(new Gson().toJson(DoNetworkUser.BAInfo.create(false, 5L, "", "Amy")), "UTF-8"))
                .putExtra("GuestCallHistory", URLEncoder.encode(new Gson().toJson(DoNetworkCall.CallHistory.create(1L, null)), "UTF-8"))
                .putExtra("GuestCallId", "call-9")
                .putExtra("GuestAccessToken", "guest-token"));

        // Each register description must equal its resource text exactly, not just contain it.
        assertEquals(str(R.string.call_history_register_desc_save_product),
                ((TextView) history.findViewById(R.id.textview_register_desc_save_product)).getText().toString());
        assertEquals(str(R.string.call_history_register_desc_callback),
                ((TextView) history.findViewById(R.id.textview_register_desc_callback)).getText().toString());
    }

    @Test
    public void guestsAgePromptNamesTheServicesMinimumAge() throws Exception {
        // The service's settings as the consultation service answers them.
        DoNetworkManager.InitResponse settings = new DoNetworkManager.InitResponse();
        // The settings are injected into the DoNetworkManager singleton before any screen starts,
        // and signOut clears them again.
        settings.misc = new DoNetworkManager.InitResponse.Misc();
        settings.misc.minAge = 18;
        DoNetworkManager.getInstance().initResponse = settings;
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));

        // Both callbacks are empty because only the dialog's message is checked.
        VideoConsultationUtility.showAgeConfirmDialog(launcher, () -> { }, () -> { });
        String message = shadowOf(shownDialog()).getMessage().toString();
        // The message must contain the configured minimum age and no leftover '%', which shows the
        // placeholder was filled in.
        assertTrue(message, message.contains("18") && !message.contains("%"));
    }

    @Test
    public void lowCreditPromptTellsTheMinutesTheBalanceCovers() throws Exception {
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));

        // 120 coins at 30 a minute.
        VideoConsultationUtility.showLowCreditDialog(launcher, null, null, 120L, 30L);
        String message = shadowOf(shownDialog()).getMessage().toString();
        // 120 / 30 = 4, so the message must name 4 minutes and contain no unfilled placeholder.
        assertTrue(message, message.contains("4") && !message.contains("%"));
    }

    @Test
    public void noAdvisorOnlinePromptsStartWithTheNameTheyColour() {
        // The call screen and the history colour the name from the template's first '%'.
        for (int id : new int[]{R.string.brand_ba_nobody_online, R.string.ba_is_not_online}) {
            String template = str(id);
            // For example, with "%s is offline" start is 0, the formatted text is "Amy is
            // offline", and characters 0 to 3 are "Amy". Any '%%' or other argument placed before
            // the name would shift the name and fail the check.
            int start = template.indexOf("%");
            assertTrue(template, start >= 0);
            assertEquals("Amy", String.format(template, "Amy").substring(start, start + 3));
        }
    }

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * Button whose text equals the given text. It returns null when no button matches.
     */
    private static Button findButton(View view, String text) {
        // The cast to TextView is valid because Button extends TextView.
        if (view instanceof Button && text.equals(((TextView) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
