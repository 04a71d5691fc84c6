/*
 * Top bar of the media library picker: it shows the current album title, a back button, an
 * optional live-camera shortcut and a right-side select/cancel control. The host sets the mode
 * through applyViewType, the right-control state through setRightButtonAction, and camera gating
 * through setActive and setCameraAllowed; all of these need the views that onCreateView binds. The
 * fragment watches StatusManager's image index to keep the title current. Back clicks are passed
 * on to the LibraryViewFragment, and camera clicks log an analytics event and then relaunch
 * LauncherActivity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLivePhotoEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSelectPhotoEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Album;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.UUID;

/**
 * The fragment for top bar in media library picker.
 */
public class TopBarFragment extends Fragment implements StatusManager.IndexObserver {

    /**
     * Chosen once, when the class loads, so every instance of this fragment shares the same UUID.
     */
    public static final UUID instanceId = UUID.randomUUID();

    public enum ViewType {
        PHOTO_VIEW,
        ALBUM_VIEW,
        PHOTO_ZOOM_VIEW
    }

    public enum RightButtonAction {
        NONE,
        SELECT,
        CANCEL
    }

    private TextView titleView;
    private TextView rightCancelText;
    private View backBtnContainer;
    private View backTextBtn;
    private View cameraBtn;
    private View deleteBtn;
    private RightButtonListener rightButtonListener;
    private ViewType viewType;
    private RightButtonAction rightButtonAction = RightButtonAction.NONE;
    private boolean cameraAllowed;
    /**
     * Defaults to false, which keeps the camera button hidden until the host calls
     * setActive(true).
     */
    private boolean active;

    @Override
    public void onResume() {
        super.onResume();
        if (!active)
            setCameraButtonVisible(false);
    }

    public interface RightButtonListener {
        void onRightButtonAction(RightButtonAction action);
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            handleBackClick();
        }
    };

    /**
     * Looks up the library view fragment in the host activity and lets it handle back; a missing
     * activity, a missing fragment or a wrong type ends up in the catch block and is only logged.
     */
    public void handleBackClick() {
        try {
            LibraryViewFragment libraryViewFragment = (LibraryViewFragment) Objects.requireNonNull(this.getActivity()).getSupportFragmentManager().
                    findFragmentById(R.id.fragment_library_view);
            libraryViewFragment.handleBack();
        } catch (Exception e) {
            Log.e("TopBarFragment", "handleButtonBackClicked " + e);
        }
    }

    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        // The analytics event depends on the screen the camera was opened from, so viewType must
        // have been set through applyViewType before a click.
        public void onClick(View view) {
            switch (viewType) {
                case PHOTO_ZOOM_VIEW:
                    new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.LiveCam).send();
                    break;
                case PHOTO_VIEW:
                    new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.SELECT_PHOTO).send();
                    break;
                case ALBUM_VIEW:
                    new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.ALBUM).send();
                    break;
            }
            returnToLauncher();
        }
    };

    /**
     * Shared by the delete icon and the cancel text, this reports the current rightButtonAction,
     * so the listener learns whether SELECT or CANCEL was tapped.
     */
    final private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (rightButtonListener != null) {
                rightButtonListener.onRightButtonAction(rightButtonAction);
            }
        }
    };

    /**
     * Builds the launcher intent from a copy of this activity's extras, so callers' settings carry
     * over, then finishes the picker.
     */
    public void returnToLauncher() {
        Activity activity = this.getActivity();

        if (activity == null) {
            return;
        }

        // The extra's key comes from a string resource and its value is the LauncherActivity
        // class.
        String target = Globals.getContext().getString(R.string.BACK_TARGET_CLASS);

        final Intent intent = new Intent().putExtras((activity.getIntent())).putExtra(target, LauncherActivity.class).putExtra("KEEP_CURRENT_SETTING", true);
        // When the caller gave no "Source" extra, the launch is tagged as coming from the album
        // camera.
        if (intent.getExtras() != null && intent.getExtras().get("Source") == null) {
            YMKLiveCamEvent.Source.ALBUM_CAM.putToIntent(intent);
        }

        // Drops any downloaded-template extra, so it is not passed on to the launcher.
        if (intent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE")) {
            intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        }
        IntentHelper.startActivity(activity, intent);
        activity.finish();
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_top_bar, container, false);

        this.titleView = view.findViewById(R.id.moduleTitle);
        // The title is set before the observer is registered, so it shows the current index even
        // if no change notification ever arrives.
        updateTitle(StatusManager.getInstance().getImageIndex());
        StatusManager.getInstance().addIndexObserver(this);

        this.backBtnContainer = view.findViewById(R.id.topToolBarBackBtnContainer);
        this.backBtnContainer.setOnClickListener(this.backClickListener);

        this.backTextBtn = view.findViewById(R.id.topToolBarBackTextBtn);
        this.backTextBtn.setOnClickListener(this.backClickListener);

        this.cameraBtn = view.findViewById(R.id.topToolBarCameraBtn);
        this.cameraBtn.setOnClickListener(this.cameraClickListener);

        this.deleteBtn = view.findViewById(R.id.topToolBarDeleteBtn);
        this.deleteBtn.setOnClickListener(this.deleteClickListener);

        this.rightCancelText = view.findViewById(R.id.topToolBarRightCancelText);
        this.rightCancelText.setOnClickListener(this.deleteClickListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the observer added in onCreateView, so index changes no longer reach a
        // fragment whose views are gone.
        StatusManager.getInstance().removeIndexObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Globals.getEventBus().unregister(this);
    }

    @Override
    public void onIndexChanged(final long index) {
        // Ignores notifications that don't match StatusManager's current image index, so a stale
        // index cannot overwrite the title.
        if (StatusManager.getInstance().getImageIndex() != index) {
            return;
        }

        updateTitle(index);
    }

    /**
     * An index of -1 shows the default title. Any other index is looked up by scanning every
     * album, and the last match wins. A missing album or an empty name also falls back to the
     * default, so an index of 7 with no album 7 shows the default title.
     */
    private void updateTitle(final long index) {
        if (this.titleView == null) {
            return;
        }

        if (index == -1L) {
            titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
        } else {
            Album album = null;
            for (Album candidate : MediaRepository.getThumbnailDb().getAlbums(false)) {
                if (candidate.getId() == index) album = candidate;
            }
            String title = null;
            if (album != null) {
                title = album.getName();
            }

            if (title == null || title.isEmpty()) {
                titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
            } else {
                titleView.setText(title);
            }
        }
    }

    /**
     * Stores the mode first, because setRightButtonAction reads viewType to decide the layout. It
     * needs onCreateView to have run, since every branch touches the bound views.
     */
    public void applyViewType(final ViewType viewType) {
        this.viewType = viewType;
        switch (this.viewType) {
            case PHOTO_VIEW:
                this.backBtnContainer.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.VISIBLE);
                this.setCameraButtonVisible(true);
                this.backTextBtn.setVisibility(View.GONE);

                this.setRightButtonAction(RightButtonAction.SELECT);
                break;

            case ALBUM_VIEW:
                this.backBtnContainer.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.VISIBLE);
                this.setCameraButtonVisible(true);
                this.backTextBtn.setVisibility(View.GONE);
                this.rightCancelText.setVisibility(View.INVISIBLE);

                this.setRightButtonAction(RightButtonAction.NONE);
                break;

            case PHOTO_ZOOM_VIEW:
                this.backBtnContainer.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.INVISIBLE);
                // Only the zoom view lets cameraAllowed decide; the other modes ask for the camera
                // button to be shown.
                this.setCameraButtonVisible(this.cameraAllowed);
                this.backTextBtn.setVisibility(View.VISIBLE);

                this.setRightButtonAction(RightButtonAction.NONE);
                break;
        }
    }

    /**
     * The button is shown only when the bar is active and visibility is requested; for example,
     * active=false and visible=true gives GONE.
     */
    private void setCameraButtonVisible(final boolean visible) {
        this.cameraBtn.setVisibility(this.active && visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs cameraClickListener through the button's normal click handling, so the same analytics
     * and relaunch take place.
     */
    public void clickCameraButton() {
        this.cameraBtn.performClick();
    }

    /**
     * Set function of right buttons.
     *
     * @param action the type of action.
     */
    public void setRightButtonAction(final RightButtonAction action) {
        // The refresh happens at once, so the buttons match the new action as soon as the call
        // returns.
        this.rightButtonAction = action;
        this.refreshRightButtons();
    }

    /**
     * Set the listener that when user click on the right.
     *
     * @param listener the listener.
     */
    public void setRightButtonListener(final RightButtonListener listener) {
        this.rightButtonListener = listener;
    }

    /**
     * According to {@link #rightButtonAction} to change state of right buttons and relative layout.
     */
    private void refreshRightButtons() {
        // Only the photo view with SELECT or CANCEL shows right-side controls, and the title is
        // anchored left of the cancel text. Every other case, including PHOTO_VIEW with NONE,
        // falls through to the code below.
        if (this.viewType == ViewType.PHOTO_VIEW) {
            ((RelativeLayout.LayoutParams) this.titleView.getLayoutParams()).addRule(
                RelativeLayout.LEFT_OF,
                R.id.topToolBarRightCancelText
            );

            switch (this.rightButtonAction) {
                case SELECT:
                    this.deleteBtn.setVisibility(View.VISIBLE);
                    this.rightCancelText.setVisibility(View.GONE);
                    this.backBtnContainer.setVisibility(View.VISIBLE);
                    this.setCameraButtonVisible(true);
                    return;

                case CANCEL:
                    this.deleteBtn.setVisibility(View.GONE);
                    this.rightCancelText.setVisibility(View.VISIBLE);
                    // In cancel mode the back button is made INVISIBLE rather than GONE, so it
                    // still takes up its space in the layout, and the camera button is hidden.
                    this.backBtnContainer.setVisibility(View.INVISIBLE);
                    this.setCameraButtonVisible(false);
                    return;
            }
        }

        ((RelativeLayout.LayoutParams) this.titleView.getLayoutParams()).addRule(
            RelativeLayout.LEFT_OF,
            R.id.topToolBarApplyBtnContainer
        );
        // The default layout hides both right controls, re-shows back and anchors the title left
        // of the apply container.
        this.deleteBtn.setVisibility(View.GONE);
        this.rightCancelText.setVisibility(View.GONE);
        this.backBtnContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the new value right away, but visibility is still gated by active.
     */
    public void setCameraAllowed(final boolean cameraAllowed) {
        this.cameraAllowed = cameraAllowed;
        this.setCameraButtonVisible(cameraAllowed);
    }

    /**
     * Only records the flag; the camera button changes at the next applyViewType,
     * setCameraAllowed, right-button refresh or resume.
     */
    public void setActive(final boolean active) {
        this.active = active;
    }
}
