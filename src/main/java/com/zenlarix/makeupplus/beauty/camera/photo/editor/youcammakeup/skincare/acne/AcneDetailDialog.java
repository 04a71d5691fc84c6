/*
 * Shows one saved acne analysis record. The screen holds its date, a GEA grade, and pimple,
 * blackhead and pigmented-mark grades for the face being viewed, together with that face's result
 * image: left (0), front (1) or right (2). The three images load asynchronously through Glide into
 * resultBitmaps, and the picture appears only once all three have arrived. Arrow buttons and
 * horizontal flings move currentFace through showPreviousFace and showNextFace, which rebind the
 * grades and toggle the arrows. Deleting either removes local files and marks the record deleted,
 * or asks the server to delete it by uid; callers can then read isDataChanged and getRecord.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.AcneCameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.AcneDaily;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DateTimeUtils;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import io.reactivex.functions.Consumer;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class AcneDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    private final AcneDaily.AcneRecord record;
    private final ActivityHost host;
    private final Activity activity;

    /**
     * Indexed by face: 0 left, 1 front, 2 right. An entry stays null until Glide delivers that
     * image.
     */
    private final Bitmap[] resultBitmaps = new Bitmap[3];
    /**
     * onCreate fills slot i from AcneCameraCtrl.skinCareIds[i], while bindGrades addresses slots
     * by AcneDaily.Score ordinal, so the two orders have to match.
     */
    private final AcneDaily.GradeView[] gradeViews = new AcneDaily.GradeView[4];

    private View backButton;
    private View deleteButton;
    private TextView timeText;
    private ImageView detailImage;
    private View previousButton, nextButton;
    private View gradeTip;
    private TextView gradeSampleText;
    private final ClickListenerFactory clickGuard = new ClickListenerFactory();
    /**
     * The face that is shown and graded: 0 left, 1 front, 2 right. The navigation methods clamp it
     * to that range.
     */
    private int currentFace = 1;
    /**
     * Set once a delete has been carried out locally or sent to the server.
     */
    private boolean dataChanged;


    /**
     * The currentFace argument chooses which face's image and grades appear first.
     */
    public AcneDetailDialog(Activity activity, ActivityHost host, AcneDaily.AcneRecord record, int currentFace) {
        super(activity, R.layout.dialog_acne_detail);
        this.activity = activity;
        this.record = record;
        this.host = host;
        this.currentFace = currentFace;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        detailImage = findViewById(R.id.detail_image);
        detailImage.setOnTouchListener(this::onImageTouch);
        previousButton = findViewById(R.id.switchPrevious);
        nextButton = findViewById(R.id.switchNext);
        for (int i = 0; i < gradeViews.length; i++) {
            gradeViews[i] = new AcneDaily.GradeView(findViewById(AcneCameraCtrl.skinCareIds[i]), i == 0);
        }

        gradeSampleText = findViewById(R.id.gradeTextSample);
        AcneCameraCtrl.setGradeTextContent(gradeSampleText);
        // The grade text size is read from the laid-out sample text and copied to every grade
        // view. The listener removes itself on its first call, so the copy happens once.
        gradeSampleText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                gradeSampleText.removeOnLayoutChangeListener(this);
                float size = gradeSampleText.getTextSize();
                for (AcneDaily.GradeView view : gradeViews) {
                    view.setTextSize(size);
                }
            }
        });

        backButton.setOnClickListener(this::onBackClicked);
        deleteButton.setOnClickListener(clickGuard.wrap(deleteClickListener));
        previousButton.setOnClickListener(this::onPreviousClicked);
        nextButton.setOnClickListener(this::onNextClicked);

        timeText = findViewById(R.id.acneDetailTime);
        String date = DateTimeUtils.formatDate(record.date)
                + " " + DateTimeUtils.formatTime(record.date);
        timeText.setText(date);

        gradeTip = findViewById(R.id.gradeTip);
        gradeTip.setOnClickListener(this::showGeaTip);

        bindGrades();

        gestureDetector = new GestureDetector(activity, gestureListener);

        // All three loads start together. Each callback stores its bitmap, and only the callback
        // that completes the set displays the current face.
        loadFaceImage(0, record.leftFaceResultImg);
        loadFaceImage(1, record.frontFaceResultImg);
        loadFaceImage(2, record.rightFaceResultImg);

    }

    private boolean onImageTouch(View view, MotionEvent motionEvent) {
        // Every touch is passed to the detector and reported as consumed, so the image keeps
        // receiving the rest of the gesture needed to detect a fling.
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    private void onPreviousClicked(View view) {
        showPreviousFace();
    }

    private void onNextClicked(View view) {
        showNextFace();
    }

    private void showGeaTip(View view){
        int[] gradeTipLocation = new int[2];
        // The bubble is anchored at the tip view's horizontal center and top edge, in window
        // coordinates.
        gradeTip.getLocationInWindow(gradeTipLocation);
        GeaTipBubbleDialog bubbleDialog = new GeaTipBubbleDialog(
                activity,
                gradeTipLocation[0] + gradeTip.getWidth()/2,
                gradeTipLocation[1]);
        bubbleDialog.show();
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    /**
     * After confirmation, today's records (Period.TITLE_1D) are queried and the uid of the stored
     * entry with the same date is copied into record. That uid decides the path: local delete,
     * offline alert or server delete.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.AlertDialogBuilder(getHostActivity())
                    .setDefaultStyle()
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("CheckResult")
                        public void onClick(DialogInterface dialog, int which) {
                            AcneDaily.queryRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {
                                @Override
                                public void accept(TreeMap<Date, AcneDaily.AcneRecord> recordTreeMap) throws Exception {
                                    AcneDaily.AcneRecord currentRecord = recordTreeMap.get(record.date);
                                    // When no entry matches the date, record.uid stays as it was.
                                    if (!recordTreeMap.isEmpty() && currentRecord != null) {
                                        record.uid = currentRecord.uid;
                                    }

                                    // delete file first
                                    if (TextUtils.isEmpty(record.uid)) {
                                        // An empty uid takes the local path: files are removed,
                                        // every image path is blanked, and the record is marked
                                        // deleted, committed and saved, in that order, before the
                                        // dialog closes.
                                        deleteLocalFiles(record);
                                        record.frontFaceOriImg = "";
                                        record.frontFaceThumbnail = "";
                                        record.frontFaceResultImg = "";
                                        record.leftFaceOriImg = "";
                                        record.leftFaceThumbnail = "";
                                        record.leftFaceResultImg = "";
                                        record.rightFaceOriImg = "";
                                        record.rightFaceThumbnail = "";
                                        record.rightFaceResultImg = "";
                                        record.isDeleted = true;
                                        AcneDaily.markDeleted(record);
                                        AcneDaily.commit();
                                        AcneDaily.saveRecord(record);
                                        dataChanged = true;
                                        AcneDetailDialog.this.dismiss();
                                    } else if (!ConnectionUtils.isNetworkAvailable(AppContext.getContext())) {
                                        new AlertDialog.AlertDialogBuilder(getHostActivity())
                                                .setDefaultStyle()
                                                .setPositiveButton(R.string.dialog_Ok, null)
                                                .setMessage(R.string.network_not_available)
                                                .show();
                                    } else {
                                        // dataChanged is set as soon as the request is sent. The
                                        // dialog closes only when the server request reports done.
                                        deleteFromServer(record.uid);
                                        dataChanged = true;
                                    }
                                }
                            });

                        }
                    })
                    .setNegativeButton(R.string.common_Cancel, null)
                    .setMessage(R.string.delete_acne_photo)
                    .show();
        }
    };

    private GestureDetector gestureDetector;
    /**
     * Only flings change anything; onDown and onScroll return false.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A negative velocityX (finger moving left) moves to the next face and a positive one
            // moves back. Zero does nothing, but the fling is still reported as handled.
            if(velocityX < 0){
                showNextFace();
            }else if(velocityX > 0){
                showPreviousFace();
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };


    /**
     * GEA is a single grade for the whole record, while the other three come from the fields of
     * currentFace. A currentFace outside 0..2 matches no case and leaves those three as they were.
     */
    private void bindGrades() {
        gradeViews[AcneDaily.Score.GEA.ordinal()].setGrade(record.geaGrade);
        switch (currentFace) {
            case 0://left
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.leftFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.leftFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.leftFacePigmentedMark);
                break;
            case 1://front
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.frontFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.frontFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.frontFacePigmentedMark);
                break;
            case 2://right
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.rightFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.rightFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.rightFacePigmentedMark);
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void loadFaceImage(final int index, String imagePath) {
        Glide.with(activity).asBitmap()
                .load(imagePath)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        resultBitmaps[index] = resource;
                        // Nothing is shown until all three slots are filled, so if any load does
                        // not complete, the image stays blank.
                        if (resultBitmaps[0] != null && resultBitmaps[1] != null && resultBitmaps[2] != null) {
                            detailImage.setImageBitmap(resultBitmaps[currentFace]);
                            switch (currentFace) {
                                case 0://left
                                    previousButton.setVisibility(View.INVISIBLE);
                                    nextButton.setVisibility(View.VISIBLE);
                                    break;
                                case 1://front
                                    previousButton.setVisibility(View.VISIBLE);
                                    nextButton.setVisibility(View.VISIBLE);
                                    break;
                                case 2://right
                                    previousButton.setVisibility(View.VISIBLE);
                                    nextButton.setVisibility(View.INVISIBLE);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Deletes the record's "Acne" user data for uid using the account token. Only a successful
     * result dismisses the dialog; onError just defers to the base callback.
     */
    private void deleteFromServer(String uid) {
        NetworkUser.deleteUserData(AccountManager.getAccountToken(), "Acne", uid)
                .done(new PromisedTask.Callback<Void>() {
                    @Override
                    protected void onDone(Void v) {
                        dismiss();
                    }

                    @Override
                    protected void onError(int errCode) {
                        super.onError(errCode);
                    }
                });
    }

    /**
     * Deletes originals, thumbnails and result images. The caller then blanks the paths.
     */
    private void deleteLocalFiles(AcneDaily.AcneRecord record) {
        if (record == null) {
            return;
        }

        deleteFile(record.frontFaceOriImg);
        deleteFile(record.leftFaceOriImg);
        deleteFile(record.rightFaceOriImg);
        deleteFile(record.frontFaceThumbnail);
        deleteFile(record.leftFaceThumbnail);
        deleteFile(record.rightFaceThumbnail);
        deleteFile(record.frontFaceResultImg);
        deleteFile(record.leftFaceResultImg);
        deleteFile(record.rightFaceResultImg);
    }

    private void deleteFile(String filePath) {
        // Only an existing file is deleted, and the return value of delete() is not used.
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * True after a local delete, or after a server delete has been sent, during this dialog's
     * life.
     */
    public boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * After a local delete, this is the same object with blanked paths and isDeleted set.
     */
    public AcneDaily.AcneRecord getRecord() {
        return record;
    }

    /**
     * Example: from front (1) it moves to left (0), rebinds grades, shows resultBitmaps[0] and
     * hides the previous arrow. From left it reaches -1, is reset to 0, and only the hidden
     * previous arrow is reapplied.
     */
    private void showPreviousFace(){
        currentFace--;
        if (currentFace >= 0) {
            bindGrades();
            nextButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(resultBitmaps[currentFace]);
        } else {
            currentFace = 0;
        }
        if (currentFace == 0) {
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showPreviousFace, this method rebinds grades before the bound check. Example: from
     * right (2) it reaches 3, bindGrades matches no face case, the index is clamped back to 2, and
     * the next arrow stays hidden. From front it shows resultBitmaps[2] and hides the next arrow.
     */
    private void showNextFace(){
        currentFace++;
        bindGrades();
        if (currentFace < resultBitmaps.length) {
            previousButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(resultBitmaps[currentFace]);
        } else {
            currentFace = resultBitmaps.length - 1;
        }
        if (currentFace == resultBitmaps.length - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

}
