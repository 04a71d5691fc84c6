/*
 * Starts a video meeting from the MEETING_INFO extra and then closes itself without an animation.
 * If the extra is missing, it opens the home screen and finishes. Otherwise it starts the meeting
 * and schedules autoFinishTask for 4000 ms later. It also finishes early on pause or when it is
 * resumed a second time. autoFinishTask keeps its own flag, so finish and the transition override
 * run at most once however many of these paths fire.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.os.Bundle;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model.MeetingInfo;

public class OpenOneOnOneActivity extends BaseFragmentActivity {
    /**
     * The first onResume follows onCreate and is skipped; any later resume means the user came
     * back to this screen, so it closes.
     */
    boolean hasResumed;

    private final Runnable autoFinishTask = new Runnable() {
        // Set after the first run; later runs from the timer, onPause or onResume do nothing.
        boolean finished;

        @Override
        public void run() {
            if (!finished) {
                finish();
                // The zero transition ids suppress the close animation.
                overridePendingTransition(0, 0);
                finished = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        if (meetingInfo == null) {
            VideoConsultationUtility.VideoConsultationLog.log("OpenOneOnOneActivity", "meetingInfo is null");
            IntentHelper.startHome(this);
            finish();
            return;
        }
        VideoConsultationUtility.startMeeting(this, meetingInfo, false);
        // If neither a pause nor a second resume comes first, this closes the screen 4000 ms after
        // the meeting starts.
        Globals.postDelayed(autoFinishTask, 4000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasResumed) {
            finishNow();
        }
        hasResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        finishNow();
    }

    private void finishNow() {
        // The pending timer is removed first, then the task runs now, so the delayed run cannot
        // fire after this call.
        Globals.removeCallbacks(autoFinishTask);
        autoFinishTask.run();
    }
}
