/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** A vector of ints handed out by the engine. */
public class IntVector {
    private final List<Integer> values = new ArrayList<>();

    public long size() {
        return values.size();
    }

    public int get(int index) {
        return values.get(index);
    }
}
