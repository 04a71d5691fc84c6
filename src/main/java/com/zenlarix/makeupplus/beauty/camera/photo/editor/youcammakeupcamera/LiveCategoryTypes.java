package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import com.pf.ymk.model.BeautyMode;

/**
 * The live category type of a beauty mode, as LiveCategoryCtrl.LiveCategory names it. Modes that
 * have no live category panel give an empty string.
 */
public final class LiveCategoryTypes {

    private LiveCategoryTypes() {
    }

    /**
     * Example: LIP_STICK gives "LIP_COLOR" and EYE_LASHES gives "EYELASHES"; TEETH_WHITENER gives "".
     */
    public static String of(BeautyMode mode) {
        switch (mode) {
            case HAIR_DYE:
                return LiveCategoryCtrl.LiveCategory.HAIR_COLOR.toString();
            case EYE_SHADOW:
                return LiveCategoryCtrl.LiveCategory.EYE_SHADOW.toString();
            case LIP_STICK:
                return LiveCategoryCtrl.LiveCategory.LIP_COLOR.toString();
            case SKIN_TONER:
                return LiveCategoryCtrl.LiveCategory.FOUNDATION.toString();
            case EYE_BROW:
                return LiveCategoryCtrl.LiveCategory.EYE_BROW.toString();
            case EYE_LASHES:
                return LiveCategoryCtrl.LiveCategory.EYELASHES.toString();
            case FACE_CONTOUR:
                return LiveCategoryCtrl.LiveCategory.CONTOUR.toString();
            case BLUSH:
                return LiveCategoryCtrl.LiveCategory.BLUSH.toString();
            case EYE_LINES:
                return LiveCategoryCtrl.LiveCategory.EYE_LINER.toString();
            case EYE_CONTACT:
                return LiveCategoryCtrl.LiveCategory.EYE_CONTACT.toString();
            default:
                return "";
        }
    }
}
