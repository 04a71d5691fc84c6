/*
 * Picker variant that fills its parent's hooks for the intent-driven edit flow: state keyed
 * "editViewForIntent", EditViewActivityForIntent as the edit screen, and lifecycle registration
 * after the parent's onCreate.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.ActivityLifecycleHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;

import java.util.List;
import java.util.UUID;

public final class LibraryPickerActivityForIntent extends LibraryPickerActivity {
    @Override
    protected State createState() {
        return new State("editViewForIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleHelper.onActivityCreated(this);
    }

    @Override
    protected void resetStatus() {
        // Clears the global state, the selected path and the image ids, so a new pick carries
        // nothing over from the last one.
        Globals.clearState();
        Globals.getInstance().setSelectedPath(null);
        StatusManager.getInstance().setImageIds((List) null, (UUID) null);
    }

    @Override
    protected void onPrepareIntent(Intent intent) {
        // Sets the finish-all extra to false on the intent the parent hands over.
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", false);
    }

    @Override
    protected void onClearSelection() {
        Globals.getInstance().setSelectedPath(null);
    }

    @Override
    protected Class<?> getEditViewActivityClass() {
        return EditViewActivityForIntent.class;
    }
}
