/* Stand-in for the maker's live makeup camera utilities: plain stand-in that lets the code run; no camera device is driven. */
package com.pf.makeupcam.utility;

public class BitmapDecoder {
}
