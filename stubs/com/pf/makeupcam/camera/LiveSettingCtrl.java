/* Stand-in for the maker's live makeup camera library: the live camera's current look setting, read from the effect registry; plain in-memory state. */
package com.pf.makeupcam.camera;

import android.text.TextUtils;

import com.pf.ymk.model.YMKPrimitiveData;

/** The live camera's look setting: the look in use and the sub type (look category) it came from. */
public class LiveSettingCtrl {
    private static final LiveSettingCtrl INSTANCE = new LiveSettingCtrl();

    private String subType = "";

    public static LiveSettingCtrl getInstance() {
        return INSTANCE;
    }

    /** The look category of the look in use; "" when none was set. */
    public synchronized String getSubType() {
        return subType;
    }

    /** The look the effect registry holds, or {@link YMKPrimitiveData.Look#EMPTY}. */
    public YMKPrimitiveData.Look getUsingLook() {
        String guid = BeautyEffectRegistry.getInstance().getLookGuid();
        return TextUtils.isEmpty(guid) ? YMKPrimitiveData.Look.EMPTY : new YMKPrimitiveData.Look(guid, 0f, 0f);
    }
}
