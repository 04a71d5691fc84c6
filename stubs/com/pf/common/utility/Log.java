/*
 * Stand-in for the maker's common library: a logger that writes to android.util.Log and, when
 * one is added, to a file.
 */
package com.pf.common.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Log {

    private static final String DEFAULT_TAG = "Log";
    private static final List<FileOutput> OUTPUTS = new CopyOnWriteArrayList<>();

    /**
     * Appends every log line to a file.
     */
    public static final class FileOutput {

        private final Writer writer;

        private FileOutput(Writer writer) {
            this.writer = writer;
        }

        public static FileOutput create(File file) throws IOException {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IOException("Cannot create folder " + parent);
            }
            return new FileOutput(new FileWriter(file, true));
        }

        void write(int priority, String tag, String message) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            synchronized (writer) {
                try {
                    writer.write(time + " " + level(priority) + "/" + tag + ": " + message + "\n");
                    writer.flush();
                } catch (IOException ignored) {
                    // A log file that cannot be written to is skipped.
                }
            }
        }

        private static char level(int priority) {
            switch (priority) {
                case android.util.Log.VERBOSE:
                    return 'V';
                case android.util.Log.DEBUG:
                    return 'D';
                case android.util.Log.INFO:
                    return 'I';
                case android.util.Log.WARN:
                    return 'W';
                case android.util.Log.ERROR:
                    return 'E';
                default:
                    return 'A';
            }
        }
    }

    private Log() {
    }

    public static void addOutput(FileOutput output) {
        if (output != null) {
            OUTPUTS.add(output);
        }
    }

    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static void emit(int priority, String tag, String message, Throwable throwable) {
        String t = tag == null ? DEFAULT_TAG : tag;
        StringBuilder text = new StringBuilder(message == null ? "" : message);
        if (throwable != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getStackTrace(throwable));
        }
        String line = text.toString();
        android.util.Log.println(priority, t, line);
        for (FileOutput output : OUTPUTS) {
            output.write(priority, t, line);
        }
    }

    public static void v(String tag, String message) {
        emit(android.util.Log.VERBOSE, tag, message, null);
    }
    public static void verbose(String tag, String message) {
        emit(android.util.Log.VERBOSE, tag, message, null);
    }
    public static void trace() {
        emit(android.util.Log.VERBOSE, DEFAULT_TAG, callerOf(), null);
    }
    public static void trace(String tag, String message) {
        emit(android.util.Log.VERBOSE, tag, message, null);
    }
    public static void trace(String tag, String message, Throwable throwable) {
        emit(android.util.Log.VERBOSE, tag, message, throwable);
    }
    public static void d(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void d(String tag, String message, Throwable throwable) {
        emit(android.util.Log.DEBUG, tag, message, throwable);
    }
    public static void d(String message) {
        emit(android.util.Log.DEBUG, DEFAULT_TAG, message, null);
    }
    public static void debug(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void debug(String tag, String message, Throwable throwable) {
        emit(android.util.Log.DEBUG, tag, message, throwable);
    }
    public static void debug(String message) {
        emit(android.util.Log.DEBUG, DEFAULT_TAG, message, null);
    }
    public static void b(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void b(String tag, String message, Throwable throwable) {
        emit(android.util.Log.DEBUG, tag, message, throwable);
    }
    public static void b(String message) {
        emit(android.util.Log.DEBUG, DEFAULT_TAG, message, null);
    }
    public static void c(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void a(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void a(String tag, Throwable throwable) {
        emit(android.util.Log.DEBUG, tag, null, throwable);
    }
    public static void log(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void log(String tag, String message, Throwable throwable) {
        emit(android.util.Log.DEBUG, tag, message, throwable);
    }
    public static void log(String message) {
        emit(android.util.Log.DEBUG, DEFAULT_TAG, message, null);
    }
    public static void print(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void print(Object... messages) {
        emit(android.util.Log.DEBUG, DEFAULT_TAG, join(messages), null);
    }
    public static void write(String tag, String message) {
        emit(android.util.Log.DEBUG, tag, message, null);
    }
    public static void debugWithStack(String tag, String message, Throwable throwable) {
        emit(android.util.Log.DEBUG, tag, message, throwable);
    }
    public static void debugTrace(String tag, String message, Throwable throwable) {
        emit(android.util.Log.DEBUG, tag, message, throwable);
    }
    public static void i(String tag, String message) {
        emit(android.util.Log.INFO, tag, message, null);
    }
    public static void info(String tag, String message) {
        emit(android.util.Log.INFO, tag, message, null);
    }
    public static void info(String tag, String message, Throwable throwable) {
        emit(android.util.Log.INFO, tag, message, throwable);
    }
    public static void g(String tag, String message, Throwable throwable) {
        emit(android.util.Log.INFO, tag, message, throwable);
    }
    public static void g(Object... messages) {
        emit(android.util.Log.INFO, DEFAULT_TAG, join(messages), null);
    }
    public static void w(String tag, String message) {
        emit(android.util.Log.WARN, tag, message, null);
    }
    public static void w(String tag, String message, Throwable throwable) {
        emit(android.util.Log.WARN, tag, message, throwable);
    }
    public static void w(String tag, Throwable throwable) {
        emit(android.util.Log.WARN, tag, null, throwable);
    }
    public static void warn(String tag, String message) {
        emit(android.util.Log.WARN, tag, message, null);
    }
    public static void warn(String tag, String message, Throwable throwable) {
        emit(android.util.Log.WARN, tag, message, throwable);
    }
    public static void warn(String tag, Throwable throwable) {
        emit(android.util.Log.WARN, tag, null, throwable);
    }
    public static void e(String tag, String message) {
        emit(android.util.Log.ERROR, tag, message, null);
    }
    public static void e(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void e(Throwable throwable) {
        emit(android.util.Log.ERROR, DEFAULT_TAG, null, throwable);
    }
    public static void error(String tag, String message) {
        emit(android.util.Log.ERROR, tag, message, null);
    }
    public static void error(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void error(String message) {
        emit(android.util.Log.ERROR, DEFAULT_TAG, message, null);
    }
    public static void error(String tag, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, null, throwable);
    }
    public static void severe(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void logError(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void logException(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void logThrowable(Throwable throwable) {
        emit(android.util.Log.ERROR, DEFAULT_TAG, null, throwable);
    }
    public static void logThrowable(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void report(String tag, String message) {
        emit(android.util.Log.ERROR, tag, message, null);
    }
    public static void report(String tag, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, null, throwable);
    }
    public static void report(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void reportError(String tag, String message) {
        emit(android.util.Log.ERROR, tag, message, null);
    }
    public static void reportError(String tag, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, null, throwable);
    }
    public static void reportError(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void reportThrowable(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void reportBug(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ERROR, tag, message, throwable);
    }
    public static void wtf(String tag, String message, Throwable throwable) {
        emit(android.util.Log.ASSERT, tag, message, throwable);
    }

    private static String join(Object... messages) {
        if (messages == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            sb.append(m instanceof Throwable ? getStackTrace((Throwable) m) : String.valueOf(m));
        }
        return sb.toString();
    }

    private static String callerOf() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return stack.length > 2 ? stack[2].toString() : "";
    }
}
