/* Stand-in for the maker's shade finder library: the result of a neighbour-shade search (plain data). */
package com.pf.ymk.shadefinder;

public class ShadeNeighborResult {
}
