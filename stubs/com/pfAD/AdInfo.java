/* Stand-in for the maker's ad library: state of one ad. No ad ever loads here. */
package com.pfAD;

public class AdInfo {

    /** Always false: no ad ever loads. */
    public boolean isReady() {
        return false;
    }

    /** Always false: no ad ever loads. */
    public boolean isShowable() {
        return false;
    }
}
