package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The acne diary: the three-shot acne analyses taken on this device, kept in a JSON file under
 * the app's files folder with their photos, read per period like the skin diary. The diary is
 * open to signed-in users.
 */
public final class AcneDaily {
    private static final String TAG = "AcneDaily";

    /** The acne measures, in the order of AcneCameraCtrl.skinCareIds. */
    public enum Score {
        GEA,
        PIMPLE,
        BLACKHEAD,
        PIGMENTEDMARK
    }

    public interface Listener {
        void onAcneRecordsLoaded(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records);
    }

    public interface OnRecordsUpdatedListener {
        void onAcneRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records);
    }

    public static class DeviceInfo {
        public String manufacture;
        public String model;
    }

    /** One acne analysis of three shots. date is the record's key; uid is set once a server copy exists. */
    public static class AcneRecord {
        public String uid;
        public Date date;
        public Date time;
        public DeviceInfo deviceInfo;
        public boolean doctor;
        public boolean tight;
        public int geaGrade;
        public int frontFacePimple;
        public int frontFaceBlackhead;
        public int frontFacePigmentedMark;
        public int leftFacePimple;
        public int leftFaceBlackhead;
        public int leftFacePigmentedMark;
        public int rightFacePimple;
        public int rightFaceBlackhead;
        public int rightFacePigmentedMark;
        public String frontFaceOriImg;
        public String frontFaceThumbnail;
        public String frontFaceResultImg;
        public String leftFaceOriImg;
        public String leftFaceThumbnail;
        public String leftFaceResultImg;
        public String rightFaceOriImg;
        public String rightFaceThumbnail;
        public String rightFaceResultImg;
        public boolean isDeleted;
    }

    /** A measure row of the acne camera: the value in score_value, the label in score_text. */
    public static class ScoreRow {
        private final View view;
        private final TextView value;
        private final TextView label;
        private final boolean grade;

        public ScoreRow(View view, boolean grade) {
            this.view = view;
            this.grade = grade;
            this.value = view != null ? (TextView) view.findViewById(R.id.score_value) : null;
            this.label = view != null ? (TextView) view.findViewById(R.id.score_text) : null;
        }

        public View getView() {
            return view;
        }

        /** The grade row shows grades of 4 and up as "4+". */
        public void setScore(int score) {
            if (value != null) {
                value.setText(grade && score >= 4 ? "4+" : String.valueOf(score));
            }
        }

        /** The label's size, in pixels. */
        public void setTextSize(float size) {
            if (label != null) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    /** A measure row of the acne record detail. */
    public static class GradeView extends ScoreRow {
        public GradeView(View view, boolean grade) {
            super(view, grade);
        }

        public void setGrade(int grade) {
            setScore(grade);
        }
    }

    private static final SkinCareDaily.RecordStore<AcneRecord> store = new SkinCareDaily.RecordStore<>("acne_daily", "acne_records.json", AcneRecord.class, r -> r.date);
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final List<OnRecordsUpdatedListener> updateListeners = new CopyOnWriteArrayList<>();

    private AcneDaily() {
    }

    public static boolean isEnabled() {
        return AccountManager.getUserInfo() != null;
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void addListener(OnRecordsUpdatedListener listener) {
        updateListeners.add(listener);
    }

    public static void removeListener(OnRecordsUpdatedListener listener) {
        updateListeners.remove(listener);
    }

    /** Reads the stored records in the background, so later reads find them in memory. */
    public static void prepare() {
        Single.fromCallable(() -> store.all().size())
                .subscribeOn(Schedulers.io())
                .subscribe((Integer count) -> Log.d(TAG, "records: " + count), e -> Log.e(TAG, "prepare", e));
    }

    /** Drops the records from memory; they are read again when next asked for. */
    public static void release() {
        store.release();
    }

    public static TreeMap<Date, AcneRecord> loadRecords(SkinCareDaily.Period period) {
        List<AcneRecord> live = new ArrayList<>();
        for (AcneRecord record : store.all()) {
            if (!record.isDeleted) {
                live.add(record);
            }
        }
        return SkinCareDaily.byPeriod(live, period, new Date(), r -> r.date);
    }

    public static Single<TreeMap<Date, AcneRecord>> queryRecords(final SkinCareDaily.Period period) {
        return Single.fromCallable(() -> loadRecords(period))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Reads the period's records and hands them to every listener. */
    public static void load(final SkinCareDaily.Period period, final boolean localOnly) {
        queryRecords(period).subscribe(records -> deliver(period, records), e -> Log.e(TAG, "load " + period, e));
    }

    public static void refresh(SkinCareDaily.Period period, boolean localOnly) {
        load(period, localOnly);
    }

    private static void deliver(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records) {
        for (Listener listener : listeners) {
            listener.onAcneRecordsLoaded(period, new TreeMap<>(records));
        }
        for (OnRecordsUpdatedListener listener : updateListeners) {
            listener.onAcneRecordsUpdated(period, new TreeMap<>(records));
        }
    }

    /** Stores a new record and tells the listeners. */
    public static void addRecord(AcneRecord record) {
        store.put(record);
        refresh(SkinCareDaily.Period.TITLE_1D, true);
        refresh(SkinCareDaily.Period.TITLE_1W, true);
    }

    /** Stores the record under its date, replacing a stored record of the same date. */
    public static void saveRecord(AcneRecord record) {
        store.put(record);
    }

    /** Marks the record deleted in memory; commit writes it. */
    public static void markDeleted(AcneRecord record) {
        record.isDeleted = true;
        store.putInMemory(record);
    }

    public static void commit() {
        store.flush();
    }

    /** The stored records that are marked deleted, by date. */
    public static TreeMap<Date, AcneRecord> getDeletedRecords() {
        TreeMap<Date, AcneRecord> deleted = new TreeMap<>();
        for (AcneRecord record : store.all()) {
            if (record.isDeleted) {
                deleted.put(record.date, record);
            }
        }
        return deleted;
    }

    /** Removes the server copy of a record. */
    public static void deleteRecord(final String uid) {
        NetworkUser.deleteRecord(AccountManager.getAccountToken(), "Acne", uid).done(new PromisedTask.Callback<Void>() {
            @Override
            protected void onDone(Void result) {
                Log.d(TAG, "deleted " + uid);
            }

            @Override
            protected void onError(int code) {
                Log.e(TAG, "delete " + uid + " failed: " + code);
            }
        });
    }

    /** Records without a server copy stay on this device; no record upload service is reachable. */
    public static void sync() {
        if (!isEnabled()) {
            return;
        }
        for (AcneRecord record : store.all()) {
            if (!record.isDeleted && record.uid == null) {
                Log.d(TAG, "records without a server copy stay on this device");
                return;
            }
        }
    }

    public static TreeMap<Date, AcneRecord> fillPeriod(Date today, TreeMap<Date, AcneRecord> records, SkinCareDaily.Period period, boolean fill) {
        return SkinCareDaily.fillPeriod(today, records, period, fill, r -> r.date);
    }

    public static SkinCareDaily.Period getPeriodOf(AcneRecord record) {
        return record == null ? SkinCareDaily.Period.TITLE_1W : SkinCareDaily.periodOf(record.date, new Date());
    }

    /** The kinds of blemish the record counts on any side: pimple, blackhead, pigmented_mark. */
    public static List<String> getSymptoms(AcneRecord record) {
        List<String> symptoms = new ArrayList<>();
        if (record.frontFacePimple + record.leftFacePimple + record.rightFacePimple > 0) {
            symptoms.add("pimple");
        }
        if (record.frontFaceBlackhead + record.leftFaceBlackhead + record.rightFaceBlackhead > 0) {
            symptoms.add("blackhead");
        }
        if (record.frontFacePigmentedMark + record.leftFacePigmentedMark + record.rightFacePigmentedMark > 0) {
            symptoms.add("pigmented_mark");
        }
        return symptoms;
    }

    /** The sides of the face with any blemish: front, left, right. */
    public static List<String> getFaceAreas(AcneRecord record) {
        List<String> areas = new ArrayList<>();
        if (record.frontFacePimple + record.frontFaceBlackhead + record.frontFacePigmentedMark > 0) {
            areas.add("front");
        }
        if (record.leftFacePimple + record.leftFaceBlackhead + record.leftFacePigmentedMark > 0) {
            areas.add("left");
        }
        if (record.rightFacePimple + record.rightFaceBlackhead + record.rightFacePigmentedMark > 0) {
            areas.add("right");
        }
        return areas;
    }

    public static String getBaseName(Date date) {
        return "acne_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
    }

    public static String getFrontOriginalPath(String baseName) {
        return path(baseName, "front_original");
    }

    public static String getFrontThumbnailPath(String baseName) {
        return path(baseName, "front_thumbnail");
    }

    public static String getFrontResultPath(String baseName) {
        return path(baseName, "front_result");
    }

    public static String getLeftOriginalPath(String baseName) {
        return path(baseName, "left_original");
    }

    public static String getLeftThumbnailPath(String baseName) {
        return path(baseName, "left_thumbnail");
    }

    public static String getLeftResultPath(String baseName) {
        return path(baseName, "left_result");
    }

    public static String getRightOriginalPath(String baseName) {
        return path(baseName, "right_original");
    }

    public static String getRightThumbnailPath(String baseName) {
        return path(baseName, "right_thumbnail");
    }

    public static String getRightResultPath(String baseName) {
        return path(baseName, "right_result");
    }

    private static String path(String baseName, String part) {
        return new File(store.folder(), baseName + "_" + part + ".jpg").getAbsolutePath();
    }

    /**
     * The centred square of the shot, at most 256 pixels a side. The alignment data carries no
     * points to place the face by, so the shot's centre is used.
     */
    public static Bitmap createThumbnail(Bitmap image, FaceAlignData alignment) {
        int size = Math.min(image.getWidth(), image.getHeight());
        return SkinCareDaily.cropSquare(image, (image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, 256);
    }
}
