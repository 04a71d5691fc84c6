/* Stand-in for the maker's social-network library: the library's shared preferences. */
package com.cyberlink.beautycircle;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class BeautyCirclePreferences {
    static final String NAME = "BeautyCircle";

    private BeautyCirclePreferences() {
    }

    public static SharedPreferences get() {
        return AppContext.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
