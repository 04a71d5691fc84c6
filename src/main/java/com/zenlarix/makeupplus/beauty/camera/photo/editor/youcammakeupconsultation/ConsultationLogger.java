/*
 * Sends consultation log lines to a LogWriter that is chosen when the class loads. It is a real
 * writer if the debug-log preference is on, otherwise Logger.EMPTY. The error variants add the
 * throwable's stack trace after a newline. refreshLogger replaces the empty writer with a real
 * one, so logging can start later in the process; no method switches it back.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public final class ConsultationLogger {

    private static LogWriter logger = createLogger();

    private static LogWriter createLogger() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isDebugLogEnabled()) {
            return Logger.create(AppContext.getContext(), 2);
        }
        return Logger.EMPTY;
    }

    public static void logDebug(String tag, String logString) {
        logger.debug(tag, logString);
    }

    public static void logDebugWithError(String tag, String logString, Throwable e) {
        logger.debug(tag, logString + "\n" + Log.getStackTrace(e));
    }

    public static void logError(String tag, String logString, Throwable e) {
        logger.error(tag, logString + "\n" + Log.getStackTrace(e));
    }

    public static void refreshLogger() {
        // Only the empty writer is replaced, so calling this repeatedly keeps the first real
        // writer instead of creating new ones.
        if (logger == Logger.EMPTY) {
            logger = Logger.create(AppContext.getContext(), 2);
        }
    }
}
