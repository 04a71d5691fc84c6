/*
 * Builds share-looks events that all carry one static title-edited flag. setTitleEdited must be
 * called before an event is constructed for that event to reflect it. The flag is shared by every
 * instance and keeps its value until it is set again.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Share_Looks": the look sharing page. Whether the post title was edited is kept for the
 * page's later events.
 */
public class YMKShareLooksEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        POST_TITLE("post_title"),
        CATEGORY("category"),
        ADD_TAGS("add_tags"),
        SHARE("share");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Defaults to false and is read only at construction, so changing it later leaves events that
     * are already built as they were.
     */
    private static boolean titleEdited;

    private final Map<String, String> eventParams;

    public YMKShareLooksEvent(String operation) {
        super("YMK_Share_Looks", "2");
        eventParams = createParams(operation);
        eventParams.put("title_edited", yesNo(titleEdited));
        setParams(eventParams);
    }

    public YMKShareLooksEvent(String operation, String category, int tagCount) {
        this(operation);
        eventParams.put("category", category);
        eventParams.put("tag_count", String.valueOf(tagCount));
        // setParams is called again because category and tag_count were added after the delegated
        // constructor set the params.
        setParams(eventParams);
    }

    public static void setTitleEdited(boolean edited) {
        titleEdited = edited;
    }
}
