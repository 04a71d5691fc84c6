/*
 * Sends the referral string as the single ReferralString parameter; a null string leaves only the
 * session fields.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class ReferralInfoEvent extends FlurryEvent {
    public ReferralInfoEvent(String referralString) {
        super("ReferralInfo");
        Map<String, String> params = new HashMap<>();

        params.put("ReferralString", referralString);

        this.setParams(params);
    }
}
