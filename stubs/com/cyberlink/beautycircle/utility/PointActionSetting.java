/* Stand-in for the maker's social-network library: actions that earn community points. */
package com.cyberlink.beautycircle.utility;

public enum PointActionSetting {
    SharePhoto
}
