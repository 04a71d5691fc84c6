/*
 * Sends YMK_Skincare_Livecam events built from per-operation parameters plus static state: the
 * current source, whether a score has been shown, and an enabled switch. setSource, markScoreShown
 * and getInitialId update that state, and each Builder reads it in its constructor, so changes
 * must happen before the Builder is created. send() drops the event while the switch is off.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class YMKSkincareLivecam extends FlurryEvent {
    public static enum Source {
        LAUNCHER("launcher"),
        LIVECAM("livecam");

        final private String name;

        Source(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Sticky flag: markScoreShown only ever sets it, and only getInitialId clears it.
     */
    private static boolean scoreShown = false;
    private static Source source = Source.LAUNCHER;
    private static boolean enabled = false;

    public static class Builder {
        final private Map<String, String> params = new HashMap();

        public Builder(String op) {
            // Only the back, skin_diary and enter_background operations report score_show; other
            // operations omit it.
            switch (op) {
                case "back":
                case "skin_diary":
                case "enter_background":
                    params.put("score_show", FlurryEvent.yesNo(scoreShown));
                    break;
            }
            params.put("operation", op);
            params.put("ver", "5");
            params.put("source", source.getName());
            ABTestController.ABTestSkinCareIntro skinCare = PreferenceHelper.getSkinCareIntro();
            // The A/B group is added only when a skin-care intro group is defined.
            if (skinCare != ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                params.put("group", skinCare.getValue());
            }
        }

        public Builder setStaytime(long staytime) {
            params.put("staytime", String.valueOf(staytime));
            return this;
        }

        public void send() {
            if (enabled) {
                new YMKSkincareLivecam(params).send();
            }
        }
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static Builder setSessionSourceId(String op) {
        return new Builder(op);
    }

    /**
     * Clears scoreShown, so later back, skin_diary or enter_background events report score_show as
     * no until markScoreShown(true) is called.
     */
    public static void getInitialId() {
        scoreShown = false;
    }

    public static void markScoreShown(boolean show) {
        if (show) {
            scoreShown = true;
        }
    }

    private YMKSkincareLivecam(final Map<String, String> params) {
        super("YMK_Skincare_Livecam");
        this.setParams(params);
    }

    public static void setSource(YMKSkincareLivecam.Source newSource) {
        source = newSource;
    }
}
