/* Stand-in for the maker's camera view library: no camera device is opened; plain stand-in that lets the code run. */
package com.pf.cameraview.utils;

public class PhotoCallback {
}
