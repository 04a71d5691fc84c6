/* Stand-in for the maker's common library: com.pf.common.debug.NotAnError, a throwable that is
 * only created to record the caller's stack in a log. */
package com.pf.common.debug;

public class NotAnError extends Throwable {
    public NotAnError() {
        super("Not an error, just a stack trace");
    }

    public NotAnError(String message) {
        super(message);
    }
}
