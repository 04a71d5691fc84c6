package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.util.List;

/**
 * The HTML pack address and the collage list that comes with it, read with Gson.
 */
public class HtmlPackSettingResponse extends GsonResponse {
    private String htmlPackUrl;
    private List<String> collages;

    public String getHtmlPackUrl() {
        return htmlPackUrl;
    }

    public List<String> getCollages() {
        return collages;
    }
}
