/*
 * Reports which skincare tutorial variant an A/B test assigned, as an event with version "1" and
 * one key/value parameter. The builder turns the controller's enum into that pair, using a shared
 * empty pair as a marker for the undefined case. send builds and sends the event only when a real
 * pair was chosen.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.util.Pair;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;

import java.util.HashMap;
import java.util.Map;

public class AbTestIdEvent extends FlurryEvent {
    private static final Pair<String, String> emptyPair = new Pair<>("", "");

    private AbTestIdEvent(Pair<String, String> info) {
        super("YMK_test_id");
        Map<String, String> params = new HashMap<>();
        params.put(VERSION_TAG, "1");
        params.put(info.first, info.second);
        this.setParams(params);
    }

    public static final class AbTestIdEventBuilder {
        private final Pair<String, String> pair;

        public AbTestIdEventBuilder(ABTestController.ABTestSkinCareIntro skinCareIntro) {
            if (skinCareIntro == ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                this.pair = AbTestIdEvent.emptyPair;
            } else {
                this.pair = new Pair<>("skincare_tutorial", skinCareIntro.getValue());
            }
        }

        public void send() {
            // This compares by reference with the shared marker, so an UNDEFINED value sends
            // nothing.
            if (this.pair != AbTestIdEvent.emptyPair) {
                new AbTestIdEvent(this.pair).send();
            }
        }
    }
}
