/* Stand-in for the maker's common library: network task error codes and the tester's network history. */
package com.pf.common.utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetTask {

    private static final Map<String, NetworkRecord> RECORDS =
            Collections.synchronizedMap(new LinkedHashMap<String, NetworkRecord>());

    public enum ErrorCode {
        INVALID_PARAMETER(-2147483647);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private NetTask() {
    }

    /**
     * The recorded network tasks, oldest first. No task of this build records into it.
     */
    public static Map<String, NetworkRecord> getRecords() {
        synchronized (RECORDS) {
            return new LinkedHashMap<>(RECORDS);
        }
    }
}
