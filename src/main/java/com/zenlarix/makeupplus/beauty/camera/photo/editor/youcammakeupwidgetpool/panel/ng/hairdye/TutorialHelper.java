/*
 * Maps editing features to tutorial button ids and keeps a static cache from button id to post id.
 * loadPostIds must be subscribed to and succeed before hasPostId or getPostUri see any entries.
 * Its fetch uses the stored response while that is unexpired and yields ids, and otherwise
 * requests it from the network. clearPostIds empties both the stored response and the in-memory
 * map.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ButtonPostResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public enum TutorialHelper
{
    EYE_SHADOW("tutorial_button_edit_eye_shadow"),
    FACE_CONTOUR("tutorial_button_edit_face_contour_pattern"),
    EYE_WEAR("tutorial_button_edit_eye_wear"),
    HAIRBAND("tutorial_button_edit_hair_band"),
    NECKLACE("tutorial_button_edit_necklace"),
    EARRINGS("tutorial_button_edit_earrings"),
    FACE_ART("tutorial_button_edit_face_art"),
    LIPSTICK("tutorial_button_edit_lipstick"),
    TEETH_WHITENER("tutorial_button_edit_whiten_teeth"),
    BLEMISH_REMOVAL("tutorial_button_edit_blemish_removal"),
    EYE_BROW("tutorial_button_edit_eye_brow"),
    WIG("tutorial_button_edit_wig"),
    HAIR_DYE("tutorial_button_edit_hairdye"),
    HAIR_DYE_FINE_TUNE("tutorial_button_edit_hairdye_fine_tune"),
    SKIN_CARE("tutorial_button_skincare"),
    ;

    @Nonnull
    private final String mButtonId;
    /**
     * Shared by all constants and replaced as a whole on each successful loadPostIds.
     */
    @Nonnull
    private static final Map<String, Long> postIdCache = new HashMap();
    /**
     * Thirteen of the fifteen constants have a mode here; HAIR_DYE_FINE_TUNE and SKIN_CARE can
     * only be used by naming the constant.
     */
    @Nonnull
    private static final Map<BeautyMode, TutorialHelper> modeToTutorial = new ImmutableMap.Builder()
            .put(BeautyMode.EYE_SHADOW, EYE_SHADOW)
            .put(BeautyMode.FACE_CONTOUR, FACE_CONTOUR)
            .put(BeautyMode.EYE_WEAR, EYE_WEAR)
            .put(BeautyMode.HAIR_BAND, HAIRBAND)
            .put(BeautyMode.NECKLACE, NECKLACE)
            .put(BeautyMode.EARRINGS, EARRINGS)
            .put(BeautyMode.FACE_ART, FACE_ART)
            .put(BeautyMode.LIP_STICK, LIPSTICK)
            .put(BeautyMode.TEETH_WHITENER, TEETH_WHITENER)
            .put(BeautyMode.BLEMISH_REMOVAL, BLEMISH_REMOVAL)
            .put(BeautyMode.EYE_BROW, EYE_BROW)
            .put(BeautyMode.WIG, WIG)
            .put(BeautyMode.HAIR_DYE, HAIR_DYE)
            .build();

    private TutorialHelper(@Nonnull final String buttonId)
    {
        this.mButtonId = buttonId;
    }

    @Nonnull
    public String getButtonId()
    {
        return this.mButtonId;
    }

    @Nonnull
    public static String getButtonIdForMode(@Nonnull final BeautyMode mode)
    {
        final TutorialHelper helper = modeToTutorial.get(mode);
        // A mode without an entry yields an empty string, which getPostUri rejects with
        // IllegalArgumentException.
        return (helper != null) ? helper.mButtonId : "";
    }

    public static boolean hasPostId(@Nonnull final String buttonId)
    {
        return postIdCache.containsKey(buttonId);
    }

    @Nonnull
    public static Uri getPostUri(@Nonnull final String buttonId)
    {
        // Only a null or empty id is rejected here; check hasPostId first so the id is actually in
        // the cache.
        if (TextUtils.isEmpty(buttonId))
        {
            throw new IllegalArgumentException();
        }

        // The cached Long is appended to a fixed post prefix, so an id of 42 gives a URI ending in
        // post/42.
        return Uri.parse("ybc://post/" + String.valueOf(postIdCache.get(buttonId)));
    }

    @Nonnull
    public static Single<Map<String, Long>> loadPostIds()
    {
        // Nothing is fetched until the caller subscribes; the cache changes only when the fetch
        // succeeds, so an error leaves the old ids in place.
        return fetchPostIds().doOnSuccess(new Consumer<Map<String, Long>>()
        {
            @Override
            public void accept(@Nonnull final Map<String, Long> postIds) throws Exception
            {
                processTutorialPostIds(postIds);
            }

            private void processTutorialPostIds(@Nonnull Map<String, Long> postIds) throws Exception
            {
                Log.info("TutorialHelper", "processTutorialPostIds: " + postIds);
                // Clearing before putAll drops button ids missing from the new map instead of
                // keeping stale ones.
                postIdCache.clear();
                postIdCache.putAll(postIds);
            }
        });
    }

    public static void clearPostIds()
    {
        BannerAdUnitCache.tutorialPosts.clear();
        postIdCache.clear();
    }

    // Uses the cached post ids unless the cache has expired or is empty, otherwise requests them.
    @Nonnull
    private static Single<Map<String, Long>> fetchPostIds()
    {
        if (!BannerAdUnitCache.tutorialPosts.isExpired())
        {
            final JSONObject json = BannerAdUnitCache.tutorialPosts.getJson();
            // A missing JSON counts as an empty map, which sends the call to the network just as
            // an expired cache does.
            final Map<String, Long> postIds = (json != null) ? ButtonPostResponse.parseButtonPostIds(json) : Collections.emptyMap();
            if (!postIds.isEmpty())
            {
                return Single.just(postIds);
            }
        }

        // The network path runs when the stored response is expired or yields no ids; the response
        // is reduced to its button-to-post map.
        return new NetworkRequestFactory.ButtonPostRequest(BannerAdUnitCache.tutorialPosts).fetch().map(new Function<ButtonPostResponse, Map<String, Long>>()
        {
            @Override
            public Map<String, Long> apply(final ButtonPostResponse r) throws Exception
            {
                return extractPostIds(r);
            }

            @Nonnull
            public Map<String, Long> extractPostIds(final ButtonPostResponse r) throws Exception
            {
                return r.getButtonPostIds();
            }
        });
    }
}
