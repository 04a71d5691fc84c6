package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryViewFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.TopBarFragment;
import com.pf.common.utility.Log;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Picks the photo to edit: the album and photo pages live in its fragments; a picked photo opens
 * the editor named by the state and this picker finishes.
 */
public class LibraryPickerActivity extends BaseFragmentActivity {
    private static final String TAG = "LibraryPickerActivity";

    /** Which page a picked photo opens. */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String nextPage;

        public State(String nextPage) {
            this.nextPage = nextPage;
        }

        public String getNextPage() {
            return nextPage;
        }

        @Override
        public String toString() {
            return "State [nextPage=" + nextPage + "]";
        }
    }

    private State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_picker);
        final Serializable extra = getIntent().getSerializableExtra("LibraryPickerActivity_STATE");
        state = extra instanceof State ? (State) extra : createState();
        if (savedInstanceState == null) {
            resetStatus();
        }
        final Fragment topBar = getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        if (topBar instanceof TopBarFragment) {
            ((TopBarFragment) topBar).setActive(true);
        }
        prepareSamples();
    }

    /** The state used when the intent carries none. */
    protected State createState() {
        return new State("editView");
    }

    public State getState() {
        return state;
    }

    /** Forgets the images of an earlier editing flow. */
    protected void resetStatus() {
        Globals.clearState();
        StatusManager.getInstance().setImageIds((List) null, (UUID) null);
    }

    /**
     * Sample photos are downloaded (once) in the background; the featured one is preselected and
     * the album list, loaded before they were there, is loaded again.
     */
    private void prepareSamples() {
        final AtomicReference<String> samplePath = new AtomicReference<>();
        addDisposable(Completable.create(new LibraryPickerActivity$3(samplePath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (samplePath.get() != null) {
                        Globals.getInstance().setSelectedPath(samplePath.get());
                    }
                    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                    if (fragment instanceof LibraryViewFragment) {
                        ((LibraryViewFragment) fragment).applyStatus();
                    }
                }, e -> Log.e(TAG, "prepareSamples", e)));
    }

    /** Opens the editor for the picked image. */
    public void pickImage(long imageId) {
        onClearSelection();
        StatusManager.getInstance().setImageId(imageId, (UUID) null);
        final Intent intent = new Intent(getIntent()).setClass(this, getEditViewActivityClass());
        intent.removeExtra("LibraryPickerActivity_STATE");
        // The editor answers whoever asked this picker for a result.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        onPrepareIntent(intent);
        startActivity(intent);
        finish();
    }

    /** Adds the extras of this picker's editor. */
    protected void onPrepareIntent(Intent intent) {
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
    }

    /** Drops the photo selected earlier before another is picked. */
    protected void onClearSelection() {
        Globals.getInstance().setSelectedPath(null);
    }

    protected Class<?> getEditViewActivityClass() {
        return EditViewActivity.class;
    }

    @Override
    protected boolean handleBack() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
        if (fragment instanceof LibraryViewFragment) {
            ((LibraryViewFragment) fragment).handleBack();
            return true;
        }
        return false;
    }
}
