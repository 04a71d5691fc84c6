package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_FeatureRoom_Operation": what the user does in a feature room of the editor. Entering a
 * feature room is recorded by logOperation and reported by the next flush.
 */
public class YMKFeatureRoomOperationEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        CHANGE_TAB("change_tab"),
        INTENSITY("intensity"),
        DOWNLOAD("download"),
        UNFOLD("unfold"),
        FAVORITE("favorite"),
        FINETUNE("finetune"),
        STORE("store"),
        PERFECT("perfect"),
        HELP("help"),
        EDIT("edit");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private static String featureName = "";

    private static boolean showPending;

    private YMKFeatureRoomOperationEvent(Builder builder) {
        super("YMK_FeatureRoom_Operation", "3");
        final Map<String, String> params = createParams(builder.operation.name);
        params.put("FeatureName", featureName);
        params.put("feature_tab", builder.featureTab);
        setParams(params);
    }

    /**
     * Records the feature room entered; its SHOW is sent by the next flush.
     */
    public static synchronized void logOperation(String eventFeatureName) {
        featureName = eventFeatureName;
        showPending = true;
    }

    /**
     * Sends the SHOW of the feature room entered last, once.
     */
    public static void flush() {
        final YMKFeatureRoomOperationEvent event;
        synchronized (YMKFeatureRoomOperationEvent.class) {
            if (!showPending) {
                return;
            }
            showPending = false;
            event = new YMKFeatureRoomOperationEvent(new Builder(Operation.SHOW));
        }
        event.send();
    }

    public static final class Builder {
        private final Operation operation;
        private String featureTab;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        /**
         * The tab of the feature room the operation happened on.
         */
        public Builder feature(String tab) {
            featureTab = tab;
            return this;
        }

        public void send() {
            new YMKFeatureRoomOperationEvent(this).send();
        }
    }
}
