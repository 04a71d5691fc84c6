/* Stand-in for the maker's template library: the template of a panel item (plain data); the base of TemplateData and TemplateInfo. */
package com.pf.ymk.template;

/** The template of a panel item. An empty one stands for an item without a template. */
public class ItemTemplate {
}
