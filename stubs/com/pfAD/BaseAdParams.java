/* Stand-in for the maker's ad library: base of the app's ad parameters. */
package com.pfAD;

public class BaseAdParams {
}
