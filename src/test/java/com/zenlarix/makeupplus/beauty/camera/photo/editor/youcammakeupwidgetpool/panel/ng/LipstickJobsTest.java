package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ViewFlipper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LipstickJobsTest {

    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        EditViewActivity editor = EditorPanels.openEditor();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("PROBE panel=" + panel);
        View root = panel.getView();
        System.out.println("PROBE tabs vis=" + root.findViewById(R.id.tabContainerView).getVisibility()
                + " colorSel=" + root.findViewById(R.id.room_tab_color).isSelected());
        RecyclerView colors = root.findViewById(R.id.colorGridView);
        System.out.println("PROBE colors adapter=" + colors.getAdapter() + " count=" + (colors.getAdapter() == null ? -1 : colors.getAdapter().getItemCount()));
        System.out.println("PROBE lipinfo=" + ((EditingSessionPanel) panel).getEditCenter().getLipstickInfo());
        editor.onBackPressed();
        System.out.println("PROBE finishing=" + editor.isFinishing());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
