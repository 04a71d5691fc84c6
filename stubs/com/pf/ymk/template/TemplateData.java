/* Stand-in for the maker's template library: the template data of a SKU item (plain data). */
package com.pf.ymk.template;

/** The template data of a SKU item. An empty one stands for a SKU without a template. */
public class TemplateData extends ItemTemplate {
}
