/* Stand-in for the maker's social-network library: the post shown on the launcher's community
 * tile. */
package com.cyberlink.beautycircle.model;

public final class BCTileImage {
    private static volatile Post post;

    private BCTileImage() {
    }

    public static void setPost(Post value) {
        post = value;
    }
}
