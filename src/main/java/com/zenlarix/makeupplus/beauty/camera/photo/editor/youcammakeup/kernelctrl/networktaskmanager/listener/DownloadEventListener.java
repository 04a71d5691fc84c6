package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.listener;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDownloadLookEvent;

/**
 * Listener handed to download tasks. One made by create carries the look it reports on: where
 * the download started, the look's guid and its version or name. DEFAULT carries no look.
 */
public class DownloadEventListener {

    public static final DownloadEventListener DEFAULT = new DownloadEventListener(null, "", "");

    private final YMKDownloadLookEvent.Source source;
    private final String guid;
    private final String label;

    private DownloadEventListener(YMKDownloadLookEvent.Source source, String guid, String label) {
        this.source = source;
        this.guid = guid;
        this.label = label;
    }

    public static DownloadEventListener create(YMKDownloadLookEvent.Source source, String guid, String name) {
        return new DownloadEventListener(source, guid, name);
    }

    public static DownloadEventListener create(YMKDownloadLookEvent.Source source, String guid, float version) {
        return new DownloadEventListener(source, guid, String.valueOf(version));
    }

    public YMKDownloadLookEvent.Source getSource() {
        return source;
    }

    public String getGuid() {
        return guid;
    }

    public String getLabel() {
        return label;
    }
}
