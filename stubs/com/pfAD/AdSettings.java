/* Stand-in for the maker's ad library: settings the app fills in at start. */
package com.pfAD;

import android.content.Context;

public class AdSettings {

    /** True when the app runs under a package other than its main one. */
    public static boolean isNonMainPackage;

    public static Context appContext;
}
