/* Stand-in for the maker's social-network library: a log sink of the consultation service. */
package com.cyberlink.beautycircle.utility.doserver;

public interface LogWriter {
    void log(String tag, String message);

    void debug(String tag, String message);

    void error(String tag, String message);

    /** Debug line (short form). */
    void d(String tag, String message);

    /** Info line (short form). */
    void b(String tag, String message);

    /** Error line (short form). */
    void e(String tag, String message);
}
