/*
 * Mirrors the app log into a text file in the external storage root when a string resource
 * switches it on. init builds at most one process-wide logger, and only when the resource parses
 * as true; that logger then registers a file output with Log.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.content.Context;
import android.os.Environment;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger {
    private final File logFile;
    private boolean started;

    private static FileLogger instance;

    public FileLogger(){
        logFile = createLogFile(new Date());
    }


    /**
     * A missing resource or any value other than "true" (case ignored) leaves logging off; once a
     * logger exists, repeat calls do nothing.
     */
    public static void init(Context context) {

        if (instance == null && isLogToFileEnabled(context)){
            instance = new FileLogger();
            instance.startLogging();
        }

    }

    private static boolean isLogToFileEnabled(Context context) {
        try {

            return Boolean.parseBoolean(context.getString(R.string.EN_ENABLE_LOG_TO_FILE));

        } catch (Throwable th){

        }

        return false;
    }


    private void startLogging() {
        try {
            // started becomes true only if adding the output did not throw; failures are swallowed
            // and logging stays off.
            Log.addOutput(Log.FileOutput.create(logFile));
            started = true;
        } catch (Throwable ignore) {
        }
    }

    private static File createLogFile(Date calendar) {
        // The millisecond timestamp gives each logger its own file name, with hyphens in place of
        // colons in the time part.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss.SSS", Locale.US);

        return new File(
                Environment.getExternalStorageDirectory(),
                "YMK_LOG_" + dateFormat.format(calendar) + ".txt"
        );
    }


}
