/*
 * Builds the capture event from the current look and effect names, an ai_transfer flag when
 * requested, a source detail when quick launch is on, extra params and ver 8. logFeatureEvent
 * attaches a feature to the event only for the duration of the fillEventData call.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;

public class CaptureEvent extends YMKApplyBaseEvent
{
    public CaptureEvent( boolean isAiTransfer )
    {
        super("YMK_Capture");

        this.params = new HashMap< String, String >();
        final String lookName = EventHelper.getLookName();
        final String effectName = EventHelper.getEffectName();
        this.params.put("look_guid", lookName);
        this.params.put("effect_guid", effectName);
        
        if(isAiTransfer)
        	this.params.put("ai_transfer", yesNo(true));
        
    	if(QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled())
    	{
            // Any source other than AI transfer, barcode scan or shade finder is reassigned to
            // CM_GENERIC before its detail is written.
            if(source != YMKApplyBaseEvent.Source.AI_TRANSFER && source != YMKApplyBaseEvent.Source.BARCODE_SCAN && source != YMKApplyBaseEvent.Source.SHADE_FINDER_CAM)
                source = YMKApplyBaseEvent.Source.CM_GENERIC;

    	    source.putDetail(this.params);
    	}

        putExtraParams();
        this.params.put("ver", "8");
    }

    public static void logFeatureEvent(YMKFeatures.EventFeature feature, DataEditCenter.EditCenterListener ecl, CaptureEvent se)
    {
        se.setFeature(feature);
        YMKApplyBaseEvent.fillEventData(feature, ecl, se);
        // Clearing the feature leaves the event without one once this returns.
        se.setFeature(null);
    }
}
