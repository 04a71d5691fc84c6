/*
 * Shows one saved skin-care diary record in a dialog: Glide loads the record's original photo, a
 * background task detects a face, runs skin analysis and draws the analysis overlay, and the saved
 * scores are shown beside it. Once that first render succeeds, the analysis input is kept in
 * livePreview, and tapping a score row re-renders the overlay from it with different parameters
 * into switchedBitmap. A long press shows the original photo until the finger lifts. The delete
 * button removes the record either locally or through a network call. The skin-care engine is
 * initialised in onCreate and released in dismiss, and loading starts only from onShow.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.SkincarePreviewEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport;
import com.pf.ymk.engine.FaceData;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import io.reactivex.functions.Consumer;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

/**
 * Implements OnShowListener so the photo load starts only after the window is shown; the caller
 * can read isRecordDeleted after dismissal to learn whether the record was removed.
 */
public class SkinCareDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    /**
     * The record on display; the delete flow writes its uid, URLs and isDeleted flag.
     */
    private final SkinCareDaily.SkinRecord skinRecord;
    /**
     * Supplies the busy sessions opened for the first load and for each overlay switch; every path
     * that finishes a task closes its session on the UI thread.
     */
    private final ActivityHost loadingProvider;
    /**
     * Chooses which overlay is drawn first and which score row starts selected.
     */
    private final SkinCareDaily.Score initialScore;
    /**
     * Both the delete button and the score rows get their click listeners through this same
     * factory's wrap.
     */
    private final ClickListenerFactory loadingHelper = new ClickListenerFactory();
    private View backButton;
    private ImageView detailImage;
    private View scoreRegion;
    /**
     * Set inside generateDetailImage's background task; holds the untouched original bitmap,
     * detected faces and the saved report. switchImage renders from it and the long press shows
     * its bitmap.
     */
    LiveMakeupCtrl.AnalysisResult livePreview;
    /**
     * The overlay bitmap currently shown; it is restored when the finger lifts after a long press,
     * and dismiss recycles it.
     */
    Bitmap switchedBitmap;
    View skinHealthView;
    private View scorePanel;
    private View deleteButton;
    private TextView totalScoreText;
    private TextView skinHealthText;
    /**
     * Indexed by Score ordinal, so SCORE_ITEM_IDS must list the row layouts in the same order as
     * the Score enum.
     */
    final ScoreRowHolder[] scoreRows = new ScoreRowHolder[5];
    /**
     * Set to true only after a local or remote delete has succeeded, just before dismiss.
     */
    private boolean recordDeleted;

    private final View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the row that is already selected does nothing, so no render is repeated.
            if (v.isSelected()) {
                return;
            }
            // Disables the back button and the detail rows until showDetailImage enables them
            // again after the render, so a second tap cannot start a parallel render.
            setScoreRowsEnabled(false);
            String report;
            SkinAnalysisParameters parameters;
            // Views are compared by identity with the row views. Any other view, meaning the ALL
            // row or skinHealthView, falls through to all four overlays. For example, tapping the
            // SPOT row builds (false, true, false, false) and reports "spot".
            if (v == scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
                // The final true makes buildParameters update the row selection now, before the
                // new image is ready.
                parameters = buildParameters(true, false, false, false, true);
                report = "wrinkle";
            } else if (v == scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getView()) {
                parameters = buildParameters(false, true, false, false, true);
                report = "spot";
            } else if (v == scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
                parameters = buildParameters(false, false, true, false, true);
                report = "texture";
            } else if (v == scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
                parameters = buildParameters(false, false, false, true, true);
                report = "dark_circle";
            } else {
                parameters = buildParameters(true, true, true, true, true);
                report = "all";
            }

            // livePreview is read at tap time. These listeners are attached only after
            // generateDetailImage returned a non-null bitmap, and by then it has already set
            // livePreview.
            switchImage(parameters, livePreview);
            SkincarePreviewEvent.setSessionSourceId(report).setPage("diary_preview").send();
        }
    };

    /**
     * Returns false, so the long press is not consumed.
     */
    private View.OnLongClickListener originalPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Show the original photo while pressed
            detailImage.setImageBitmap(livePreview.bitmap);
            SkincarePreviewEvent.setSessionSourceId("view_original").setPage("diary_preview").send();
            return false;
        }
    };

    /**
     * Returns false so the view still gets every event and its long-press detection keeps working;
     * only ACTION_UP puts the overlay back.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Back to the analyzed image once the finger is lifted
            if (MotionEvent.ACTION_UP == event.getAction()) {
                detailImage.setImageBitmap(switchedBitmap);
            }
            return false;
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SkincarePreviewEvent.setSessionSourceId("delete").setPage("diary_preview").send();
            new AlertDialog.AlertDialogBuilder(getActivity()).applyDefaultStyle().setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Looks up the stored record with the same date among the one-day records. If
                    // one is found, its uid replaces the in-memory one; otherwise the in-memory
                    // uid is kept.
                    SkinCareDaily.queryRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> records) throws Exception {
                            SkinCareDaily.SkinRecord storedRecord = records.get(skinRecord.date);
                            if (!records.isEmpty() && storedRecord != null) {
                                skinRecord.uid = storedRecord.uid;
                            }
                            // With no uid, the photo files are deleted and the record is kept but
                            // saved blank and flagged isDeleted, then listeners are notified of
                            // the change.
                            if (skinRecord.uid == null) {
                                // Record exists only on this device
                                deleteLocalFiles(skinRecord);
                                // This runs after deleteLocalFiles because that method needs the
                                // old URLs to find the files.
                                skinRecord.avatarUrl = Uri.parse("");
                                skinRecord.originalUrl = Uri.parse("");
                                skinRecord.isDeleted = true;
                                SkinCareDaily.saveRecord(skinRecord);
                                SkinCareDaily.notifyRecordsChanged();
                                recordDeleted = true;
                                dismiss();
                            } else if (!ConnectionUtils.isNetworkAvailable(AppContext.getContext())) {
                                new AlertDialog.AlertDialogBuilder(getActivity()).applyDefaultStyle()
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .setMessage(R.string.network_not_available).show();
                            } else {
                                deleteRemoteRecord(skinRecord.uid);
                            }
                        }
                    });
                }
            }).setNegativeButton(R.string.common_Cancel, null).setMessage(R.string.skin_care_delete_photo_dialog_title).show();
        }
    };

    /**
     * initialScore must not be null, because loadOriginalImage and showReport switch on it.
     */
    public SkinCareDetailDialog(Activity activity, SkinCareDaily.SkinRecord record, ActivityHost loadingProvider, SkinCareDaily.Score initialScore) {
        super(activity, R.layout.dialog_new_skin_care_detail);
        this.skinRecord = record;
        this.loadingProvider = loadingProvider;
        this.initialScore = initialScore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with releaseSkinCare in dismiss.
        VenusHelper.getInstance().initSkinCare(true);
        bindViews();
        // onShow starts loadOriginalImage, so nothing loads before the dialog is visible.
        setOnShowListener(this);
        SkincarePreviewEvent.setSessionSourceId("show").setPage("diary_preview").send();
    }

    private void bindViews() {
        scoreRegion = findViewById(R.id.skinScoreRegion);
        backButton = findViewById(R.id.skinCareDetailBackButton);
        detailImage = (ImageView) findViewById(R.id.detail_image);
        scorePanel = findViewById(R.id.scorePanel);
        deleteButton = findViewById(R.id.skinCareDetailDeleteButton);

        totalScoreText = (TextView) findViewById(R.id.totalScore);
        skinHealthText = (TextView) findViewById(R.id.skinHealthText);
        skinHealthView = findViewById(R.id.skinHealth);

        // Stays hidden until showReport makes it visible.
        scorePanel.setVisibility(View.INVISIBLE);

        // Row i is bound to the view at SCORE_ITEM_IDS[i].
        for (int i = 0; i < scoreRows.length; i++) {
            scoreRows[i] = new ScoreRowHolder(findViewById(SkinCareDaily.SCORE_ITEM_IDS[i]));
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The score rows get no click listener here; bindClickListeners adds them only after a
        // successful analysis.
        deleteButton.setOnClickListener(loadingHelper.wrap(deleteClickListener));
    }

    @Override
    public void onShow(DialogInterface dialog) {
        loadOriginalImage();
    }

    /**
     * The engine is released after the window closes. Every dismiss path, including the back
     * button, the delete flows and the error dialogs, passes through here.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // Only the rendered overlay is recycled here; the Glide-loaded original held by
        // livePreview is not.
        if (switchedBitmap != null) {
            switchedBitmap.recycle();
            switchedBitmap = null;
        }
        VenusHelper.getInstance().releaseSkinCare();
    }

    private void loadOriginalImage() {
        // With no original URL, only the alert is shown and OK dismisses; no busy session is
        // opened for this case.
        if (skinRecord.originalUrl == null) {
            new AlertDialog.AlertDialogBuilder(getActivity()).applyDefaultStyle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            }).setMessage(R.string.network_not_available).show();
            return;
        }
        // This session is closed by the failure callback below, by the no-face alert, or after
        // results are shown in generateDetailImage.
        final BusySession busySession = loadingProvider.createSession(500L, 0);
        Glide.with(getActivity()).asBitmap().load(skinRecord.originalUrl).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Work is posted to the UI thread because the callback builds dialogs.
                AppContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busySession.close();
                        // Both branches show the same message. With a network, Retry calls
                        // loadOriginalImage again, which opens a new session; without one, OK only
                        // dismisses.
                        if (ConnectionUtils.isNetworkAvailable(AppContext.getContext())) {
                            new AlertDialog.AlertDialogBuilder(getActivity()).applyDefaultStyle().setPositiveButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadOriginalImage();
                                }
                            }).setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }).setMessage(R.string.network_not_available).show();
                        } else {
                            new AlertDialog.AlertDialogBuilder(getActivity()).applyDefaultStyle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }).setMessage(R.string.network_not_available).show();
                        }
                    }
                });
                // Returning false lets Glide go on with its normal failure handling.
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // The plain photo is shown right away, and the overlay replaces it later in
                // showDetailImage.
                AppContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (detailImage != null) {
                            if (resource.isRecycled()) {
                                Log.report("FABRIC_CANT_DRAW_TAG", "SkinCareDetailDialog Glide load onResourceReady - resource isRecycled");
                            }
                            detailImage.setImageBitmap(resource);
                        }
                    }
                });
                // Build the parameters for the initial score and generate the detail image
                SkinAnalysisParameters parameters;
                // The last argument is false because showReport selects the rows for the same
                // score once results arrive.
                switch (initialScore) {
                    case WRINKLE:
                        parameters = buildParameters(true, false, false, false, false);
                        break;
                    case SPOT:
                        parameters = buildParameters(false, true, false, false, false);
                        break;
                    case TEXTURE:
                        parameters = buildParameters(false, false, true, false, false);
                        break;
                    case DARK_CIRCLE:
                        parameters = buildParameters(false, false, false, true, false);
                        break;
                    case ALL:
                    default:
                        parameters = buildParameters(true, true, true, true, false);
                }

                // Set score details
                SkinAnalysisReport report = new SkinAnalysisReport();
                report.spot_report = skinRecord.spot;
                report.texture_report = skinRecord.texture;
                report.wrinkle_report = skinRecord.wrinkle;
                report.dark_circle_report = skinRecord.darkCircle;
                report.total_score = skinRecord.totalScore;
                report.skin_age = skinRecord.skinAge;

                // Face detection, analysis and rendering run on a PromisedTask, not in this
                // callback.
                generateDetailImage(busySession, resource, parameters, report, initialScore);

                return false;
            }
        }).submit();
    }

    /**
     * A null report shows "- -" for total score and skin age, and all scores become 0, which
     * disables the four detail rows.
     */
    private void showReport(SkinAnalysisReport report, SkinCareDaily.Score score) {
        totalScoreText.setText(report != null ? String.valueOf(report.total_score) : "- -");
        TextView skinAgeText = findViewById(R.id.skinAge);
        skinAgeText.setText(report != null ? String.valueOf(report.skin_age) : "- -");

        TextView tvTime = findViewById(R.id.skinDetailTime);
        // Date and time come from the record, joined with a space.
        tvTime.setText(skinRecord != null ? (DateUtils.formatDate(skinRecord.date) + " " + DateUtils.formatTime(skinRecord.date)) : "");

        if (scorePanel != null) {
            scorePanel.setVisibility(View.VISIBLE);
        }
        if (report != null) {
            updateScoreRows(true, report.total_score, report.spot_report, report.wrinkle_report,
                    report.texture_report, report.dark_circle_report);
        } else {
            updateScoreRows(true, 0, 0, 0, 0, 0);
        }
        // ALL passes true four times, which updateScoreSelection treats as the healthy case and
        // selects only the total row.
        switch (score) {
            case WRINKLE:
                updateScoreSelection(true, false, false, false);
                break;
            case SPOT:
                updateScoreSelection(false, true, false, false);
                break;
            case TEXTURE:
                updateScoreSelection(false, false, true, false);
                break;
            case DARK_CIRCLE:
                updateScoreSelection(false, false, false, true);
                break;
            case ALL:
            default:
                updateScoreSelection(true, true, true, true);
                break;
        }
    }

    /**
     * The ALL row is always enabled. Each detail row is enabled only when its score is non-zero;
     * for example, spot = 0 disables the SPOT row, so it cannot be tapped.
     */
    private void updateScoreRows(boolean animate, int total, int spot, int wrinkle, int texture, int darkCircle) {
        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setScore(total, animate);
        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setEnabled(true);
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setScore(spot, animate);
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setEnabled(spot != 0);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkle, animate);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setEnabled(wrinkle != 0);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(texture, animate);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setEnabled(texture != 0);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircle, animate);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setEnabled(darkCircle != 0);
    }

    /**
     * Null views are skipped. Every view gets the same wrapped scoreClickListener, which tells the
     * rows apart by identity.
     */
    private void bindClickListeners(View... views) {
        for(View v : views) {
            if (v != null) {
                v.setOnClickListener(loadingHelper.wrap(scoreClickListener));
            }
        }
    }

    /**
     * Covers the back button and the four detail rows but not the ALL row or skinHealthView. When
     * disabling, the pressed state is cleared first so a row does not stay highlighted.
     */
    private void setScoreRowsEnabled(boolean enabled) {
        ViewUtils viewUtils = ViewUtils.of(backButton,
                scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()
        );
        if (!enabled) {
            viewUtils.setPressed(false);
        }
        viewUtils.setEnabled(enabled);
    }

    /**
     * Always sets live mode off because it renders a still photo. With updateSelection true, the
     * rows are reselected with the same four flags.
     */
    private SkinAnalysisParameters buildParameters(boolean wrinkle, boolean spot, boolean texture,
                                                   boolean darkCircle, boolean updateSelection) {
        if (updateSelection) {
            updateScoreSelection(wrinkle, spot, texture, darkCircle);
        }
        return SkinAnalysisParameters.create()
                .setLiveMode(false)
                .setWrinkle(wrinkle)
                .setSpot(spot)
                .setTexture(texture)
                .setDarkCircle(darkCircle);
    }

    /**
     * The healthy case means all four flags are true. Then every detail row is deselected and only
     * the ALL row and skinHealthView are selected. For example, (false, true, false, false)
     * selects only the SPOT row and turns the text shadow on.
     */
    private void updateScoreSelection(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        boolean healthy = wrinkle && spot && texture && darkCircle;

        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setSelected(spot && !healthy, true);

        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setSelected(wrinkle && !healthy, true);

        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setSelected(texture && !healthy, true);

        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelected(darkCircle && !healthy, true);

        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setSelected(healthy, true);

        skinHealthView.setSelected(healthy);

        if (healthy) {
            // All-zero arguments remove the shadow layer.
            skinHealthText.setShadowLayer(0, 0, 0, 0);
            totalScoreText.setShadowLayer(0, 0, 0, 0);
        } else {
            // Shadow with radius 2, offset (1, 1), in opaque black.
            skinHealthText.setShadowLayer(2, 1, 1, 0xff000000);
            totalScoreText.setShadowLayer(2, 1, 1, 0xff000000);
        }
    }

    /**
     * Renders from a fresh copy of livePreview's original pixels, not from switchedBitmap, so
     * overlays never stack on top of each other.
     */
    private void switchImage(SkinAnalysisParameters parameters, LiveMakeupCtrl.AnalysisResult preview) {
        final BusySession busySession = loadingProvider.createSession(500L, 0);
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void aVoid) throws TaskError {
                return loadSwitchedBitmap(aVoid);
            }

            @Override
            protected void onDone(Bitmap result) {
                onSwitched(result);
            }

            // Returns null when parameters are null or the preview has no faces or bitmap;
            // onSwitched then shows the original instead.
            protected Bitmap loadSwitchedBitmap(Void v) throws TaskError {
                if (parameters != null) {
                    if (preview != null && !CollectionUtils.isEmpty(preview.faces) && preview.bitmap != null) {
                        int width = preview.bitmap.getWidth();
                        int height = preview.bitmap.getHeight();
                        // Holds one ARGB int per pixel, copied row by row with stride width;
                        // renderSkinCareImage draws into this array in place.
                        int[] originColors = new int[width * height];
                        preview.bitmap.getPixels(originColors, 0, width, 0, 0, width, height);
                        return renderSkinCareImage(width, height, parameters, originColors);
                    }
                }
                return null;
            }

            protected void onSwitched(Bitmap bitmap) {
                switchedBitmap = bitmap;
                // A null result shows the original photo, and switchedBitmap is left null.
                showBitmap(bitmap == null ? livePreview.bitmap : bitmap);
            }

            @Override
            protected void onError(int type) {
                super.onError(type);
                Log.e("SkinCareDetailDialog", "Switch image fail : " + String.valueOf(type));
                showBitmap(livePreview.bitmap);
            }

            @Override
            protected void onCancelled(TaskError error) {
                super.onCancelled(error);
                showBitmap(livePreview.bitmap);
            }

            // On the UI thread this closes the session and calls showDetailImage, which enables
            // the rows again. If the activity is gone, neither happens.
            private void showBitmap(final Bitmap bitmap) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busySession.close();
                            showDetailImage(bitmap);
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * A null bitmap leaves the current image and attaches no long-press handlers, but the score
     * region is still shown and the rows are enabled.
     */
    private void showDetailImage(Bitmap bitmap) {
        // Show the diary detail image
        if (bitmap != null) {
            detailImage.setImageBitmap(bitmap);
            detailImage.setOnLongClickListener(originalPressListener);
            detailImage.setOnTouchListener(originalTouchListener);
        }
        scoreRegion.setVisibility(View.VISIBLE);
        setScoreRowsEnabled(true);
    }

    /**
     * Runs off the UI thread. Success and failure both end in showResult or the no-face dialog,
     * and each path closes busySession.
     */
    private void generateDetailImage(final BusySession busySession, final Bitmap bitmap,
                                     final SkinAnalysisParameters parameters, final SkinAnalysisReport report, final SkinCareDaily.Score score) {
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void aVoid) throws TaskError {
                return generateImage(aVoid);
            }

            @Override
            protected void onDone(Bitmap result) {
                onImageReady(result);
            }

            protected Bitmap generateImage(Void v) throws TaskError {
                // The INVALID_PARAMETER code is not -1000, so onError handles it as a generic
                // failure: a toast, then the saved scores without an image.
                if (bitmap == null) {
                    throw new TaskError().setErrorCode(NetTask.ErrorCode.INVALID_PARAMETER.getValue());
                }
                ImageHolder holder = new ImageHolder(bitmap);
                //Use [Face Detection Engine] to get face data
                List<FaceData> faces = VenusHelper.getFaceDetector().detectFaces(holder, UIImageOrientation.ImageRotate0);

                // -1000 is the code onError checks to show the no-face dialog.
                if (CollectionUtils.isEmpty(faces)) {
                    throw new TaskError().setErrorCode(-1000);
                }

                // Only the first detected face is used
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                int[] originColors = new int[width * height];
                bitmap.getPixels(originColors, 0, width, 0, 0, width, height);
                FaceRect faceRect = faces.get(0).faceRect;
                FaceAlignData alignment = faces.get(0).alignment;
                // Converts the engine's face rectangle to an Android Rect for the analysis call.
                Rect facePos = new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom());
                // Get Skin care report
                ensureVenusReady();
                // A failed analysis reuses -1000, so it also ends in the no-face dialog and then a
                // dismiss.
                if (!fetchAnalysisReport(width, height, originColors, facePos, alignment)) {
                    throw new TaskError().setErrorCode(-1000);
                }

                // Rendering overwrites originColors in place; the source bitmap itself is not
                // changed.
                Bitmap detailImage = renderSkinCareImage(width, height, parameters, originColors);
                // Keeps the original bitmap, the faces and the saved report. livePreview is
                // assigned here, before onDone runs, so onImageReady can read it.
                livePreview = new LiveMakeupCtrl.AnalysisResult(bitmap, null, null, faces, report, true);
                return detailImage;
            }

            // Listeners are attached only for a non-null bitmap. renderSkinCareImage returns null
            // only for a zero width or height.
            protected synchronized void onImageReady(Bitmap bitmap) {
                super.onDone(bitmap);
                switchedBitmap = bitmap;
                if (bitmap != null) {// Hook the score item views for score observer
                    bindClickListeners(skinHealthView, scoreRows[SkinCareDaily.Score.ALL.ordinal()].getView(),
                            scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                            scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                            scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                            scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView());
                }
                // Uses livePreview.report, which is the report built from the saved record.
                showResult(bitmap, livePreview.report);
            }

            @Override
            protected void onError(final int type) {
                super.onError(type);
                Log.e("SkinCareDetailDialog", "Generate image fail : " + String.valueOf(type));
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A no-face result closes the session and dismisses when OK is tapped.
                            // Any other failure shows a toast and still shows the saved scores
                            // without an overlay.
                            if (-1000 == type) {
                                busySession.close();
                                // No face dialog
                                new AlertDialog.AlertDialogBuilder(getActivity()).applyDefaultStyle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismiss();
                                    }
                                }).setMessage(R.string.selfie_no_face_detected).show();
                            } else {
                                ToastUtils.show(R.string.more_error);
                                showResult(null, report);
                            }
                        }
                    });
                }
            }

            // On the UI thread, fills in the scores, then the image, which enables the rows again,
            // then closes the session.
            private void showResult(final Bitmap bitmap, final SkinAnalysisReport report) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReport(report, score);
                            showDetailImage(bitmap);
                            busySession.close();
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * Requires non-zero size, non-empty pixels, a face rectangle and alignment data. The stride is
     * width * 4 bytes, one ARGB int per pixel; for example, width 1080 gives 4320.
     */
    private boolean fetchAnalysisReport(int width, int height, int[] pixels, Rect facePos, FaceAlignData alignment) {
        if (width != 0 && height != 0 && pixels != null && pixels.length != 0 && facePos != null && alignment != null) {
            return VenusHelper.getInstance().analyzeSkin(pixels, width, height, width * 4, facePos, false, new SkinAnalysisReport(), alignment);
        }
        Log.e("SkinCareDetailDialog", "[getSkinAnalysisReport] The input parameter is wrong");
        return false;
    }

    final boolean ensureVenusReady() {
        return VenusHelper.getInstance().ensureReady(50);
    }

    /**
     * Draws the overlay into pixels in place, then copies them into a new ARGB_8888 bitmap. A zero
     * width or height returns null.
     */
    private Bitmap renderSkinCareImage(int width, int height, SkinAnalysisParameters parameters, int[] pixels) {
        if (width != 0 && height != 0) {
            // Draws the analysis result into the pixel buffer
            VenusHelper.getInstance().renderSkinAnalysis(pixels, width, height, width * 4, parameters);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
        Log.e("SkinCareDetailDialog", "[getSkinCareDetailImage] The input parameter is wrong");
        return null;
    }

    /**
     * On success it sets the deleted flag and dismisses. On error the dialog stays open and
     * recordDeleted stays false; the local record is not changed on either path.
     */
    private void deleteRemoteRecord(String uid) {
        NetworkUser.deleteRecord(AccountManager.getAccountToken(), "SkinCare", uid).done(new PromisedTask.Callback<Void>() {
            @Override
            protected void onDone(Void result) {
                recordDeleted = true;
                dismiss();
            }

            @Override
            protected void onError(int code) {
                super.onError(code);
            }
        });
    }

    /**
     * Deletes the files at the paths of originalUrl and avatarUrl; a file that is already missing
     * is skipped.
     */
    private void deleteLocalFiles(SkinCareDaily.SkinRecord record) {
        if (record == null) {
            return;
        }
        File originalFile = new File(record.originalUrl.getPath());
        if (originalFile.exists()) {
            originalFile.delete();
        }
        File avatarFile = new File(record.avatarUrl.getPath());
        if (avatarFile.exists()) {
            avatarFile.delete();
        }
    }

    public boolean isRecordDeleted() {
        return recordDeleted;
    }

    /**
     * Replaces the base row behaviour with an all-or-nothing progress bar and a plain selection
     * toggle.
     */
    class ScoreRowHolder extends SkinCareDaily.ScoreViewHolder {
        ScoreRowHolder(View view) {
            super(view);
        }

        @Override
        public void updateProgress(int score, boolean animate) {
            // Any positive score fills the bar
            if (score > 0) {
                // Any positive score sets this same fixed value, and the animate flag is ignored.
                progressBar.setProgress(102);
            } else {
                progressBar.setProgress(0);
            }
        }

        @Override
        public void setSelected(boolean selected, boolean animate) {
            // Touches the view only when the state changes; the animate flag is ignored here too.
            if (itemView != null && selected != itemView.isSelected()) {
                itemView.setSelected(selected);
            }
        }
    }
}
