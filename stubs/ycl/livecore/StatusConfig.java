/* Stand-in for the maker's live-stream library: settings of a player's status view. The player
 * stand-in reads none, so they carry nothing. StatusOptions and StatusViewConfig are the same
 * thing under other names. */
package ycl.livecore;

public class StatusConfig {

    StatusConfig() {
    }

    public static StatusConfig getDefault() {
        return new StatusConfig();
    }
}
