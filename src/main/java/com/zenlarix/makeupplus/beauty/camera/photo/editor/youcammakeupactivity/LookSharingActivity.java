/*
 * Shows a screen where the user names the current edited look, picks a category and tags, and
 * posts it to a share-in screen, optionally as a contest entry. On create it checks that an edited
 * image is ready, and if not it sends the user to the launcher; otherwise it reads look and
 * contest data from the intent and loads the thumbnail, look details and category list. Pressing
 * share runs a chain of validation, an account token request, image export, an optional file
 * upload, and finally the launch of the share-in screen with a filled parameter object.
 * beginSharing and endSharing bracket each busy phase: they toggle the share button, open or close
 * a session dialog, and cancel whatever task uploadTask holds. After the share screen has been
 * launched, shareCompleted makes the next onStart finish this activity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.controller.adapter.PostTagsAdapter;
import com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.cyberlink.beautycircle.controller.clflurry.CreatePostEvent;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.LookType;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.NetworkLookType;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKShareLooksEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.DetailAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.LookDetailsExporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.BcContestUnit;
import com.pf.common.android.ActivityCallback;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

/**
 * Screen for posting the current look; all state lives in fields shared by the click handlers, the
 * local ShareLookTask and the network callbacks.
 */
public class LookSharingActivity extends BaseFragmentActivity {
    /**
     * Look identifier read from the "Guid" intent extra and passed to ShareLookTask.
     */
    private String guid;
    /**
     * Set right after the share-in screen is launched, so that returning to this activity finishes
     * it in onStart.
     */
    private boolean shareCompleted = false;
    /**
     * Guards shareLook against a second launch; cleared only when a result arrives with request
     * code 48166.
     */
    private boolean sharePending = false;
    /**
     * Busy session created anew by each beginSharing call; endSharing closes the latest one.
     */
    private UiSession uiSession;
    /**
     * Stays NONE unless the intent carries a "LOOK_TYPE" extra.
     */
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;
    /**
     * -1 when the "ContestID" extra is absent, which isContest treats as a normal share.
     */
    private long contestId;
    private String contestTitle;
    private String contestDescription;
    private EditText titleInput;
    private View arrowDown;
    private View clickMask;
    private ListView categoryMenu;
    private TextView categoryName;
    private CategoryAdapter categoryAdapter;
    private RecyclerView tagsMenu;
    /**
     * Keywords sent with the post; setTags replaces the whole list rather than adding to it.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private View shareButton;
    /**
     * Holds either the category-list request or the file upload, whichever started last, so
     * endSharing cancels only that one.
     */
    private PromisedTask<?, ?, ?> uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_sharing);

        // ensureSessionInitialized returns true when the image is not ready and the activity is
        // already redirecting and finishing, so initialize runs only when the image is ready.
        if (!ensureSessionInitialized()) {
            initialize();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-checks on every start, since the edited image may be gone after the activity was in
        // the background.
        ensureSessionInitialized();
        // The share-in screen has already been launched, so coming back here closes this screen
        // instead of showing a stale form.
        if (shareCompleted) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the smart tag picker
        if (requestCode == 48169 && resultCode == RESULT_OK) {
            // Only a RESULT_OK reply is read here; other replies to 48169 fall through and, not
            // being 48166, change nothing.
            final ArrayList<String> tags = data.getStringArrayListExtra("smartTags");
            if (tags != null) {
                setTags(tags);
            }
            return;
        }
        if (requestCode == 48166) {
            // Any result for this code, successful or not, allows shareLook to run again.
            sharePending = false;
        }
    }

    @Override
    public boolean handleBackPress() {
        // Handlers held by getSupport take priority; only when none of them consumes the press is
        // the share state ended.
        if (getSupport().handleBackPress()) {
            return true;
        }
        final boolean handled = handleBack();
        // Runs even when handleBack reports it did not handle the press, so the share button is
        // always re-enabled on back.
        endSharing();
        return handled;
    }

    private void initialize() {

        // Resets the analytics flag so a title edit is counted only once this screen has been
        // shown again.
        YMKShareLooksEvent.setTitleEdited(false);
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHOW.getValue()).send();

        guid = getIntent().getStringExtra("Guid");
        if (getIntent().hasExtra("LOOK_TYPE")) {
            lookType = PanelDataCenter.LookType.fromString(getIntent().getStringExtra("LOOK_TYPE"));
        }
        contestId = getIntent().getLongExtra("ContestID", -1);
        contestTitle = getIntent().getStringExtra("ContestTitle");
        contestDescription = getIntent().getStringExtra("ContestDescription");

        // isContest depends on contestId, so it must be read from the intent before this check.
        if (isContest()) {
            ((TextView)findViewById(R.id.share_your_look)).setText(R.string.contest_submission);
            ((TextView)findViewById(R.id.descriptionText)).setText(R.string.share_to_beauty_circle_look_contest);

            // With try-look contests the category row is hidden, matching shareLook, which then
            // posts without uploading a look file.
            if (BcContestUnit.isTryLookEnabled()) {
                findViewById(R.id.look_category).setVisibility(View.GONE);
            }
        }

        loadThumbnail();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The details list is built from the current edit data with its items disabled, so it only
        // displays the look's settings.
        final DetailAdapter detailAdapter = new DetailAdapter(this, EditorFacade.getCurrentEditData());
        detailAdapter.setItemsEnabled(false);
        LookDetailsExporter.addAllViews(detailAdapter, (ViewGroup) findViewById(R.id.details_layout));

        shareButton = findViewById(R.id.share_to);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The busy state starts before validation, so each failing check below must call
                // endSharing to re-enable the button.
                beginSharing();
                if (titleInput.getText().toString().isEmpty()) {
                    new AlertDialog.AlertDialogBuilder(LookSharingActivity.this)
                            .setDefaultStyle().setMessage(R.string.save_my_look_empty_name_warning)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    endSharing();
                } else if (!YMKNetworkAPI.isNetworkConnected()) {
                    new AlertDialog.AlertDialogBuilder(LookSharingActivity.this)
                            .setDefaultStyle().setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    endSharing();
                } else if (EditorFacade.getCurrentEditData().getActiveModes().isEmpty()) {
                    new AlertDialog.AlertDialogBuilder(LookSharingActivity.this)
                            .setDefaultStyle().setMessage(R.string.post_unsuccessdul_please_try_again)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    endSharing();
                } else {

                    new YMKShareLooksEvent(
                            YMKShareLooksEvent.Operation.SHARE.getValue(),
                            categoryName.getText().toString(),
                            tags.size()).send();

                    // When this activity's callback fires, the resources are released and the
                    // share state is ended.
                    new ActivityCallback(LookSharingActivity.this) {
                        @Override
                        protected void onCallback() {
                            release();
                            endSharing();
                        }
                    };

                    CreatePostEvent.source = "create_post_ymk";

                    // Local task run through the account-token flow; its overrides carry out
                    // export, upload and launch, and every failure path ends sharing.
                    class ShareLookTask extends BcContestUnit.ContestLookPoster {
                        /**
                         * Permission checker tied to this activity; pass() is checked again before
                         * and after the upload, so a failed check stops the chain.
                         */
                        private final Checks.EffectTask imageTask = PermissionChecker.forActivity(activity);

                        ShareLookTask(Activity activity, String guid, PanelDataCenter.LookType lookTypeName) {
                            super(activity, guid, lookTypeName);
                        }

                        @Override
                        public void loadLookAndPost() {
                            // Exports the look image asynchronously, and the callback runs only
                            // through the permission guard on imageTask.
                            FutureHelper.addCallback(
                                    LookDetailsExporter.getMyLookImage(
                                            clickMask, arrowDown, activity, EditorFacade.getCurrentEditData()),
                                    PermissionChecker.guard(
                                            imageTask,
                                            new FutureCallbackAdapter<LookDetailsExporter.ExportResult>() {
                                                @Override
                                                public void onSuccess(LookDetailsExporter.ExportResult lookImage) {
                                                    // Stored for uploadLookFile and shareLook, which
                                                    // read its files, URLs and flags.
                                                    look = lookImage;
                                                    if (isContest() && BcContestUnit.isTryLookEnabled()) {
                                                        // Try-look contest entries go straight to shareLook
                                                        // with a null URI, with no file upload.
                                                        shareLook((Uri) null);
                                                    } else {
                                                        uploadLookFile();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Throwable error) {
                                                    Log.e("LookSharingActivity", "getMyLookImage", error);
                                                    endSharing();
                                                }
                                            }));
                        }

                        @Override
                        protected void uploadLookFile() {
                            // When the export marked the upload as skipped, the post is made with
                            // no uploaded file, but shareLook still treats it as a look post.
                            if (look.isUploadSkipped()) {
                                shareLook((Uri) null);
                            } else {
                                final FileMetadata meta = new FileMetadata();
                                NetworkFile.UploadParam uploadParam = NetworkFile.prepareUpload(look.lookFile, meta);
                                // A null upload parameter means the look file could not be
                                // prepared; either that or a failed permission check ends the
                                // share without uploading.
                                if (uploadParam != null && imageTask.pass()) {
                                    // Kept in uploadTask so endSharing, for example on back press,
                                    // cancels the upload.
                                    uploadTask = NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, uploadParam)
                                            .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                                                @Override
                                                public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult fileRecord) {
                                                    if (fileRecord != null && imageTask.pass()) {
                                                        // The uploaded file's original URL becomes the
                                                        // external look URL in the post.
                                                        shareLook(fileRecord.originalUrl);
                                                    } else {
                                                        // run() is off the main thread; endSharing touches views.
                                                        runOnUiThread(() -> endSharing());
                                                    }
                                                    return fileRecord;
                                                }

                                                @Override
                                                public void onError(int errorCode) {
                                                    super.onError(errorCode);
                                                    endSharing();
                                                }
                                            });
                                } else {
                                    endSharing();
                                }
                            }
                        }

                        @Override
                        protected void shareLook(Uri extLookUri) {
                            // Stops a second share-in launch, for example if this path is reached
                            // twice before a result arrives.
                            if (sharePending) {
                                return;
                            }
                            sharePending = true;
                            final ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
                            param.title = titleInput.getText().toString();
                            param.description = contestDescription;
                            param.imageUri = look.lookImageUrl;
                            param.subImageUriList = new ArrayList<>();
                            // Default type; it is upgraded to YMK_LOOK below only when a look file
                            // was uploaded or the upload was skipped.
                            param.postType = "NORMAL";
                            param.keywords = tags;
                            param.showCreatedPost = true;
                            // Example: a try-look contest entry calls shareLook(null); if its
                            // export did not skip the upload, this test fails and the post stays
                            // NORMAL, with no sub images or category.
                            if (extLookUri != null || look.isUploadSkipped()) {
                                addSubImage(param, look.firstSubImageUri);
                                addSubImage(param, look.secondSubImageUri);
                                param.extLookUrl = buildShareUrl(extLookUri);
                                param.postType = "YMK_LOOK";
                                // categoryAdapter exists but is empty when the category list came
                                // back empty, so both checks are needed before reading the
                                // selected category.
                                if (categoryAdapter != null && !CollectionUtils.isEmpty(categoryAdapter.categories)) {
                                    param.lookTypeId = categoryAdapter.getSelectedCategory().id;
                                }
                            }
                            param.categoryType = "SELFIE";
                            if (isContest()) {
                                param.contestId = contestId;
                                // Sets a shared static source field read by the analytics event,
                                // so it must be set before the share-in screen is launched.
                                BC_CreatePost_From_UsageEvent.sourceType = "contest";
                            } else {
                                BC_CreatePost_From_UsageEvent.sourceType = "result_page";
                            }
                            param.noResizeSubPost = true;
                            param.premLook = look.iapReady;
                            Intents.launchShareIn(LookSharingActivity.this, null, param);
                            // Set after the launch so the next onStart finishes this screen.
                            shareCompleted = true;
                        }

                        @Override
                        public void onTokenFailed() {
                            Log.d("LookSharingActivity", "Get AccountToken Fail");
                            endSharing();
                        }

                        @Override
                        public void onTokenCanceled() {
                            Log.info("LookSharingActivity", "Get AccountToken Cancel");
                            endSharing();
                        }
                    }
                    // The token request gets a prompt string for users who must register first,
                    // and the task receives the token or a failure or cancel callback.
                    AccountManager.getAccountToken(LookSharingActivity.this, DimensionUtils.getString(R.string.bc_promote_register_title_upload_look), new ShareLookTask(LookSharingActivity.this, guid, lookType));
                }
            }
        });

        titleInput = (EditText) findViewById(R.id.about);
        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Lets the field be cleared only once, on the first focus change of either kind.
            private boolean textCleared = false;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Every focus change, gained or lost, marks the title as edited and sends an
                // event.
                YMKShareLooksEvent.setTitleEdited(true);
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.POST_TITLE.getValue()).send();

                if (!textCleared) {
                    // This also removes a contest title filled in at setup, since the first focus
                    // change clears whatever text is present.
                    titleInput.getText().clear();
                    textCleared = true;
                }
                // The keyboard is hidden only when the title field loses focus.
                if (v == titleInput && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });

        if (!TextUtils.isEmpty(contestTitle)) {
            titleInput.setText(contestTitle);
        }

        arrowDown = findViewById(R.id.arrow_down);
        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.CATEGORY.getValue()).send();

                // The menu is positioned each time it opens, using the current layout.
                showCategoryMenu();
            }
        });

        clickMask = findViewById(R.id.click_mask);
        // Full-screen mask shown with the menu, so a tap outside the list closes it.
        clickMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCategoryMenu();
            }
        });

        categoryMenu = (ListView) findViewById(R.id.category_menu);
        categoryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The adapter is set only after a non-empty category list loads, so items can be
                // clicked only then.
                Adapter adapter = categoryMenu.getAdapter();
                ((CategoryAdapter) adapter).setSelectedIndex(position);
                categoryName.setText(((LookType) adapter.getItem(position)).name);
                hideCategoryMenu();
            }
        });

        tagsMenu = (RecyclerView) findViewById(R.id.post_tags_menu);
        tagsMenu.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // Any single tap on the tag strip opens the picker, whether or not it lands on a tag.
            private final GestureDetector gestureDetector = new GestureDetector(tagsMenu.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    openTagPicker();
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // The detector only watches the events; the super result does not intercept them,
                // so the list still scrolls normally.
                return super.onInterceptTouchEvent(rv, e);
            }
        });

        findViewById(R.id.add_tag_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagPicker();
            }
        });

        // Both the menu and the mask start hidden until the arrow is tapped.
        hideCategoryMenu();
        // Must come after the views above are found, because loadCategories calls beginSharing,
        // which uses shareButton.
        loadCategories();
    }

    void beginSharing() {
        // Disabling the button stops repeat taps while a share or load is in progress.
        shareButton.setClickable(false);
        uiSession = (UiSession) createDefaultSession();
        uiSession.attachView(ViewUtils.find(this, R.id.back));
        uiSession.setEnabled(true);
        // Back presses in the busy dialog go to the activity, which ends sharing; returning false
        // leaves the press unconsumed by the listener.
        uiSession.showDialog(new BackPressListener() {
            @Override
            public boolean onBackPressed() {
                LookSharingActivity.this.onBackPressed();
                return false;
            }
        });
    }

    /**
     * Safe to call more than once: each step only re-enables, closes or cancels, so the many
     * failure paths may all call it.
     */
    void endSharing() {
        shareButton.setClickable(true);
        if (uiSession != null) {
            uiSession.close();
        }
        if (uploadTask != null) {
            uploadTask.cancel(false);
        }
    }

    private void refreshTagAdapter() {
        // A new adapter is built on each refresh, wrapping the current tags list.
        PostTagsAdapter.TagAdapter tagsAdapter = new PostTagsAdapter.TagAdapter(this, tags);
        tagsMenu.setAdapter(tagsAdapter);
    }

    private boolean isContest() {
        // Example: no "ContestID" extra gives -1, so this returns false and the share is a normal
        // post.
        return contestId != -1;
    }

    private void loadThumbnail() {
        // The default session shows the busy indicator, which both callbacks hide.
        createDefaultSession();
        FutureHelper.addCallback(Stylist.getInstance().getMyLookThumbnail(PermissionChecker.forActivity(this)), new FutureCallbackAdapter<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                ((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);
                hideBusyIndicator();
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e("LookSharingActivity", "getMyLookThumbnail", error);
                hideBusyIndicator();
            }
        });
    }

    private void loadCategories() {
        categoryName = (TextView) findViewById(R.id.category_name);
        // Cleared until the category list arrives, so no stale category is shown.
        categoryName.setText(null);

        // Reuses the share busy state as a loading indicator, so the share button stays disabled
        // until the list arrives or fails.
        beginSharing();
        uploadTask = NetworkLookType.listLookTypes().then(new PromisedTask<NetworkCommon.ListResult<LookType>, Void, NetworkCommon.ListResult<LookType>>() {
            @Override
            protected void onError(int err) {
                super.onError(err);
                Log.d("LookSharingActivity", "initializeCategory::errorCode="+err);
                endSharing();
            }

            @Override
            protected synchronized void onDone(NetworkCommon.ListResult<LookType> result) {
                // The busy state ends before the result is checked, so even an empty list
                // re-enables the share button.
                endSharing();
                // Created even for an empty list; shareLook checks for an empty list before
                // reading the selected category.
                categoryAdapter = new CategoryAdapter(result.results);
                if (CollectionUtils.isEmpty(result.results)) {
                    return;
                }
                categoryAdapter.setSelectedIndex(0);
                // The menu adapter is set only for a non-empty list, so an empty menu never opens
                // with items to pick.
                categoryMenu.setAdapter(categoryAdapter);
                categoryName.setText(categoryAdapter.getSelectedCategory().name);
            }

            @Override
            public NetworkCommon.ListResult<LookType> run(NetworkCommon.ListResult<LookType> result) {
                return result;
            }
        });
    }

    private void showCategoryMenu() {
        clickMask.setVisibility(View.VISIBLE);
        categoryMenu.setVisibility(View.VISIBLE);
        arrowDown.setActivated(true);
        View details = findViewById(R.id.look_details);
        // Holds the window x and y of the details view; only y is used.
        int loc[] = new int[2];
        details.getLocationInWindow(loc);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categoryMenu.getLayoutParams();
        // Puts the menu's top at the details view's top. Example: details at window y 420 gives a
        // top margin of 420.
        lp.setMargins(0, loc[1], 0, 0);
        categoryMenu.setLayoutParams(lp);
    }

    private void hideCategoryMenu() {
        clickMask.setVisibility(View.GONE);
        categoryMenu.setVisibility(View.GONE);
        arrowDown.setActivated(false);
    }

    private boolean ensureSessionInitialized() {
        // An edited image must be ready; without one this screen has nothing to share.
        boolean sessionInitialized = EditorFacade.isImageReady();
        if (!sessionInitialized) {
            Log.e("LookSharingActivity", "Cake.isSessionInitialized() is false", new Throwable());
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
        }
        // Inverted on return: true means the image was not ready and the activity is finishing.
        return !sessionInitialized;
    }

    private void setTags(ArrayList<String> newTags) {
        tags = newTags;
        refreshTagAdapter();
        // The hint shows only when the new list is empty.
        findViewById(R.id.add_tag_hint).setVisibility(tags.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openTagPicker() {

        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.ADD_TAGS.getValue()).send();

        // Passes the current tags so the picker starts from them; its result comes back in
        // onActivityResult.
        Intents.launchSmartTagPicker(LookSharingActivity.this, tags);
    }

    /**
     * List adapter for the category menu, tracking which category is selected by position.
     */
    private static final class CategoryAdapter extends BaseAdapter {
        private final List<LookType> categories;
        /**
         * Defaults to 0, so the first category is selected until an item is clicked.
         */
        private int selectedIndex;

        public CategoryAdapter(List<LookType> categories) {
            this.categories = categories;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public LookType getSelectedCategory() {
            // Read only after a non-empty check in this activity, since List.get rejects index 0
            // on an empty list.
            return getCategory(selectedIndex);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        public LookType getCategory(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, since categories have no separate stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_share_look_category, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.category_name)).setText(getCategory(position).name);

            return convertView;
        }
    }
}
