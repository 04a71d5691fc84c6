/* Stand-in for the maker's social-network library: JavaScript events. */
package com.cyberlink.beautycircle.utility.js;

public final class JsEvents {
    private JsEvents() {
    }

    /** An object a page gets as its JavaScript interface. */
    public interface Event {
    }
}
