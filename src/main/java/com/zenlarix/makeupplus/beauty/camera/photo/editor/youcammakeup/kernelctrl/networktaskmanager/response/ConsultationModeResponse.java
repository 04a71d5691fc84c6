/*
 * Parses a response body and, only when its status is OK, fills a list of brand configurations
 * from the JSON through ConsultationModeUnit.BrandConfig.parseBrandSettings. Any other status
 * leaves the list empty rather than null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class ConsultationModeResponse extends JsonBaseResponse {
    private final List<ConsultationModeUnit.BrandConfig> consultationModes = new LinkedList<>();

    public ConsultationModeResponse(final String responseBody) throws IOException, JSONException {
        super(responseBody);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        consultationModes.addAll(ConsultationModeUnit.BrandConfig.parseBrandSettings(json));
    }

    public List<ConsultationModeUnit.BrandConfig> getConsultationModes() {
        // Returns the live list, not a copy, so changes made by callers show up here.
        return consultationModes;
    }
}
