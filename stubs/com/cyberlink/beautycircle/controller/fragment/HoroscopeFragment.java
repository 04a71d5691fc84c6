/* Stand-in for the maker's social-network library: the horoscope page's state. */
package com.cyberlink.beautycircle.controller.fragment;

import android.content.Context;

import com.pf.common.AppContext;

public final class HoroscopeFragment {
    private HoroscopeFragment() {
    }

    /** Pushed horoscope activities come from the community service; there are none. */
    public static boolean hasActivityPush() {
        return false;
    }

    /** When the horoscope was last shown (0 if never). */
    public static long getLastShownTime() {
        return AppContext.get().getSharedPreferences("BeautyCircle", Context.MODE_PRIVATE).getLong("HOROSCOPE_LAST_SHOWN", 0L);
    }
}
