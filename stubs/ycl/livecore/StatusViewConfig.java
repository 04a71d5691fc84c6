/* Stand-in for the maker's live-stream library: default status view settings, a StatusConfig. */
package ycl.livecore;

public final class StatusViewConfig extends StatusConfig {

    private StatusViewConfig() {
    }

    public static StatusViewConfig getDefault() {
        return new StatusViewConfig();
    }
}
