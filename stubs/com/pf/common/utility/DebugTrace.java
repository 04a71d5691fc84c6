/* Stand-in for the maker's common library: writes a debug message, optionally with thread name and stack, to the log. */
package com.pf.common.utility;

public final class DebugTrace {

    private final String text;

    private DebugTrace(String text) {
        this.text = text;
    }

    public static final class Builder {

        private String message = "";
        private boolean stackTrace;
        private boolean threadName;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder withStackTrace() {
            stackTrace = true;
            return this;
        }

        public Builder withThreadName() {
            threadName = true;
            return this;
        }

        public DebugTrace build() {
            StringBuilder sb = new StringBuilder();
            if (threadName) {
                sb.append('[').append(Thread.currentThread().getName()).append("] ");
            }
            sb.append(message);
            if (stackTrace) {
                sb.append('\n').append(Log.getStackTrace(new Throwable("stack trace")));
            }
            return new DebugTrace(sb.toString());
        }

        public void log() {
            build().print();
        }
    }

    public void print() {
        Log.d("DebugTrace", text);
    }
}
