/*
 * Builds YMK_Tryout events on top of YMKApplyBaseEvent, combining the inherited source, the page
 * where the try-out happened, user-selection flags and quick-launch settings. The package
 * constructor adds source and page parameters. The public constructor then adds extra params,
 * is_user_selected, the barcode and quick-launch source details. Static flags set by setFlags are
 * read each time an event is built. sendTryout sets the feature on an existing event, passes it to
 * fillEventData, then clears the feature again.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

public class YMKTryoutEvent extends YMKApplyBaseEvent {

    private static boolean selectedFlag = false;
    private static boolean kissEnabled = false;

    /**
     * Each page writes its name under page and may add the source's detail; NONE writes nothing,
     * so no page key appears.
     */
    public enum Page {
        @SuppressWarnings("SpellCheckingInspection")
        LIVE_CAM("livecam") {
            @Override
            void applyTo(final Map<String, String> params) {
                super.applyTo(params);
                // On the live camera, only AI transfer and shade-finder sources add detail
                // parameters.
                if (source == Source.AI_TRANSFER || source == Source.SHADE_FINDER_CAM) {
                    source.putDetail(params);
                }
            }
        },
        FEATURE_ROOM("featureroom") {
            @Override
            void applyTo(final Map<String, String> params) {
                super.applyTo(params);
                // In the feature room, every source except barcode scan adds its detail.
                if (source != Source.BARCODE_SCAN) {
                    source.putDetail(params);
                }
            }
        },
        HAIR_CAM("haircam"),
        NONE("") {
            @Override
            void applyTo(final Map<String, String> params) {
                // do nothing
            }
        };

        private final String name;

        Page(final String name) {
            this.name = name;
        }

        void applyTo(final Map<String, String> params) {
            params.put("page", name);
        }
    }


    public YMKTryoutEvent(final YMKFeatures.EventFeature eventFeature, final Page page) {
        this("YMK_Tryout", eventFeature, page);
        putExtraParams();
        params.put("is_user_selected", pickUserSelected());
        if (!TextUtils.isEmpty(ExclusiveModeUnit.getBarcode())) {
            params.put("barcode_id", ExclusiveModeUnit.getBarcode());
        }

        // With quick launch on, any source other than AI transfer, barcode scan or shade finder is
        // replaced by CM_GENERIC before its detail is added. This reassigns the inherited source
        // field itself rather than a local copy.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            if (source != Source.AI_TRANSFER && source != Source.BARCODE_SCAN
                    && source != Source.SHADE_FINDER_CAM) {
                source = Source.CM_GENERIC;
            }
            source.putDetail(params);
        }
    }

    /**
     * With quick launch and kiss both on, the result is "kiss"; otherwise the selected flag
     * becomes yes or no.
     */
    private static String pickUserSelected() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            return kissEnabled ? "kiss" : yesNo(selectedFlag);
        } else {
            return yesNo(selectedFlag);
        }
    }

    /**
     * Creates the event under the given event name.
     */
    /* package */ YMKTryoutEvent(final String eventName, final YMKFeatures.EventFeature eventFeature, final Page page) {
        super(eventName, eventFeature);
        // Barcode-scan sources contribute no source parameter here.
        if (source != Source.BARCODE_SCAN) {
            source.putSource(params);
        }
        page.applyTo(params);
    }

    @Override
    void putVersion() {
        putCommonParams();
        params.put("ver", "19");
    }

    public static void setFlags(final boolean selected, final boolean kiss) {
        YMKTryoutEvent.selectedFlag = selected;
        YMKTryoutEvent.kissEnabled = kiss;
    }

    public static void sendTryout(final YMKFeatures.EventFeature eventFeature, final DataEditCenter.EditCenterListener lis, final YMKTryoutEvent event) {
        event.setFeature(eventFeature);
        YMKApplyBaseEvent.fillEventData(eventFeature, lis, event);
        event.setFeature((YMKFeatures.EventFeature) null);
    }

}
