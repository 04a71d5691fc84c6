/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** A vector of strings the engine fills. */
public class StringVector {
    private final List<String> values = new ArrayList<>();

    public void add(String value) {
        values.add(value);
    }

    public String get(int index) {
        return values.get(index);
    }
}
