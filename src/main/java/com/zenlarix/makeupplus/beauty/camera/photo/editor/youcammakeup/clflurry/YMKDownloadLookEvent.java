package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Download_Look": a look was downloaded, with the page the download started from and the
 * look's version or name.
 */
public class YMKDownloadLookEvent extends FlurryEvent {

    public enum Source {
        CAM("cam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public YMKDownloadLookEvent(Source source, String lookGuid, String label) {
        super("YMK_Download_Look", "2");
        final Map<String, String> params = createBaseParams();
        params.put("source", source.name);
        params.put("look_guid", lookGuid);
        params.put("label", label);
        setParams(params);
    }
}
