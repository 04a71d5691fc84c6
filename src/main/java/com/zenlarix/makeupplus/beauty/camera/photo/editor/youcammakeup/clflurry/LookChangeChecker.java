/*
 * Decides whether the makeup held in a DataEditCenter differs from the look named by EventHelper.
 * The modes compared depend on the look source: the edit screen uses the edit center's modes, and
 * any other source uses the camera modes minus the excluded ones and the second face art layer.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

public class LookChangeChecker {

    private static final Iterable<BeautyMode> s_editModes =
            DataEditCenter.BEAUTY_MODES;

    private static final Iterable<BeautyMode> s_makeupCamModes =
            FluentIterable.from(ApplyEffectCtrl.BEAUTY_MODES)
                    .filter(Predicates.not(Predicates.in(ApplyEffectCtrl.EXCLUDED_MODES)))
                    .filter(Predicates.not(Predicates.in(Collections.singletonList(BeautyMode.FACE_ART_LAYER_2))));

    /**
     * Checks whether the applied effects differ from the selected look,
     * or, when no look is selected, whether any effect is applied.
     */
    public static boolean hasUnappliedLook(DataEditCenter dec, boolean hasEffect) {
        // With no real look to compare against, any active mode present in dec counts as
        // unapplied.
        if (TextUtils.isEmpty(EventHelper.getLookName()) ||
                "original".equals(EventHelper.getLookName()) ||
                isMakeupCamSource(hasEffect)) {
            return hasAnyMode(dec);
        }

        DataEditCenter look = DataEditCenter.fromLookGuid(EventHelper.getLookName(), null);
        // Only modes the look contains are checked, so a mode applied in dec but absent from the
        // look never makes this return true.
        for (BeautyMode mode : activeModes()) {
            if (!look.hasMode(mode)) {
                continue;
            }
            if (!dec.hasMode(mode)) {
                return true;
            }
            DataEditCenter.EditCenterListener eclApplied = dec.getEditItem(mode);
            DataEditCenter.EditCenterListener eclLook = look.getEditItem(mode);
            // A look mode with no edit item counts as matching.
            if (eclLook != null && !eclLook.isSameAs(eclApplied)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when an effect is present, the source is the makeup cam and the effect name is
     * neither empty nor "original".
     */
    private static boolean isMakeupCamSource(boolean hasEffect) {
        return hasEffect &&
                EventHelper.getLookSource() == EventHelper.LookSource.MAKEUP_CAM &&
                !TextUtils.isEmpty(EventHelper.getEffectName()) &&
                !"original".equals(EventHelper.getEffectName());
    }

    private static boolean hasAnyMode(DataEditCenter dec) {
        for (BeautyMode mode : activeModes()) {
            if (dec.hasMode(mode)) {
                return true;
            }
        }
        return false;
    }

    private static Iterable<BeautyMode> activeModes() {
        // Any source other than EDIT, null included, selects the camera mode set.
        return EventHelper.getLookSource() == EventHelper.LookSource.EDIT ?
                s_editModes : s_makeupCamModes;
    }

}
