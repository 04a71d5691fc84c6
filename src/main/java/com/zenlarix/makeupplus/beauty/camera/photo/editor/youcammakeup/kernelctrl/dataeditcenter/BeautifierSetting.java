package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.ba;

/**
 * What the beautifier puts on one photo: the makeup engine's setting for the face ({@link #a})
 * and the accessories drawn over the result ({@link #b}).
 */
public class BeautifierSetting {
    public final ba a;
    public final AccessorySetting b;

    public BeautifierSetting(ba makeup, AccessorySetting accessories) {
        a = makeup;
        b = accessories;
    }

    /**
     * A copy that can be changed without touching the given setting.
     */
    public BeautifierSetting(BeautifierSetting other) {
        a = new ba(other.a);
        b = new AccessorySetting(other.b);
    }
}
