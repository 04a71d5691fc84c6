/* Stand-in for the maker's shade finder library: the result of a neighbour-shade search (plain data). */
package com.pf.ymk.shadefinder;

/**
 * The neighbour shades of a color: for each direction the index of the neighbour in the searched
 * colors (negative when there is none) and its delta E.
 */
public class ShadeNeighborResult {
    public int cooler_item_index = -1;
    public float cooler_item_delta_e;
    public int lighter_item_index = -1;
    public float lighter_item_delta_e;
    public int darker_item_index = -1;
    public float darker_item_delta_e;
    public int warmer_item_index = -1;
    public float warmer_item_delta_e;
}
