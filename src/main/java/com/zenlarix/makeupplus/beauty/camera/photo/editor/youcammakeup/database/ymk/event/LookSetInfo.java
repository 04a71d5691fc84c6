package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event;

/**
 * A row of the LookSet table: a look and the makeup item it was made from.
 */
public class LookSetInfo {
    private final String guid;
    private final String makeupGuid;

    public LookSetInfo(final String guid, final String makeupGuid) {
        this.guid = guid;
        this.makeupGuid = makeupGuid;
    }

    public String getGuid() {
        return guid;
    }

    public String getMakeupGuid() {
        return makeupGuid;
    }
}
