/* Stand-in for the maker's template library: template records of the makeup template database (plain data). */
package com.pf.ymk.template;

public class ProductTemplate {
    public boolean isPurchased() {
        return false;
    }
}
