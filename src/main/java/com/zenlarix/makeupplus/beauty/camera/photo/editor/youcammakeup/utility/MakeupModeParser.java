/*
 * Maps a deep-link mode string to a MakeupMode: "Look", in any letter case, gives LOOKS, and
 * anything else goes through BeautyMode's deep-link lookup.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

public class MakeupModeParser {
    public static MakeupMode parseMakeupMode(String makeupMode) {
        // A null argument throws NullPointerException here.
        if (makeupMode.equalsIgnoreCase("Look")) {
            return MakeupMode.LOOKS;
        }
        return BeautyMode.valueOfDeepLinkType(makeupMode).getMakeupMode();
    }
}
