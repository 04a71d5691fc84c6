/*
 * Builds a YMK_Upgrade_Notice event recording which page showed the upgrade notice, what the user
 * did with it, and the run count passed in as a string. The key names page and operation come from
 * static methods on the two enums, whose lowercase constants map to identical string values.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

// used for YMK upgrade event report
@SuppressWarnings("unused")
public class YMKUpgradeNoticeEvent extends FlurryEvent {

    public enum Page {
        home("home"),
        others("others"),
        ;

        private final String value;

        Page(final String value) {
            this.value = value;
        }

        final static String getPageKey() {
            return "page";
        }
    }

    public enum Operation {
        show("show"),
        upgrade("upgrade"),
        cancel("cancel"),
        ;

        final private String value;

        Operation(final String value) {
            this.value = value;
        }

        /*package*/ String getValue() {
            return value;
        }

        final static String getOperationKey() {
            return "operation";
        }

    }

    public YMKUpgradeNoticeEvent(final Page page, final Operation operation, final String timesAppRunSinceLastUpdateCheck) {
        super("YMK_Upgrade_Notice");

        final Map<String, String> params = new HashMap();
        params.put("ver", "1");
        params.put(Page.getPageKey(), page.value);
        params.put(Operation.getOperationKey(), operation.getValue());
        // The times string is stored exactly as given, so callers must format the run count
        // themselves.
        params.put("times", timesAppRunSinceLastUpdateCheck);
        setParams(params);
    }
}
