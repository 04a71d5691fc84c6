/* Stand-in for the maker's template library: the template info of a pattern item (plain data). */
package com.pf.ymk.template;

/** The template info of a pattern item. An empty one stands for a pattern without a template. */
public class TemplateInfo extends ItemTemplate {
}
