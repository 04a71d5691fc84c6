package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

/**
 * The template a panel is built from: the GUID of the palette template and the SKU type it is
 * for.
 */
public class PanelTemplate {
    private final String guid;
    private final String type;

    public PanelTemplate(final String guid, final String type) {
        this.guid = guid;
        this.type = type;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }
}
