/*
 * Builds and sends the "YMK_Daily_Horoscope" event for the Beauty Circle cards. A Builder collects
 * an optional operation plus the shown, fully shown and clicked card keys. Its send wraps them in
 * a new event that lays them over the base parameters. Each send makes a fresh event from the
 * builder's current map, so one builder can be sent more than once.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Daily_Horoscope": the Beauty Circle cards (horoscope, target, feature room, trending) on the
 * launcher and the result page: shown, fully in view, or clicked.
 */
public class YMKDailyHoroscopeEvent extends FlurryEvent {

    public enum Operation {
        NONE(""),
        CLICK_POST("click_post"),
        SEE_MORE_HOROSCOPE("see_more_horoscope"),
        SLIP("slip"),
        FIND_INSPIRATION("find_inspiration");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Card {
        DAILY_HOROSCOPE("daily_horoscope"),
        TARGET_ACTION("target_action"),
        FEATURE_ROOM_ACTION("featureroom_action"),
        TRENDING("trending");

        private final String name;

        Card(String name) {
            this.name = name;
        }
    }

    private YMKDailyHoroscopeEvent(Map<String, String> params) {
        super("YMK_Daily_Horoscope", "2");
        // The builder's entries are copied in after the base parameters, so a builder key with the
        // same name as a base key wins.
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * NONE sends no operation.
         */
        public Builder(Operation operation) {
            if (operation != Operation.NONE) {
                params.put("operation", operation.name);
            }
        }

        /**
         * Each card setter owns one key, so calling it again replaces the earlier card instead of
         * adding a second one.
         */
        public Builder showCard(Card card) {
            params.put("show_card", card.name);
            return this;
        }

        public Builder viewCard(Card card) {
            params.put("full_show_card", card.name);
            return this;
        }

        public Builder clickCard(Card card) {
            params.put("click_card", card.name);
            return this;
        }

        public void send() {
            new YMKDailyHoroscopeEvent(params).send();
        }
    }
}
