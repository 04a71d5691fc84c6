/* Stand-in for the maker's makeup model library (plain data). */
package com.pf.ymk.model;

public class ModelSettings {
}
