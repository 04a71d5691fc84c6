/* Stand-in for the maker's template library: a component of a look template. */
package com.pf.ymk.template;

public class ComponentTemplate {
}
