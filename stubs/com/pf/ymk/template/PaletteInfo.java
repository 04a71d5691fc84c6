/* Stand-in for the maker's template library: a palette info record of the makeup template database (plain data). */
package com.pf.ymk.template;

/** A palette's info: its colour number (the product's shade code). */
public class PaletteInfo {
    private final String colorNumber;

    public PaletteInfo(String colorNumber) {
        this.colorNumber = colorNumber;
    }

    public String getColorNumber() {
        return colorNumber;
    }
}
