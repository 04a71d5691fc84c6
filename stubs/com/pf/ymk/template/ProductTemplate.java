/* Stand-in for the maker's template library: a product template record of the makeup template database (plain data). */
package com.pf.ymk.template;

/** A product template: its name (the template's localized names as JSON text) and whether the product was bought. */
public class ProductTemplate {
    private final String name;
    private final boolean purchased;

    public ProductTemplate(String name, boolean purchased) {
        this.name = name;
        this.purchased = purchased;
    }

    public String getName() {
        return name;
    }

    public boolean isPurchased() {
        return purchased;
    }
}
