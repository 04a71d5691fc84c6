/*
 * Starts the launcher with a target action and two feature-room actions saved, waits until both BC
 * card queries have logged a failure, and checks that neither card is shown.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The BC action cards the launcher builds from the last result page; the backend stand-in fails. */
@RunWith(RobolectricTestRunner.class)
public class ResultPageCardsJobsTest {

    /**
     * Counts log lines under the ResultPageBCActionUnit tag that start with "get action card
     * failed"; the test expects one line per failed query.
     */
    private static long failedQueries() {
        return ShadowLog.getLogsForTag("ResultPageBCActionUnit").stream()
                .filter(log -> log.msg.startsWith("get action card failed")).count();
    }

    @Test
    public void failedCardQueriesLeaveTheLauncherCardsHidden() throws Exception {
        // These are saved before the launcher starts, so both queries have their input when it
        // builds the cards.
        PreferenceHelper.setTargetAction("ARL");
        PreferenceHelper.setFeatureRoomActions(new ArrayList<>(Arrays.asList("Lipstick", "Blush")));
        Activity launcher = AppHost.start(AppHost.intentFor("", ""));
        // Polls at most 100 times at 50 ms, about five seconds, idling the main looper each round
        // so posted results are handled; it stops once two failures are logged.
        for (int i = 0; i < 100 && failedQueries() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // Both the target and the feature-room query were made and failed; neither card shows.
        assertEquals(2, failedQueries());
        assertEquals(View.GONE, launcher.findViewById(R.id.bcCardTarget).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.bcCardFeatureRoom).getVisibility());
    }
}
