package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Saving_Page": what the user does on the editing page before saving. The page shown is
 * recorded by logPage and reported by the next flush; the source is the page the editor was opened
 * from.
 */
public class YMKSavingPageEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        MOUTH("mouth"),
        FACE("face"),
        EYE("eye"),
        HAIR("hair"),
        ACCESSORIES("accessories"),
        HELP("help"),
        FINE_TUNE("fine_tune"),
        FAVORITE_ICON_CLICK("favorite_icon_click"),
        ADD_TO_FAVORITE("add_to_favorite"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum PageType {
        MAKEUP("makeup");

        private final String name;

        PageType(String name) {
            this.name = name;
        }
    }

    public enum Source {
        NATURAL("natural"), LIVE_CAM("livecam"), HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.NATURAL;

    private static PageType pendingPage;

    public YMKSavingPageEvent(Operation operation) {
        this(operation, null);
    }

    private YMKSavingPageEvent(Operation operation, PageType page) {
        super("YMK_Saving_Page", "5");
        final Map<String, String> params = createParams(operation.name);
        params.put("source", source.name);
        params.put("page", page != null ? page.name : null);
        setParams(params);
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }

    /**
     * Records the page shown; its SHOW is sent by the next flush.
     */
    public static synchronized void logPage(PageType page) {
        pendingPage = page;
    }

    /**
     * Sends the SHOW of the page recorded last, once.
     */
    public static void flush() {
        final PageType page;
        synchronized (YMKSavingPageEvent.class) {
            page = pendingPage;
            pendingPage = null;
        }
        if (page != null) {
            new YMKSavingPageEvent(Operation.SHOW, page).send();
        }
    }
}
