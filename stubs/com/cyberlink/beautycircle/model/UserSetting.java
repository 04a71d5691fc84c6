/* Stand-in for the maker's social-network library: a member's privacy settings (plain data). */
package com.cyberlink.beautycircle.model;

public class UserSetting {
    public Boolean messageNotFollowed;
    public Boolean autoFollow;
}
