/* Stand-in for the maker's social-network library: post tags. */
package com.cyberlink.beautycircle.model;

import java.util.ArrayList;

public final class Tags {
    private Tags() {
    }

    /** Posts related to a tag. */
    public static class RelatedPosts {
        public String tag;
        public ArrayList<Post> posts;
    }
}
