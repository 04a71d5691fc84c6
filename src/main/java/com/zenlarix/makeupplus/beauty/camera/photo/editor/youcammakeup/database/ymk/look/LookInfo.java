package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look;

/**
 * A row of the LookInfo table: a look's GUID, type, supported mode, source, name, whether it is
 * hidden, and the id of the makeup item metadata it came from.
 */
public class LookInfo {
    private final String guid;
    private final String type;
    private final String supportMode;
    private final String source;
    private final String name;
    private final boolean hidden;
    private final long metadataId;

    public LookInfo(final String guid, final String type, final String supportMode, final String source, final String name,
                    final boolean hidden, final long metadataId) {
        this.guid = guid;
        this.type = type;
        this.supportMode = supportMode;
        this.source = source;
        this.name = name;
        this.hidden = hidden;
        this.metadataId = metadataId;
    }

    public String getGuid() {
        return guid;
    }

    public String getLookId() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getSupportMode() {
        return supportMode;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public long getMetadataId() {
        return metadataId;
    }
}
