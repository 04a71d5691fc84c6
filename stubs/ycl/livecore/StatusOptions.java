/* Stand-in for the maker's live-stream library: default status view settings, a StatusConfig. */
package ycl.livecore;

public final class StatusOptions extends StatusConfig {

    private StatusOptions() {
    }

    public static StatusOptions defaults() {
        return new StatusOptions();
    }
}
