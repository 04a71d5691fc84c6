/* Stand-in for the maker's common library: com.pf.common.android.AndroidHelper. Callers only
 * release it; this stand-in holds no resources, so release() has nothing to free. */
package com.pf.common.android;

public class AndroidHelper {
    public void release() {
    }
}
