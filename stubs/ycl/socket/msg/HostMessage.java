/* Stand-in for the maker's socket library: the makeup a live host has on, as sent to viewers. */
package ycl.socket.msg;

import java.util.List;

public final class HostMessage {

    private HostMessage() {
    }

    public static class Info {
        public String currentType;
        public List<Makeup> makeups;
    }

    public static class Makeup {
        public String type;
        public String patternGuid;
        public String skuItemGuid;
        public String skuGuid;
    }
}
