/* Stand-in for the maker's template library: the display name of a template item. */
package com.pf.ymk.template;

public class TemplateName {
    private String name = "";

    public TemplateName() {
    }

    public TemplateName(TemplateName other) {
        if (other != null) {
            this.name = other.name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return name;
    }
}
