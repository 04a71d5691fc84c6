/*
 * Exercises the skin-care entry points reached from the launcher: the tile into the camera, the
 * diary opened through IntentHelper.startSkinCare, the diary's acne button, and how saved skin and
 * acne records are filtered by period. Each test starts from a fresh launcher made in the
 * before-hook after camera permissions and a front camera are registered. The static open helper
 * builds whatever activity an intent names and idles; SkinCameraJobsTest reuses it. The two chart
 * tests draw the chart into a bitmap and find the pixels of one colour, so they check where and
 * how large a point is drawn rather than the chart's own state.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne.AcneCamTutorialDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.AcneDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.GpuBenchmarkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SkinCareJobsTest {

    private Activity launcher;

    @Before
    public void startApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        launcher = AppHost.start(AppHost.intentFor("", ""));
    }

    static Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component name, so callers need not know which screen
        // was started; a name that is not an Activity fails at asSubclass.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Three seconds of looper time let delayed work from the activity's start-up, such as a
        // tutorial dialog, run before the caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    @Test
    public void skinCareTileOpensSkinAnalysisCamera() throws Exception {
        launcher.findViewById(R.id.launcherSkinCareTile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If the tile started nothing, getNextStartedActivity gives null and open throws on it.
        Activity camera = open(shadowOf(launcher).getNextStartedActivity());

        assertEquals(SkinCareActivity.class, camera.getClass());
        assertNotNull(camera.findViewById(R.id.cameraGLSurfaceView));
        // The first run measures the device before the live analysis starts.
        assertEquals(GpuBenchmarkActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedSkinRecordIsShownInDiary() throws Exception {
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.date = new Date();
        record.totalScore = 77;
        record.skinAge = 28;
        // Saved with the current time, so the record falls on today and inside every period the
        // diary may show.
        SkinCareDaily.save(record);
        // The record has no photo: the diary reads it as a record whose photo is gone, without a throw.
        List<Throwable> thrown = new ArrayList<>();
        // Swaps in a handler that collects uncaught errors into a list so they can be asserted on;
        // the previous handler is restored in finally even when an assertion fails.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> thrown.add(error));
        try {
            // SkinCareActivity is passed as the class, yet the started activity is asserted below
            // to be the diary.
            IntentHelper.startSkinCare(launcher, SkinCareActivity.class, false, null, false, null, false);
            Activity diary = open(shadowOf(launcher).getNextStartedActivity());

            assertEquals(SkinCareDailyActivity.class, diary.getClass());
            // The skin age of 28 saved above is the value checked; the total score of 77 is not.
            assertEquals("28", ((TextView) diary.findViewById(R.id.record_skin_age)).getText().toString());
            assertEquals(Collections.emptyList(), thrown);
            // No label on the diary shows a view's id name in words.
            List<String> idWords = new ArrayList<>();
            AcneCameraJobsTest.collectIdWords(diary.getWindow().getDecorView(), idWords);
            assertEquals(Collections.emptyList(), idWords);
            // The top bar's Close is the diary's only way back.
            assertFalse(diary.findViewById(R.id.promote_back_button).isShown());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aDeletedShotLeavesTheDaysEarlierShotInTheWeek() {
        // Two days back at 10:00 keeps both records inside the one-week period whatever the
        // current time is, and the second record is one hour later, at 11:00 on the same day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        day.set(Calendar.HOUR_OF_DAY, 10);
        SkinCareDaily.SkinRecord kept = new SkinCareDaily.SkinRecord();
        kept.date = day.getTime();
        SkinCareDaily.save(kept);
        day.add(Calendar.HOUR_OF_DAY, 1);
        SkinCareDaily.SkinRecord deleted = new SkinCareDaily.SkinRecord();
        deleted.date = day.getTime();
        deleted.isDeleted = true;
        // The deleted record is later on the same day as the kept one, so if deletion dropped the
        // whole day the kept record would be missing.
        SkinCareDaily.saveRecord(deleted);

        // Keyed by Date, so each record is looked up by the exact Date it was saved with;
        // assertSame requires the saved instance itself to come back.
        TreeMap<Date, SkinCareDaily.SkinRecord> week = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
        assertSame(kept, week.get(kept.date));
        assertFalse(week.containsKey(deleted.date));
    }

    @Test
    public void diaryAcneButtonOpensAcneCameraWithTutorial() throws Exception {
        IntentHelper.startSkinCare(launcher, SkinCareActivity.class, false, null, false, null, true);
        Activity diary = open(shadowOf(launcher).getNextStartedActivity());
        diary.findViewById(R.id.detectAcneBtn).performClick();
        Activity acne = open(shadowOf(diary).getNextStartedActivity());

        assertEquals(AcneCamActivity.class, acne.getClass());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AcneCamTutorialDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletedAcneRecordIsLeftOutOfTheDiaryRecords() throws Exception {
        long now = System.currentTimeMillis();
        AcneDaily.AcneRecord kept = new AcneDaily.AcneRecord();
        // One second apart, so the two records have distinct date keys.
        kept.date = new Date(now - 1000L);
        AcneDaily.saveRecord(kept);
        AcneDaily.AcneRecord deleted = new AcneDaily.AcneRecord();
        deleted.date = new Date(now);
        deleted.isDeleted = true;
        AcneDaily.saveRecord(deleted);

        TreeMap<Date, AcneDaily.AcneRecord> records = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
        assertFalse(records.containsKey(deleted.date));
        assertTrue(records.containsKey(kept.date));
    }

    /** The skin diary, opened from the skin care start with today's record of the scores saved. */
    private Activity diaryWith(int totalScore, int spot) throws Exception {
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.date = new Date();
        record.totalScore = totalScore;
        record.spot = spot;
        // Today's record is the latest one, which the diary opens with picked.
        SkinCareDaily.save(record);
        IntentHelper.startSkinCare(launcher, SkinCareActivity.class, false, null, false, null, false);
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnAnEmptyPartOfTheSkinChartShrinksThePickedPointBack() throws Exception {
        Activity diary = diaryWith(77, 0);
        View chart = diary.findViewById(R.id.line_chart_view);
        // Only pixels exactly equal to this colour are counted, so blended edge pixels fall
        // outside the measure.
        int pointColour = diary.getColor(R.color.skin_care_main_style_color);
        // The diary opens with the latest score picked: its point is drawn enlarged.
        int picked = drawnWidth(chart, pointColour);

        // A finger on the chart's top left corner, far from the only point.
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Dispatched to the root view in window coordinates, 2 px inside the chart's top-left
        // corner; the up follows the down by 50 ms so the pair reads as a tap.
        chart.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
        chart.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
        shadowOf(Looper.getMainLooper()).idle();

        int after = drawnWidth(chart, pointColour);
        // Narrower but not gone: after the tap the point is still drawn, only no longer enlarged.
        assertTrue("the point stays drawn picked: " + picked + " px wide before the tap, " + after + " px after", after > 0 && after < picked);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSkinChartPointMovesFromItsOldScoreWhenAnotherScoreIsPicked() throws Exception {
        // A spot score of 20 against a total of 77, so the spot point sits lower on the chart and
        // its middle row is a larger y.
        Activity diary = diaryWith(77, 20);
        View chart = diary.findViewById(R.id.line_chart_view);
        int total = drawnMiddle(chart, diary.getColor(R.color.skin_care_main_style_color));

        // Frames wait for the clock, so the first frame of the chart's move can be drawn.
        ShadowChoreographer.setPaused(true);
        // A finger on the Spot score: the chart turns to the spot score.
        AppHost.tap(diary.findViewById(R.id.skinScoreSpot));
        shadowOf(Looper.getMainLooper()).idle();
        int spotColour = diary.getColor(R.color.skin_care_color_generic_red);
        int started = drawnMiddle(chart, spotColour);
        ShadowChoreographer.setPaused(false);
        // One second of looper time with frames running lets the move play out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int ended = drawnMiddle(chart, spotColour);

        assertTrue("the point moves down to the lower score: at " + total + " px before, " + ended + " px after", ended > total);
        // An exact match: the spot point's first drawn row must equal the row of the total score's
        // point before the tap.
        assertEquals("the move starts where the point was drawn", total, started);
    }

    /** The middle row of the pixels of the colour in the view's drawing, -1 when there are none. */
    private static int drawnMiddle(View view, int colour) {
        Rect drawn = drawnBounds(view, colour);
        // centerY rounds down: a point covering rows 40 to 49 gives (40 + 49) / 2 = 44.
        return drawn == null ? -1 : drawn.centerY();
    }

    /** How wide the pixels of the colour are in the view's drawing, 0 when there are none. */
    private static int drawnWidth(View view, int colour) {
        Rect drawn = drawnBounds(view, colour);
        // The bounds hold inclusive pixel coordinates, so the width is one more than right minus
        // left: columns 10 to 19 give 10.
        return drawn == null ? 0 : drawn.width() + 1;
    }

    /** The first and last columns and rows that hold pixels of the colour in the view's drawing, null when there are none. */
    private static Rect drawnBounds(View view, int colour) {
        // Drawn at the view's current size; a view not yet laid out has zero width, and
        // createBitmap throws for that.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        Rect bounds = null;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                // Exact ARGB match, alpha included.
                if (drawn.getPixel(x, y) == colour) {
                    if (bounds == null) {
                        // Starts as a one-pixel rectangle; union(x, y) then widens it to take in
                        // each further match.
                        bounds = new Rect(x, y, x, y);
                    } else {
                        bounds.union(x, y);
                    }
                }
            }
        }
        return bounds;
    }
}
