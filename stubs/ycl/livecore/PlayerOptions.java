/* Stand-in for the maker's live-stream library: default video player settings, a PlayerConfig. */
package ycl.livecore;

public final class PlayerOptions extends PlayerConfig {

    private PlayerOptions() {
    }

    public static PlayerOptions defaults() {
        return new PlayerOptions();
    }
}
