package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.request;

import java.io.File;
import java.net.URI;

/**
 * A file to download: where it comes from and under which category, id and version it is kept.
 * The download folder is the category; an id defaults to the task id.
 */
public interface BaseNetworkRequest {

    URI getUri();

    String getCategory();

    default String getFolder() {
        return getCategory();
    }

    default long getTaskId() {
        return 0;
    }

    default String getId() {
        return String.valueOf(getTaskId());
    }

    default long getVersion() {
        return 0;
    }

    /**
     * The remote file's name, e.g. "/x/y.png" gives "y.png".
     */
    default String getFileName() {
        return new File(getUri().getPath()).getName();
    }
}
