/*
 * Runs the video consultation home against shadowed doserver calls, so no request leaves the test.
 * The class-wide shadows answer with two brands and one called advisor. Single tests add shadows
 * for the service settings, a Sunday-evening server time, the CPU speed, or a brand list that
 * shrinks after its first call. Each test starts the app and lets IntentHelper.startBrandList
 * start the home from the launcher. It then builds VideoConsultationUserActivity from that intent
 * and polls the main looper until the view it checks appears. The saved account is cleared after
 * each test.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.gson.Gson;
import com.pf.common.android.DeviceUtils;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.network.account.UserInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The consultation home of a signed-in user whom the consultation service answers with two brands
 * and one advisor already called (the service itself is not reachable here: these answers are the
 * test's own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoConsultationBrandsJobsTest.TwoBrands.class, VideoConsultationBrandsJobsTest.OneCalledAdvisor.class},
        instrumentedPackages = "com.cyberlink.beautycircle.utility.doserver")
public class VideoConsultationBrandsJobsTest {

    // Wraps a fixed value in a PromisedTask whose run returns it, and starts the task at once, so
    // code waiting on the shadowed call gets the value.
    private static <T> PromisedTask<?, ?, T> answer(T value) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void v) {
                return value;
            }
        }.execute(null);
    }

    // Ignores its arguments and answers with Main (id 1) as the default brand, one online, and a
    // list of Main and Second that share the same service hours.
    @Implements(DoNetworkBrand.class)
    public static class TwoBrands {
        @Implementation
        protected static PromisedTask<?, ?, DoNetworkBrand.ListBrandResult> listBrands(Object... args) {
            // %d takes the brand id and %s its display name; the same formatted Main object is
            // used for the default and for the first list entry.
            String brand = "{\"id\":%d,\"baCount\":1,\"type\":1,\"serviceHours\":\"Mon-Fri 9-18, Sat 10-16\",\"info\":{\"name\":\"%s\"}}";
            return answer(new Gson().fromJson("{\"defaultBrand\":" + String.format(brand, 1, "Main")
                    + ",\"onlineCount\":1,\"brands\":[" + String.format(brand, 1, "Main") + "," + String.format(brand, 2, "Second") + "]}",
                    DoNetworkBrand.ListBrandResult.class));
        }
    }

    /** The service lists two brands to the home page, and only the first of them afterwards. */
    @Implements(DoNetworkBrand.class)
    public static class TwoBrandsThenOne {
        /**
         * Counts listBrands calls; the field is static, so the test that uses this shadow sets it
         * to 0 before starting.
         */
        static int calls;

        @Implementation
        protected static PromisedTask<?, ?, DoNetworkBrand.ListBrandResult> listBrands(Object... args) {
            // The first call (calls goes from 0 to 1) gives the two brands; every later call gives
            // only Main, with weekday hours.
            if (calls++ == 0) {
                return TwoBrands.listBrands(args);
            }
            String brand = "{\"id\":1,\"baCount\":1,\"type\":1,\"serviceHours\":\"Mon-Fri 9-18\",\"info\":{\"name\":\"Main\"}}";
            return answer(new Gson().fromJson("{\"defaultBrand\":" + brand + ",\"onlineCount\":1,\"brands\":[" + brand + "]}",
                    DoNetworkBrand.ListBrandResult.class));
        }
    }

    // Answers with an empty stats result and a called-advisor list holding one advisor.
    @Implements(DoNetworkUser.class)
    public static class OneCalledAdvisor {
        @Implementation
        protected static PromisedTask<?, ?, DoNetworkUser.Result<DoNetworkUser.Stats>> queryStats(long userId) {
            return answer(new DoNetworkUser.Result<>());
        }

        @Implementation
        protected static PromisedTask<?, ?, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>> listCalledBA(Object... args) {
            // Parsing {} yields a Result with no list; its results field is then set by reflection
            // to a single advisor.
            DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> result = new Gson().fromJson("{}", DoNetworkUser.Result.class);
            try {
                java.lang.reflect.Field results = DoNetworkUser.Result.class.getDeclaredField("results");
                results.setAccessible(true);
                results.set(result, Collections.singletonList(DoNetworkUser.BAInfo.create(true, 5L, "", "Amy")));
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown unchecked, since the shadowed method declares
                // no checked exception.
                throw new IllegalStateException(e);
            }
            return answer(result);
        }
    }

    /** The service answers its settings (consultation on) and a server time on a Sunday evening, when both brands are closed. */
    @Implements(DoNetworkManager.class)
    public static class ServiceOnSundayEvening {
        @Implementation
        protected static PromisedTask<?, ?, DoNetworkManager> initAsync() {
            // The settings turn consultation on and set the minimum app version to 1.0.
            return answer(new Gson().fromJson("{\"config\":{\"enableConsult\":true,\"misc\":{\"appVer\":{\"minimum\":\"1.0\"}}}}", DoNetworkManager.class));
        }
    }

    @Implements(DoNetworkMisc.class)
    public static class SundayEvening {
        @Implementation
        protected static PromisedTask<?, ?, DoNetworkMisc.ServerTime> getServerTime() {
            Calendar sunday = Calendar.getInstance();
            // Only the weekday and the hour are set, and the week and minutes stay as they are
            // now; Sunday at 20:00 falls outside Mon-Fri 9-18, Sat 10-16.
            sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            sunday.set(Calendar.HOUR_OF_DAY, 20);
            return answer(new Gson().fromJson("{\"time\":" + sunday.getTimeInMillis() + "}", DoNetworkMisc.ServerTime.class));
        }
    }

    /** A device fast enough for the live skin analysis the consultation needs. */
    @Implements(DeviceUtils.class)
    public static class FastCpu {
        @Implementation
        protected static Integer getMaxCpuFrequency() {
            return 2_000_000;
        }
    }

    // Clears the saved account, so a test that signed in does not leave the next one signed in.
    @After
    public void signOut() {
        AccountManager.saveUserInfo(null, null, false);
    }

    @Test
    public void guestsHomeWithOneTabNamesItsPageOnce() throws Exception {
        // No account is saved, so this home is opened as a guest.
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        IntentHelper.startBrandList(launcher, false);
        // startBrandList only starts the home; the test builds it from the intent the launcher
        // started.
        Activity home = Robolectric.buildActivity(VideoConsultationUserActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        TextView title = home.findViewById(R.id.title);
        // Polls at most 40 rounds of 50 ms until the title is shown.
        for (int i = 0; i < 40 && !title.isShown(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(home.getString(R.string.beauty_advisor_one_on_one), title.getText().toString());
        // A guest's home has one tab, so the tab strip stays hidden and the title names the page
        // only once.
        assertFalse(home.findViewById(R.id.tabLayout).isShown());
    }

    @Test
    @Config(shadows = {ServiceOnSundayEvening.class, SundayEvening.class, FastCpu.class}, instrumentedPackages = "com.pf.common.android")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the texts take their real width
    public void closedBrandsCardsShowTheirNamesWholeBesideTheRemindText() throws Exception {
        // A token with an empty UserInfo signs the user in for this test.
        AccountManager.saveUserInfo("token-77", new UserInfo(), false);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        IntentHelper.startBrandList(launcher, false);
        Activity home = Robolectric.buildActivity(VideoConsultationUserActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The cards, the remind text among them, are laid out once the brand wall has its brands.
        TextView remind = home.findViewById(R.id.secondaryRemindMe);
        // Waits up to 200 rounds, about ten seconds, and looks the remind view up again each
        // round, since it may be null until then.
        for (int i = 0; i < 200 && (remind == null || !remind.isShown()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            remind = home.findViewById(R.id.secondaryRemindMe);
        }

        assertTrue(remind != null && remind.isShown());
        for (int id : new int[]{R.id.mainBrandName, R.id.secondaryBrandName}) {
            TextView name = home.findViewById(id);
            // Each name must fit on one line, and that line must be no wider than the text area,
            // which is the view's width minus its horizontal padding.
            assertEquals(1, name.getLayout().getLineCount());
            assertTrue(name.getText() + " is cut", name.getLayout().getLineWidth(0) <= name.getWidth() - name.getTotalPaddingLeft() - name.getTotalPaddingRight());
        }
    }

    @Test
    @Config(shadows = {TwoBrandsThenOne.class, ServiceOnSundayEvening.class, SundayEvening.class, FastCpu.class}, instrumentedPackages = "com.pf.common.android")
    public void brandWallShowsTheOnlyBrandLeftOnItsMainCard() throws Exception {
        // Resets the shared counter so that the home's first listing gets both brands.
        TwoBrandsThenOne.calls = 0;
        AccountManager.saveUserInfo("token-77", new UserInfo(), false);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        IntentHelper.startBrandList(launcher, false);
        Activity home = Robolectric.buildActivity(VideoConsultationUserActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        TextView name = home.findViewById(R.id.mainBrandName);
        // Polls up to 100 rounds until the main card reads Main, looking the view up again each
        // round because it may not exist yet.
        for (int i = 0; i < 100 && (name == null || !"Main".contentEquals(name.getText())); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            name = home.findViewById(R.id.mainBrandName);
        }

        // After the later listing only Main is left, and it sits on the main card.
        assertEquals("Main", name.getText().toString());
    }

    @Test
    public void signedInUsersHomeOpensWithTwoTabsAndTheBrandWallShowsTwoBrandCards() throws Exception {
        UserInfo user = new UserInfo();
        user.id = 77L;
        user.displayName = "Ann";
        // A user with an id and a display name, saved with a token, opens the signed-in home.
        AccountManager.saveUserInfo("token-77", user, false);
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        IntentHelper.startBrandList(launcher, false);
        // As the call screen opens it when the advisor's products wait in the cart.
        FragmentActivity home = (FragmentActivity) AppHost.start(shadowOf(launcher).getNextStartedActivity()
                .putExtra("INTENT_KEY_CHECK_OUT_CART", true));
        // Polls at most 40 rounds until the tab layout has its two tabs.
        for (int i = 0; i < 40 && ((TabLayout) home.findViewById(R.id.tabLayout)).getTabCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // The cart extra must not send the start elsewhere: the started activity is still the
        // consultation home.
        assertEquals(VideoConsultationUserActivity.class, home.getClass());
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        TextView cartPrompt = home.findViewById(R.id.shoppingCartPopupPrompt);
        // The cart extra makes the cart prompt show with its text.
        assertTrue(cartPrompt.isShown());
        assertEquals(home.getString(R.string.video_consultation_cart_prompt), cartPrompt.getText().toString());
        // The second tab is the recent calls tab.
        assertEquals(home.getString(R.string.recents_call),
                ((android.widget.TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tabTitle)).getText().toString());
        // The first fragment of the home is the brand wall.
        Fragment wall = home.getSupportFragmentManager().getFragments().get(0);
        assertTrue(wall instanceof CallingBrandWallFragment2);
        // Runs the main looper three seconds ahead, so delayed work that sets up the cards has
        // run.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Both call buttons, main and secondary, must be visible and clickable.
        for (int id : new int[]{R.id.btnBrandCallMain, R.id.btnBrandCallSecondary}) {
            View card = wall.getView().findViewById(id);
            assertEquals(View.VISIBLE, card.getVisibility());
            assertTrue(card.hasOnClickListeners());
        }
    }
}
