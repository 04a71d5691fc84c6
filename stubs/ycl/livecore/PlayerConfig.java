/* Stand-in for the maker's live-stream library: settings of a video player. The player stand-in
 * reads none, so they carry nothing. PlayerOptions is the same thing under another name. */
package ycl.livecore;

public class PlayerConfig {

    PlayerConfig() {
    }

    public static PlayerConfig getDefault() {
        return new PlayerConfig();
    }
}
