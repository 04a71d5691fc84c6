/* Stand-in for the maker's common library: storage sizes in bytes or megabytes. */
package com.pf.common.utility;

public enum CapacityUnit {
    BYTES(1L),
    MBS(1024L * 1024L);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Converts an amount given in {@code unit} to this unit, rounding down.
     */
    public long convert(long amount, CapacityUnit unit) {
        return amount * unit.bytes / bytes;
    }

    public long toBytes(long amount) {
        return amount * bytes;
    }
}
