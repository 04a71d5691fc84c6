/* Stand-in for the maker's social-network library: handles links a web page asks to open. */
package com.cyberlink.beautycircle.utility.js;

import android.net.Uri;

public class JsUrlHandler {
    /** Whether the link was taken; the base takes none. */
    public boolean b(Uri uri) {
        return false;
    }
}
