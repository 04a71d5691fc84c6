/* Stand-in for the maker's social-network library: a community post (plain data). */
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Post extends Model {
    public Long postId;
    public String title;
    public String content;
}
