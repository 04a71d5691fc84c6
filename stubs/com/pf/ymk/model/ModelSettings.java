/* Stand-in for the maker's makeup model library (plain data). */
package com.pf.ymk.model;

public class ModelSettings {

    /**
     * The color code the makeup models are set up with; empty until one is fetched.
     */
    private static volatile String colorCode = "";

    public static void setColorCode(String code) {
        colorCode = code != null ? code : "";
    }
}
