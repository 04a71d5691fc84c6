package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport;
import com.pf.ymk.engine.FaceData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The skin diary: the skin analysis records taken on this device, kept in a JSON file under the
 * app's files folder together with their photos. Records are read per period (all shots of today,
 * or the latest shot of each day) and handed to listeners on the main thread. A record removed on
 * this device stays stored, marked deleted and without its photos.
 */
public final class SkinCareDaily {
    private static final String TAG = "SkinCareDaily";

    /** Score views of the camera and the diary, in Score ordinal order. */
    public static final int[] SCORE_VIEW_IDS = {
            R.id.skinScoreAll,
            R.id.skinScoreSpot,
            R.id.skinScoreWrinkle,
            R.id.skinScoreTexture,
            R.id.skinScoreDarkCircle,
            R.id.skinScoreAcne
    };

    /** Score rows of the record detail, in Score ordinal order (no acne row). */
    public static final int[] SCORE_ITEM_IDS = {
            R.id.skinItemAll,
            R.id.skinItemSpot,
            R.id.skinItemWrinkle,
            R.id.skinItemTexture,
            R.id.skinItemDarkCircle
    };

    public enum Score {
        ALL,
        SPOT,
        WRINKLE,
        TEXTURE,
        DARK_CIRCLE,
        ACNE
    }

    /** The diary periods, in tab order. One day lists every shot of today; the others one shot a day. */
    public enum Period {
        TITLE_1D(1),
        TITLE_1W(7),
        TITLE_1M(30),
        TITLE_3M(90);

        private final int days;

        Period(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }
    }

    public interface Listener {
        void onSkinRecordsLoaded(Period period, TreeMap<Date, SkinRecord> records);
    }

    public interface OnRecordsUpdatedListener {
        void onSkinRecordsUpdated(Period period, TreeMap<Date, SkinRecord> records);
    }

    public static class DeviceInfo {
        public String manufacture;
        public String model;
    }

    /**
     * One skin analysis. date is the record's key; uid is set once a server copy exists. A record
     * without a photo has empty URLs, as the detail dialog leaves them when the photo is removed.
     */
    public static class SkinRecord {
        public String uid;
        public Date date;
        public Date time;
        public Uri originalUrl = Uri.EMPTY;
        public Uri avatarUrl = Uri.EMPTY;
        public int totalScore;
        public int spot;
        public int wrinkle;
        public int texture;
        public int darkCircle;
        public int skinAge;
        public boolean isDeleted;
        public DeviceInfo deviceInfo;
    }

    /** A recommended product as the product service lists it. */
    public static class Product extends Model {
        public String productId;
        public String productName;
        public String imageUrl;
        public String productUrl;
        public String storeUrl;
        public String routine;
        public String brandId;
        public String brandImageUrl;
        public String articleUrl;
        public boolean shoppable;
        public boolean soldOut;
    }

    /** A score indicator of the camera screen: the view, with its value in score_value. */
    public static class ScoreItem {
        protected final View view;
        private final TextView value;

        public ScoreItem(View view) {
            this.view = view;
            this.value = view != null ? (TextView) view.findViewById(R.id.score_value) : null;
        }

        public View getView() {
            return view;
        }

        public void setScore(int score, boolean animate) {
            if (value != null) {
                value.setText(String.valueOf(score));
            }
        }

        public void setScoreEnabled(boolean enabled) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }

        public void setChecked(boolean value, boolean animate) {
            if (view != null) {
                view.setSelected(value);
            }
        }
    }

    /** A score row of the record detail: the value in score_value and a progress bar. */
    public static class ScoreViewHolder {
        protected final View itemView;
        protected final ProgressBar progressBar;
        private final TextView value;

        public ScoreViewHolder(View itemView) {
            this.itemView = itemView;
            this.value = itemView != null ? (TextView) itemView.findViewById(R.id.score_value) : null;
            this.progressBar = findProgressBar(itemView);
        }

        private static ProgressBar findProgressBar(View view) {
            if (view instanceof ProgressBar) {
                return (ProgressBar) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    ProgressBar found = findProgressBar(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        public View getView() {
            return itemView;
        }

        public void setScore(int score, boolean animate) {
            if (value != null) {
                value.setText(String.valueOf(score));
            }
            updateProgress(score, animate);
        }

        public void updateProgress(int score, boolean animate) {
            if (progressBar == null) {
                return;
            }
            if (animate) {
                ObjectAnimator.ofInt(progressBar, "progress", 0, score).setDuration(500).start();
            } else {
                progressBar.setProgress(score);
            }
        }

        public void setEnabled(boolean enabled) {
            if (itemView != null) {
                itemView.setEnabled(enabled);
            }
        }

        public void setSelected(boolean selected, boolean animate) {
            if (itemView != null) {
                itemView.setSelected(selected);
            }
        }
    }

    private static final RecordStore<SkinRecord> store = new RecordStore<>("skin_care_daily", "skin_records.json", SkinRecord.class, r -> r.date);
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final List<OnRecordsUpdatedListener> updateListeners = new CopyOnWriteArrayList<>();
    private static final AccountManager.AccountInfoListener accountListener = info -> {
        refresh(Period.TITLE_1D, false);
        refresh(Period.TITLE_1W, false);
    };

    private SkinCareDaily() {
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

    /** Listeners get the records again whenever the signed-in account changes. */
    public static void addAccountInfoChangeListener() {
        AccountManager.addAccountInfoChangeListener(accountListener);
    }

    /** Reads the stored records in the background, so later reads find them in memory. */
    public static void prepare() {
        Single.fromCallable(() -> store.all().size())
                .subscribeOn(Schedulers.io())
                .subscribe((Integer count) -> Log.d(TAG, "records: " + count), e -> Log.e(TAG, "prepare", e));
    }

    /** The records of the period, read now: every shot of today, or the latest shot of each day. */
    public static TreeMap<Date, SkinRecord> loadRecords(Period period) {
        List<SkinRecord> live = new ArrayList<>();
        for (SkinRecord record : store.all()) {
            if (!record.isDeleted) {
                live.add(record);
            }
        }
        return byPeriod(live, period, new Date(), r -> r.date);
    }

    /** The records of the period, read in the background and delivered on the main thread. */
    public static Single<TreeMap<Date, SkinRecord>> queryRecords(final Period period) {
        return Single.fromCallable(() -> loadRecords(period))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reads the period's records and hands them to every listener. The records live on this
     * device only, so localOnly changes nothing here.
     */
    public static void load(final Period period, final boolean localOnly) {
        queryRecords(period).subscribe(records -> deliver(period, records), e -> Log.e(TAG, "load " + period, e));
    }

    public static void refresh(Period period, boolean localOnly) {
        load(period, localOnly);
    }

    private static void deliver(Period period, TreeMap<Date, SkinRecord> records) {
        for (Listener listener : listeners) {
            listener.onSkinRecordsLoaded(period, new TreeMap<>(records));
        }
        for (OnRecordsUpdatedListener listener : updateListeners) {
            listener.onSkinRecordsUpdated(period, new TreeMap<>(records));
        }
    }

    /** Stores the record and tells the listeners. */
    public static void save(SkinRecord record) {
        saveRecord(record);
        notifyRecordsChanged();
    }

    /** Stores the record under its date, replacing a stored record of the same date. */
    public static void saveRecord(SkinRecord record) {
        store.put(record);
    }

    public static void notifyRecordsChanged() {
        refresh(Period.TITLE_1D, true);
        refresh(Period.TITLE_1W, true);
    }

    /**
     * True while a signed-in user has records that have no server copy. No record upload service
     * is reachable from this app, so such records stay on this device.
     */
    public static boolean isSyncPending() {
        if (AccountManager.getUserInfo() == null) {
            return false;
        }
        for (SkinRecord record : store.all()) {
            if (!record.isDeleted && record.uid == null) {
                return true;
            }
        }
        return false;
    }

    public static void sync() {
        if (isSyncPending()) {
            Log.d(TAG, "records without a server copy stay on this device");
        }
    }

    /** Analyzes the record's photo again; the stored scores change only when a face is found. */
    public static void reprocess(final SkinRecord record) {
        if (record == null || record.originalUrl == null || record.originalUrl.getPath() == null) {
            return;
        }
        Single.fromCallable(() -> analyze(record))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> {
                    if (changed) {
                        notifyRecordsChanged();
                    }
                }, e -> Log.e(TAG, "reprocess", e));
    }

    private static boolean analyze(SkinRecord record) {
        Bitmap bitmap = BitmapFactory.decodeFile(record.originalUrl.getPath());
        if (bitmap == null) {
            return false;
        }
        try {
            List<FaceData> faces = VenusHelper.getFaceDetector().detectFaces(new ImageHolder(bitmap), UIImageOrientation.ImageRotate0);
            if (faces == null || faces.isEmpty()) {
                Log.d(TAG, "reprocess: no face found");
                return false;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            FaceRect faceRect = faces.get(0).faceRect;
            Rect facePos = new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom());
            SkinAnalysisReport report = new SkinAnalysisReport();
            VenusHelper.getInstance().ensureReady(50);
            if (!VenusHelper.getInstance().analyzeSkin(pixels, width, height, width * 4, facePos, false, report, faces.get(0).alignment)) {
                return false;
            }
            record.spot = report.spot_report;
            record.wrinkle = report.wrinkle_report;
            record.texture = report.texture_report;
            record.darkCircle = report.dark_circle_report;
            record.totalScore = report.total_score;
            record.skinAge = report.skin_age;
            saveRecord(record);
            return true;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The records of the period, counted back from today's day: one day keeps today's records
     * as they are. With fill, each day from the first kept record to today that has no record
     * gets an empty slot at the start of that day.
     */
    public static TreeMap<Date, SkinRecord> fillPeriod(Date today, TreeMap<Date, SkinRecord> records, Period period, boolean fill) {
        return fillPeriod(today, records, period, fill, r -> r.date);
    }

    /** The period that holds the record: a week, a month or three months back from today. */
    public static Period getPeriodOf(SkinRecord record) {
        return record == null ? Period.TITLE_1W : periodOf(record.date, new Date());
    }

    /** Keeps every score of the records within the 0 to 100 the charts and the product match use. */
    public static void normalizeRecords(TreeMap<Date, SkinRecord> records) {
        if (records == null) {
            return;
        }
        for (SkinRecord record : records.values()) {
            if (record != null) {
                record.totalScore = clamp(record.totalScore);
                record.spot = clamp(record.spot);
                record.wrinkle = clamp(record.wrinkle);
                record.texture = clamp(record.texture);
                record.darkCircle = clamp(record.darkCircle);
            }
        }
    }

    private static int clamp(int score) {
        return Math.max(0, Math.min(100, score));
    }

    public static String getRecordName(Date date) {
        return "skin_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
    }

    public static String getOriginalPath(String recordName) {
        return new File(store.folder(), recordName + "_original.jpg").getAbsolutePath();
    }

    public static String getAvatarPath(String recordName) {
        return new File(store.folder(), recordName + "_avatar.jpg").getAbsolutePath();
    }

    /** A square cut around the face, half again as wide as the face, at most 256 pixels a side. */
    public static Bitmap createAvatar(Bitmap image, FaceRect face) {
        int faceSize = Math.max(face.getRight() - face.getLeft(), face.getBottom() - face.getTop());
        int size = Math.min(Math.min(image.getWidth(), image.getHeight()), Math.max(1, faceSize * 3 / 2));
        int centerX = (face.getLeft() + face.getRight()) / 2;
        int centerY = (face.getTop() + face.getBottom()) / 2;
        int left = Math.max(0, Math.min(image.getWidth() - size, centerX - size / 2));
        int top = Math.max(0, Math.min(image.getHeight() - size, centerY - size / 2));
        return cropSquare(image, left, top, size, 256);
    }

    static Bitmap cropSquare(Bitmap image, int left, int top, int size, int maxSize) {
        Bitmap crop = Bitmap.createBitmap(image, left, top, size, size);
        if (size <= maxSize) {
            return crop;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(crop, maxSize, maxSize, true);
        if (scaled != crop) {
            crop.recycle();
        }
        return scaled;
    }

    // Shared with AcneDaily -------------------------------------------------------------------

    interface DateOf<T> {
        Date of(T record);
    }

    static <T> TreeMap<Date, T> byPeriod(List<T> all, Period period, Date today, DateOf<T> dateOf) {
        TreeMap<Date, T> result = new TreeMap<>();
        if (period == Period.TITLE_1D) {
            for (T record : all) {
                if (isSameDay(dateOf.of(record), today)) {
                    result.put(dateOf.of(record), record);
                }
            }
            return result;
        }
        // The latest record of each day.
        TreeMap<Date, T> latestByDay = new TreeMap<>();
        for (T record : all) {
            Date day = startOfDay(dateOf.of(record));
            T latest = latestByDay.get(day);
            if (latest == null || dateOf.of(latest).before(dateOf.of(record))) {
                latestByDay.put(day, record);
            }
        }
        for (T record : latestByDay.values()) {
            result.put(dateOf.of(record), record);
        }
        return result;
    }

    static <T> TreeMap<Date, T> fillPeriod(Date today, TreeMap<Date, T> records, Period period, boolean fill, DateOf<T> dateOf) {
        if (records == null) {
            return null;
        }
        if (period == Period.TITLE_1D) {
            return new TreeMap<>(records);
        }
        Date start = addDays(startOfDay(today), -(period.getDays() - 1));
        Date end = addDays(startOfDay(today), 1);
        TreeMap<Date, T> result = new TreeMap<>();
        for (Map.Entry<Date, T> entry : records.entrySet()) {
            if (!entry.getKey().before(start) && entry.getKey().before(end)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        if (fill && !result.isEmpty()) {
            List<Date> filledDays = new ArrayList<>();
            for (Date key : result.keySet()) {
                filledDays.add(startOfDay(key));
            }
            for (Date day = startOfDay(result.firstKey()); day.before(end); day = addDays(day, 1)) {
                if (!filledDays.contains(day)) {
                    result.put(day, null);
                }
            }
        }
        return result;
    }

    static Period periodOf(Date date, Date today) {
        long days = (startOfDay(today).getTime() - startOfDay(date).getTime()) / (24L * 60 * 60 * 1000);
        if (days < Period.TITLE_1W.getDays()) {
            return Period.TITLE_1W;
        } else if (days < Period.TITLE_1M.getDays()) {
            return Period.TITLE_1M;
        }
        return Period.TITLE_3M;
    }

    static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static boolean isSameDay(Date a, Date b) {
        return startOfDay(a).equals(startOfDay(b));
    }

    /**
     * Records of one kind in a JSON file, read once and kept in memory. Dates are written as
     * milliseconds, so a record is found again under exactly the date it was saved with.
     */
    static final class RecordStore<T> {
        private static final Charset UTF8 = Charset.forName("UTF-8");
        private static final Gson GSON = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter().nullSafe())
                .registerTypeHierarchyAdapter(Uri.class, new UriAdapter().nullSafe())
                .create();

        private final String folderName;
        private final String fileName;
        private final Type listType;
        private final DateOf<T> dateOf;
        private List<T> records;
        private boolean readFailed;

        RecordStore(String folderName, String fileName, Class<T> recordClass, DateOf<T> dateOf) {
            this.folderName = folderName;
            this.fileName = fileName;
            this.listType = TypeToken.getParameterized(List.class, recordClass).getType();
            this.dateOf = dateOf;
        }

        File folder() {
            return new File(Globals.getContext().getFilesDir(), folderName);
        }

        /** A copy of every stored record. */
        synchronized List<T> all() {
            return new ArrayList<>(records());
        }

        synchronized void put(T record) {
            putInMemory(record);
            write();
        }

        /** Replaces or adds the record without writing the file; flush writes it. */
        synchronized void putInMemory(T record) {
            List<T> list = records();
            Date date = dateOf.of(record);
            for (int i = 0; i < list.size(); i++) {
                if (dateOf.of(list.get(i)).equals(date)) {
                    list.set(i, record);
                    return;
                }
            }
            list.add(record);
        }

        synchronized void flush() {
            if (records != null) {
                write();
            }
        }

        /** Drops the records from memory; the next read loads the file again. */
        synchronized void release() {
            records = null;
            readFailed = false;
        }

        private List<T> records() {
            if (records == null) {
                records = read();
            }
            return records;
        }

        private List<T> read() {
            File file = new File(folder(), fileName);
            List<T> list = new ArrayList<>();
            if (!file.exists()) {
                return list;
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), UTF8)) {
                List<T> stored = GSON.fromJson(reader, listType);
                if (stored != null) {
                    for (T record : stored) {
                        if (record != null && dateOf.of(record) != null) {
                            list.add(record);
                        }
                    }
                }
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "read " + file, e);
                readFailed = true;
            }
            return list;
        }

        private void write() {
            if (readFailed) {
                Log.e(TAG, "stored records unreadable, keeping " + fileName);
                return;
            }
            File folder = folder();
            if (!folder.exists() && !folder.mkdirs()) {
                Log.e(TAG, "can't create " + folder);
                return;
            }
            File file = new File(folder, fileName);
            File temp = new File(folder, fileName + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), UTF8)) {
                GSON.toJson(records, listType, writer);
            } catch (IOException e) {
                Log.e(TAG, "write " + file, e);
                return;
            }
            if (!temp.renameTo(file)) {
                Log.e(TAG, "can't replace " + file);
            }
        }
    }

    private static final class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(in.nextLong());
        }
    }

    private static final class UriAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return Uri.parse(in.nextString());
        }
    }
}
