/*
 * Builds an All_FB_Status analytics event whose fb parameter is 1 when the package
 * com.facebook.katana is installed on the device and 0 otherwise, with ver set to 1.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.pf.common.android.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public final class AllFbStatusEvent extends FlurryEvent {

    public AllFbStatusEvent() {
        super("All_FB_Status");

        final Map<String, String> params = new HashMap();
        params.put("fb", String.valueOf(PackageUtils.isInstalled(Globals.getContext(), "com.facebook.katana") ? 1 : 0));
        params.put("ver", "1");
        setParams(params);
    }
}
