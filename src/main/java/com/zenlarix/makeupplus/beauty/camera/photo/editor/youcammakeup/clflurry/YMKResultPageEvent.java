package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Result_Page": the Beauty Circle cards on the result page, shown or clicked, and the posts in
 * them. The source is the page the photo came from.
 */
public class YMKResultPageEvent extends FlurryEvent {

    public enum Operation {
        BC_TARGET_ACTION("bc_target_action"),
        BC_FEATURE_ACTION_1("bc_feature_action_1"),
        BC_FEATURE_ACTION_2("bc_feature_action_2"),
        BC_TRENDING("bc_trending"),
        POST_CLICK("post_click"),
        POST_SHOW("post_show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        EDIT_PHOTO("edit_photo"), LIVE_CAM("livecam"), HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.EDIT_PHOTO;

    /**
     * The card was shown.
     */
    public YMKResultPageEvent(Operation card) {
        this(card, true);
    }

    /**
     * The card was shown (true) or clicked (false).
     */
    public YMKResultPageEvent(Operation card, boolean shown) {
        super("YMK_Result_Page", "4");
        final Map<String, String> params = createParams(card.name);
        params.put("action", shown ? "show" : "click");
        params.put("source", source.name);
        setParams(params);
    }

    /**
     * A post of the card was shown or clicked; a null post id is left out.
     */
    public YMKResultPageEvent(Operation card, Operation postOperation, Long postId) {
        super("YMK_Result_Page", "4");
        final Map<String, String> params = createParams(card.name);
        params.put("action", postOperation.name);
        params.put("post_id", postId != null ? String.valueOf(postId) : null);
        params.put("source", source.name);
        setParams(params);
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }
}
