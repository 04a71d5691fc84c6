/* Stand-in for the maker's social-network library: JavaScript calls into a page. */
package com.cyberlink.beautycircle.utility.js;

public final class JsCall {
    private JsCall() {
    }

    /** A call's script. */
    public interface Result {
        String toJavaScript();
    }
}
