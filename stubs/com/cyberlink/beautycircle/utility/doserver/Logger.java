/* Stand-in for the maker's social-network library: log sinks. A created logger writes to
 * android.util.Log at or above the given level (android.util.Log priorities); EMPTY drops all. */
package com.cyberlink.beautycircle.utility.doserver;

import android.content.Context;
import android.util.Log;

public final class Logger implements LogWriter {
    /** Writes nothing. */
    public static final LogWriter EMPTY = new Logger(Integer.MAX_VALUE);

    private final int minLevel;

    private Logger(int minLevel) {
        this.minLevel = minLevel;
    }

    public static LogWriter create(Context context, int minLevel) {
        return new Logger(minLevel);
    }

    private void write(int level, String tag, String message) {
        if (level >= minLevel) {
            Log.println(level, tag, String.valueOf(message));
        }
    }

    @Override
    public void log(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    @Override
    public void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    @Override
    public void d(String tag, String message) {
        debug(tag, message);
    }

    @Override
    public void b(String tag, String message) {
        log(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        error(tag, message);
    }
}
