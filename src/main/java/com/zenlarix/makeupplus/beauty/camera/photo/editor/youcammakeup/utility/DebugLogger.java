/*
 * Sends debug messages both to the common Log and to a LogWriter created once at class load, and
 * only while enabled is true.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public class DebugLogger {

    /**
     * Built during class initialisation, so AppContext.get() must already return the app context
     * when DebugLogger is first touched.
     */
    static private LogWriter logger = createLogger();
    static private boolean enabled = false;

    private static LogWriter createLogger() {
        return Logger.create(AppContext.get(), 3);
    }

    static public void log(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.debug(tag, msg);
        logger.log(tag, msg);
    }
}
