/*
 * Carries event data (an id, a type, share copy, a collage flag and share targets) from deep-link
 * query parameters into an Intent, optionally filled in by a network lookup, and reads it back as
 * an Event parcelable. It also opens the save-my-look share dialog with an event id chosen per
 * dialog mode. It fills two ViewEngine cache slots with the before and after images the collage
 * uses, taken either from the edited photo's session states or from the live camera frame. Event
 * and ShareTo parse from JSON, round-trip through Parcel in a fixed field order, and map their
 * string types onto enums that fall back to NONE.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.ImageBufferBridge;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.EventsResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.EventPreference;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.brandcampaign.ShareUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class used to save events data and userpreference.
 */
public class EventUnit {

    /**
     * Id looked up by queryEvent; set once per instance, and handleEventIntent creates an instance
     * only for a non-empty id.
     */
    private final String eventId;

    public EventUnit(final String eventId) {
        this.eventId = eventId;
    }

    /**
     * Copies the EventId query parameter, and EventType only when hasType is true, into the intent
     * extras that handleEventIntent later reads under the same keys.
     */
    public static void putEventParams(final Intent intent, final Uri uri, final boolean hasType) {
        IntentHelper.putExtra(intent, "EventId", uri.getQueryParameter("EventId"));
        if (hasType) {
            IntentHelper.putExtra(intent, "EventType", uri.getQueryParameter("EventType"));
        }
    }

    /**
     * Stores the whole Event under the key that getEventInfo reads; because Event is Parcelable it
     * can travel with the intent between activities.
     */
    private static void putEventInfo(@NonNull final Intent intent, final Event event) {
        intent.putExtra("EVENT_INFO", event);
    }

    @NonNull
    public static Event getEventInfo(@Nullable final Intent intent) {
        // Never returns null: a missing intent or missing extra yields the shared EMPTY event,
        // whose type resolves to NONE and whose collage flag is false.
        return (intent != null && intent.getParcelableExtra("EVENT_INFO") != null) ? (Event) intent.getParcelableExtra("EVENT_INFO") : Event.EMPTY;
    }

    public static void showSaveMyLookDialog(final Activity activity, final PanelDataCenter.LookType lookType, final SaveMyLookCollageShareDialog.Mode mode, final DialogInterface.OnDismissListener listener) {
        // The dialog is built and configured before any checks, so when permissions fail, the
        // activity is not a FragmentActivity, or the fragment manager is null or destroyed, the
        // method returns with nothing shown.
        final SaveMyLookCollageShareDialog fragment = new SaveMyLookCollageShareDialog();
        final Bundle args = new Bundle();
        // The mode's key is stored as a true flag argument; the event id comes from the intent for
        // contests or from the stored preference for brand campaigns.
        args.putBoolean(mode.getKey(), true);
        args.putString("eventId", getEventIdForMode(activity, mode));

        fragment.setLookType(lookType);
        fragment.setArguments(args);
        fragment.initialize();
        fragment.setDismissListener(listener);

        if (!PermissionChecker.of(activity).pass() || !(activity instanceof FragmentActivity)) {
            return;
        }

        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fm == null || fm.isDestroyed()) {
            return;
        }

        final FragmentTransaction ft = fm.beginTransaction();

        // A dialog already shown under the same tag is removed in the same transaction, so only
        // one copy ends up on screen.
        final Fragment prev = fm.findFragmentByTag("SaveMyLookCollageShareDialog");
        if (prev != null) {
            ft.remove(prev);
        }

        // Committing after state is saved throws IllegalStateException, so in that case nothing in
        // the transaction is committed, including the removal above.
        if (!fm.isStateSaved()) {
            ft.addToBackStack(null);
            fragment.show(ft, "SaveMyLookCollageShareDialog");
        }
    }

    @NonNull
    private static String getEventIdForMode(final Activity activity, final SaveMyLookCollageShareDialog.Mode mode) {
        // BC_CONTEST reads the event that handleEventIntent placed on the activity's intent;
        // BRAND_CAMPAIGN reads the event that queryEvent saved to preferences; every other mode
        // yields an empty id.
        switch (mode) {
            case BC_CONTEST:
                final Event event = getEventInfo(activity.getIntent());
                return (event == null) ? "" : event.getId();
            case BRAND_CAMPAIGN:
                return EventPreference.getInstance().getEventId();
            default:
                return "";
        }
    }

    /**
     * Resolves the event named by the intent extras and, when it applies, stores it back on the
     * same intent. A null intent or missing extras returns without running onFinish; on every
     * other path onFinish runs once, either right away or when the network request ends.
     */
    public static void handleEventIntent(@NonNull final Intent intent, @Nullable final Runnable onFinish) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        final Bundle bundle = intent.getExtras();

        final String eventId = bundle.getString("EventId");
        final String eventType = bundle.getString("EventType");
        // A null or unknown type string maps to NONE, so only a FreeGift type takes the early
        // branch below.
        final Event.Type typeById = Event.Type.fromKey(eventType);
        switch (typeById) {
            case FREE_GIFT:
                // Free gifts need no lookup: a local Event is built with the create-my-look string
                // as its default post title, empty slogan and share button, and no collage.
                putEventInfo(intent, new Event(eventId, eventType, "", "", Globals.getInstance().getString(R.string.create_my_look), false));
                if (onFinish != null) {
                    onFinish.run();
                }
                return;
        } //end switch

        if (TextUtils.isEmpty(eventId)) {
            if (onFinish != null) {
                onFinish.run();
            }
            return;
        }

        final EventUnit eventUnit = new EventUnit(eventId);
        final Action onFinallyCallback = new Action() {
            @Override
            public void run() throws Exception {
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        };
        // The request runs off the main thread and results arrive on the main thread. putEventInfo
        // changes the caller's intent asynchronously, so the event is on the intent only once
        // onFinish has run. Only contest events are kept on the intent; brand campaigns were
        // already saved inside queryEvent, and errors are only logged.
        eventUnit.queryEvent().observeOn(AndroidSchedulers.mainThread()).doFinally(onFinallyCallback)
                .subscribe(new Consumer<Event>() {
                       @Override
                       public void accept(final Event event) throws Exception {
                           if (event != null) {
                               if (event.getType() == Event.Type.BC_CONTEST) {
                                   putEventInfo(intent, event);
                               }
                           }
                       }
                   },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Exception {
                                Log.e("EventUnit", "queryEvents onFailure", throwable);
                            }
                        });
    }

    /**
     * Builds a request for this single id and maps the response to the matching event, or to EMPTY
     * when the id is absent from the returned map. A brand campaign is saved to EventPreference
     * inside the mapping step, before any subscriber sees it.
     */
    private io.reactivex.Single<Event> queryEvent() {
        return RequestBuilderHelper.buildEventsRequest(Collections.singleton(eventId))
                .execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io())
                .map(new Function<EventsResponse, Event>() {
                    @Override
                    public Event apply(final EventsResponse eventsResponse) throws Exception {
                        Log.debug("EventUnit", "queryEvents onSuccess");
                        final Map<String, Event> eventMap = eventsResponse.getEvents();
                        final Event event = (eventMap.containsKey(eventId)) ? eventMap.get(eventId) : Event.EMPTY;
                        if (event != null && event.getType() == Event.Type.BRAND_CAMPAIGN) {
                            EventPreference.getInstance().setEvent(event);
                        }
                        return event;
                    }
                });
    }

    public static void refreshEvent() {
        refreshEvent(false);
    }

    /**
     * Fills the before and after collage slots. When reuse is allowed and the edit is a photo
     * edit, the before image comes from the original state and the after image from the current
     * session state; when forced, or in consultation or live mode, the live camera frame becomes
     * the after image.
     */
    public static void refreshEvent(final boolean forceNoReusingPreBuffer) {
        if (!forceNoReusingPreBuffer && !shouldUseLiveImage(EditorFacade.getCurrentEditData())) {
            // The returned bitmap is discarded; the call is made for its side effect of caching
            // the original image in the before slot.
            getBeforeBitmap();
            final StatusManager statusManager = StatusManager.getInstance();
            extractAfterBitmap(statusManager.getImageState(statusManager.getImageId()).getSessionState().getImage());
        } else {
            showBeforeCollageFromLive();
        }
    }

    /**
     * Like the photo path of refreshEvent, but the before slot takes the current session image and
     * the after slot takes the AiBaCache output bitmap, wrapped in a fresh holder.
     */
    public static void showBeforeCollage() {
        final StatusManager statusManager = StatusManager.getInstance();
        extractBeforeBitmap(statusManager.getImageState(statusManager.getImageId()).getSessionState().getImage());

        final ImageHolder imageHolder = new ImageHolder();
        imageHolder.setImage(AiBaCache.Companion.getOutputBitmap());
        extractAfterBitmap(imageHolder);
    }

    /**
     * True when consultation mode is enabled in quick-launch settings, or when the edit data is a
     * live session or live preview; short-circuiting means the argument is dereferenced only when
     * consultation mode is off.
     */
    public static boolean shouldUseLiveImage(final DataEditCenter dataEditCenter) {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isConsultationModeEnabled() ||
                dataEditCenter.isLiveSession() ||
                dataEditCenter.isLivePreview();
    }

    private static void showBeforeCollageFromLive() {
        getBeforeBitmap();
        final ImageHolder imageHolder = new ImageHolder();
        // Only the after slot is filled from the live frame; the before slot was filled from the
        // original photo state by getBeforeBitmap above.
        imageHolder.setImage(LiveMakeupCtrl.getCurrentFrame());
        ViewEngine.getInstance().putImageHolder(-11L, imageHolder);

    }

    @Nullable
    public static Bitmap getBeforeBitmap() {
        final long sessionId = StatusManager.getInstance().getImageId();
        final ImageStateProvider imageStateProvider = StatusManager.getInstance().getImageState(sessionId);
        // Returns null and leaves the cache untouched when the session has no original state or
        // its image is null; otherwise the before slot is replaced and the bitmap returned.
        final ImageHolder imageHolder = (imageStateProvider.getOriginalState() != null) ? imageStateProvider.getOriginalState().getImage() : null;
        if (imageHolder == null) {
            return null;
        }
        return extractBeforeBitmap(imageHolder);
    }

    @Nullable
    private static Bitmap extractBeforeBitmap(final ImageHolder imageHolder) {
        // Converts the holder's buffer to a bitmap, caches the holder in the before slot, then
        // releases the caller's reference in finally, even when conversion throws. A null bitmap
        // is reported as an out-of-memory error, yet the holder is still cached and null is
        // returned.
        Bitmap bitmap = null;
        try {
            bitmap = ImageBufferBridge.toBitmap(imageHolder.getImageBuffer());
            if (bitmap == null) {
                Log.reportError("EventUnit", "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }
            ViewEngine.getInstance().putImageHolder(-10L, imageHolder);
        } finally {
            imageHolder.release();
        }
        return bitmap;
    }

    @Nullable
    public static Bitmap extractAfterBitmap(final ImageHolder imageHolder) {
        // Same steps as extractBeforeBitmap but for the after slot, and a null holder returns null
        // with nothing cached or released.
        if (imageHolder == null) {
            return null;
        }
        try {
            final Bitmap bitmap = ImageBufferBridge.toBitmap(imageHolder.getImageBuffer());
            if (bitmap == null) {
                Log.reportError("EventUnit", "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }
            ViewEngine.getInstance().putImageHolder(-11L, imageHolder);
            return bitmap;
        } finally {
            imageHolder.release();
        }
    }

    /**
     * Clears both collage slots filled by refreshEvent, showBeforeCollage and the extract methods.
     */
    public static void releaseBuffers() {
        // -10L holds the "before" buffer, -11L the "after" buffer
        ViewEngine.getInstance().releaseImage(-10L);
        ViewEngine.getInstance().releaseImage(-11L);
    }

    /**
     * The holder from getCachedImage is released straight away, as elsewhere in this class after
     * use; only whether one was found is reported.
     */
    public static boolean hasBeforeBuffer() {
        ImageHolder imageHolder = null;
        try {
            imageHolder = ViewEngine.getInstance().getCachedImage(-10L);
        } finally {
            if (imageHolder != null) {
                imageHolder.release();
            }
        }
        return imageHolder != null;
    }

    /**
     * Whether the intent carries an event that opens the collage page.
     */
    public static boolean isCollageIntent(Intent intent) {
        // False when the intent carries no event, since EMPTY has no collage.
        return getEventInfo(intent).hasCollage();
    }

    /**
     * Whether the makeup holds a look put on for the stored event: a look other than the default
     * while an event is kept.
     */
    public static boolean hasEventLook(DataEditCenter center) {
        // A null center counts as having no event look.
        return center != null && !BcContestUnit.isDefaultLookId(center.getLookGuid())
                && EventPreference.getInstance().hasEvent();
    }

    /**
     * Any event stored in preferences counts, whatever its type; otherwise the intent's event must
     * be a BC contest, and a missing one resolves to EMPTY, whose type is NONE.
     */
    public static boolean hasContestEvent(Intent intent) {
        if (EventPreference.getInstance().hasEvent()) {
            return true;
        }
        final Event event = getEventInfo(intent);
        return event.getType() == Event.Type.BC_CONTEST;
    }

    /**
     * Has no setters: id and type stay raw strings, with the type parsed on every getType call,
     * and shareToList is non-null after each of the three constructors.
     */
    public static class Event implements Parcelable {

        /**
         * Shared placeholder returned instead of null; all strings are empty, so getType gives
         * NONE and getFirstShareTo gives ShareTo.EMPTY.
         */
        public static final Event EMPTY = new Event(
                "",
                "",
                "",
                "",
                "",
                false);
        public static final Creator<Event> CREATOR = new Creator<Event>() {
            @Override
            public Event createFromParcel(final Parcel in) {
                return new Event(in);
            }

            @Override
            public Event[] newArray(final int size) {
                return new Event[size];
            }
        };
        private final boolean hasCollage;
        private String id = "";
        private String type = "";
        private String slogan = "";
        private String shareButton = "";
        private String defaultPostTitle = "";
        private List<ShareTo> shareToList;

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other misreads every later field.
         */
        protected Event(final Parcel in) {
            id = in.readString();
            type = in.readString();
            slogan = in.readString();
            shareButton = in.readString();
            defaultPostTitle = in.readString();
            hasCollage = in.readByte() != 0;
            // readParcelableArray returns Parcelable[], so it is copied into a ShareTo[] before
            // being wrapped in a fixed-size list; a null array, written for an empty list, becomes
            // an empty list.
            final Parcelable[] list = in.readParcelableArray(ShareTo.class.getClassLoader());
            if (list != null) {
                shareToList = Arrays.asList(Arrays.copyOf(list, list.length, ShareTo[].class));
            } else {
                shareToList = Collections.emptyList();
            }
        }

        public Event(final String eventId,
                     final String eventType,
                     final String eventSlogan,
                     final String shareButton,
                     final String defaultPostTitle,
                     final boolean hasCollage) {
            this.id = eventId;
            this.type = eventType;
            this.slogan = eventSlogan;
            this.shareButton = shareButton;
            this.defaultPostTitle = defaultPostTitle;
            this.hasCollage = hasCollage;
            this.shareToList = Collections.emptyList();
        }

        public Event(final JSONObject fields) throws JSONException {
            // Missing string keys become empty strings through optString and a missing hasCollage
            // becomes false, but shareTo is required: getJSONArray throws JSONException when it is
            // absent or not an array, and getJSONObject throws for any element that is not an
            // object.
            this(fields.optString("eventId"),
                    fields.optString("type"),
                    fields.optString("eventSlogan"),
                    fields.optString("shareButton"),
                    fields.optString("defaultPostTitle"),
                    fields.optBoolean("hasCollage", false));
            final JSONArray shareTo = fields.getJSONArray("shareTo");
            // Replaces the empty list set by the delegated constructor with a mutable one filled
            // in array order.
            shareToList = new ArrayList<>();
            for (int i = 0; i < shareTo.length(); ++i) {
                shareToList.add(new ShareTo(shareTo.getJSONObject(i)));
            }
        }

        boolean hasCollage() {
            return hasCollage;
        }

        public String getShareButton() {
            return shareButton;
        }

        public Type getType() {
            return Type.fromKey(type);
        }

        public String getId() {
            return id;
        }

        public String getSlogan() {
            return slogan;
        }

        public String getDefaultPostTitle() {
            return defaultPostTitle;
        }

        public ShareTo getFirstShareTo() {
            // Only the first share target is exposed; an event with none yields ShareTo.EMPTY,
            // whose type resolves to NONE.
            return (shareToList.isEmpty()) ? ShareTo.EMPTY : shareToList.get(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(id);
            dest.writeString(type);
            dest.writeString(slogan);
            dest.writeString(shareButton);
            dest.writeString(defaultPostTitle);
            dest.writeByte((byte) (hasCollage ? 1 : 0));
            final Object[] list = shareToList.toArray();
            // An empty list is written as a null array, which the parcel constructor turns back
            // into an empty list.
            dest.writeParcelableArray(!CollectionUtils.isEmpty(list) ? Arrays.copyOf(list, list.length, ShareTo[].class) : null, flags);
        }

        public enum Type {
            BC_CONTEST("BCContest"),
            BRAND_CAMPAIGN("BrandCampaign"),
            FREE_GIFT("FreeGift"),
            NONE("None");

            private final String key;

            Type(final String key) {
                this.key = key;
            }

            /**
             * Case-insensitive match on the server keys; null, empty or unknown keys fall back to
             * NONE, so "bccontest" gives BC_CONTEST while "Gift" gives NONE.
             */
            public static Type fromKey(final String key) {
                final Type[] values = Type.values();
                for (final Type type : values) {
                    if (type.key.equalsIgnoreCase(key)) {
                        return type;
                    }
                }
                return NONE;
            }
        }
    }

    /**
     * One share destination of an event; its fields are plain strings, and its type is resolved
     * from both the type key and pageId on every getType call.
     */
    public static class ShareTo implements Parcelable {

        private static final ShareTo EMPTY = new ShareTo("", "", "", "", "");
        public static final Creator<ShareTo> CREATOR = new Creator<ShareTo>() {
            public ShareTo createFromParcel(final Parcel source) {
                return new ShareTo(source);
            }

            @Override
            public ShareTo[] newArray(final int size) {
                return new ShareTo[size];
            }
        };

        private String type = "";
        private String pageId = "";
        private String storyId = "";
        private String contestId = "";
        private String hashTag = "";

        /**
         * Field order must match writeToParcel below.
         */
        ShareTo(final Parcel in) {
            type = in.readString();
            pageId = in.readString();
            storyId = in.readString();
            contestId = in.readString();
            hashTag = in.readString();
        }

        ShareTo(final String type, final String pageId, final String storyId, final String contestId, final String hashTag) {
            this.type = type;
            this.pageId = pageId;
            this.storyId = storyId;
            this.contestId = contestId;
            this.hashTag = hashTag;
        }

        ShareTo(final JSONObject fields) {
            this(fields.optString("type"),
                    fields.optString("pageId"),
                    fields.optString("storyId"),
                    fields.optString("contestId"),
                    fields.optString("hashTag"));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(type);
            dest.writeString(pageId);
            dest.writeString(storyId);
            dest.writeString(contestId);
            dest.writeString(hashTag);
        }

        String getTargetId() {
            return contestId;
        }

        public Type getType() {
            // Both parts must match. Type "FBPost" with pageId "me", or with any other non-empty
            // pageId, gives FACEBOOK_ME, while "FBPost" with an empty pageId gives NONE. "Twitter"
            // with a non-empty pageId also gives NONE.
            return Type.fromKeyAndPageIdType(type, PageIdType.fromValue(pageId));
        }

        public String getPageId() {
            return pageId;
        }

        public String getStoryId() {
            return storyId;
        }

        public String getHashTag() {
            return hashTag;
        }

        public enum PageIdType {
            ME("me"),
            NONE("none");

            private final String key;

            PageIdType(final String key) {
                this.key = key;
            }

            public static PageIdType fromValue(final String key) {
                final PageIdType[] values = PageIdType.values();
                for (final PageIdType type : values) {
                    if (type.key.equalsIgnoreCase(key)) {
                        return type;
                    }
                }
                // Besides the literal keys, any other non-empty value counts as ME, so a value
                // such as "12345" maps to ME; null or empty maps to NONE.
                return (TextUtils.isEmpty(key)) ? NONE : ME;
            }
        }

        public enum Type {
            /**
             * Each constant pairs a server key with the ShareUtils target used for sharing and the
             * page-id kind it requires; FBPost is the only key that requires a page id.
             */
            FACEBOOK_ME("FBPost", ShareUtils.Target.FACEBOOK_ME, PageIdType.ME),
            TWITTER("Twitter", ShareUtils.Target.TWITTER, PageIdType.NONE),
            INSTAGRAM("Instagram", ShareUtils.Target.INSTAGRAM, PageIdType.NONE),
            WECHAT("WeChat", ShareUtils.Target.WECHAT, PageIdType.NONE),
            WECHAT_MOMENT("WeChatMoments", ShareUtils.Target.WECHAT_MOMENT, PageIdType.NONE),
            NONE("None", ShareUtils.Target.NONE, PageIdType.NONE);

            private final String key;
            private final ShareUtils.Target target;
            private final PageIdType pageIdType;

            Type(final String key, final ShareUtils.Target target, final PageIdType pageIdType) {
                this.key = key;
                this.target = target;
                this.pageIdType = pageIdType;
            }

            /**
             * Linear scan over the constants; a key that matches with the wrong page-id kind is
             * rejected, and no match yields NONE.
             */
            public static Type fromKeyAndPageIdType(final String key, final PageIdType pageIdType) {
                for (Type type : Type.values()) {
                    if (type.key.equalsIgnoreCase(key) && pageIdType == type.pageIdType) {
                        return type;
                    }
                }
                return NONE;
            }

            public String getKey() {
                return key;
            }

            public ShareUtils.Target getTarget() {
                return target;
            }
        }
    }
}
