/* Stand-in for the maker's social-network library: a look category (plain data). */
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class LookType extends Model {
    public Long id;
    public String name;
}
