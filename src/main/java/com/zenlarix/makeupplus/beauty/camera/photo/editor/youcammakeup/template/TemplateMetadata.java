package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;

import org.json.JSONException;

import java.io.IOException;

/**
 * Template information the template service gives for a list of template ids.
 */
public final class TemplateMetadata {
    private TemplateMetadata() {
    }

    /** The reply of a template information request. */
    public static class Result extends JsonBaseResponse {
        public Result(final String response) throws IOException, JSONException {
            super(response);
        }
    }
}
