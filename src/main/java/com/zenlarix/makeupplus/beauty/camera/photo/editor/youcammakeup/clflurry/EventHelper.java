/*
 * Holds process-wide static state for the effect name, look name, look type, look source and
 * camera type, which public setters update and mostly package-private getters read back.
 * resetToOriginal sets the four look fields together. setEffectName also forwards the value to
 * EffectUtility. createTryoutEvent picks between two event classes depending on whether a video
 * consultation is in progress.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.selfie.EffectUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupItem;
import com.pf.ymk.model.YMKFeatures;

public class EventHelper
{
    /**
     * Passes "default_original_looks" to setLookName, which stores it as "original". isEdit true
     * gives LookSource.EDIT and false gives MAKEUP_CAM.
     */
    public static void resetToOriginal(boolean isEdit)
    {
        setLookName("default_original_looks");
        setLookType("Original");
        setLookSource(isEdit ? LookSource.EDIT : LookSource.MAKEUP_CAM);
        setEffectName("original");
    }

    private static String effectName = "";

    public static void setEffectName(String name)
    {
        effectName = name;
        // Forwarded so EffectUtility holds the same name. Assigning effectName directly would
        // leave that copy behind.
        EffectUtility.setEffectName(effectName);
    }

    static String getEffectName()
    {
        return effectName;
    }

    private static String lookName = "";

    public static void setLookName(String name)
    {
        // Null, empty and the default-look marker all collapse to "original". For example,
        // setLookName(null) leaves getLookName() returning "original".
        if (TextUtils.isEmpty(name) || "default_original_looks".equals(name))
        {
            name = "original";
        }
        lookName = name;
    }

    public static String getLookName()
    {
        return lookName;
    }

    private static String lookType = "";

    public static void setLookType(String type)
    {
        lookType = type;
    }

    static String getLookType()
    {
        return lookType;
    }

    public enum LookSource {MAKEUP_CAM, EDIT}

    /**
     * Starts as EDIT until setLookSource or resetToOriginal changes it.
     */
    private static LookSource lookSource = LookSource.EDIT;

    public static void setLookSource(LookSource source)
    {
        lookSource = source;
    }

    static LookSource getLookSource()
    {
        return lookSource;
    }


    public static YMKTryoutEvent createTryoutEvent(YMKFeatures.EventFeature feature, YMKTryoutEvent.Page page, LiveMakeupItem live, YMK1To1TryoutEvent.Operation operation)
    {
        // During a consultation the 1-to-1 event is built from feature, live and operation, and
        // page is unused. Otherwise only feature and page are used.
        if(VideoConsultationUtility.isInVideoConsultation()){
            return new YMK1To1TryoutEvent(feature, live, operation);
        }else {
            return new YMKTryoutEvent(feature, page);
        }
    }

    public enum CamType
    {
        MAKEUP("makeup"), SKINCARE("skincare"), HAIRCAM("haircam"), AI_TRANSFER_UPLOAD("ai_transfer_upload"), AI_TRANSFER_TAKE_PHOTO("ai_transfer_take_photo"),PHOTO_MAKEUP("photo_makeup"), SHADE_FINDER_CAM("shadefinder_cam");

        CamType(String name)
        {
            this.name = name;
        }

        private final String name;
    }

    /**
     * Defaults to MAKEUP until setCamType is called.
     */
    private static CamType camType = CamType.MAKEUP;

    public static void setCamType(CamType type)
    {
        camType = type;
    }

    public static CamType getCamType()
    {
        return camType;
    }

    /**
     * Returns the lowercase string stored in the constant, not Enum.name(). For example,
     * SHADE_FINDER_CAM gives "shadefinder_cam".
     */
    static String getCamTypeName()
    {
        return camType.name;
    }

}
