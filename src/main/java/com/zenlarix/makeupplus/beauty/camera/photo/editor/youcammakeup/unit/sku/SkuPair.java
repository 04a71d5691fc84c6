/*
 * Immutable holder of two strings, set once in the constructor and read back through its getters;
 * either may be null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

public class SkuPair {
    private final String first;
    private final String second;

    public SkuPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }
}
