/* Stand-in for the maker's live-stream library: its settings. */
package ycl.livecore;

public final class LiveCoreConfig {

    private LiveCoreConfig() {
    }

    public static PlayerConfig getPlayerConfig() {
        return PlayerConfig.getDefault();
    }
}
