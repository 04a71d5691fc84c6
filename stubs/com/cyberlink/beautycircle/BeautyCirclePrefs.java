/* Stand-in for the maker's social-network library: writer for the library's shared preferences
 * (the same file that BeautyCirclePreferences reads). */
package com.cyberlink.beautycircle;

public final class BeautyCirclePrefs {
    private static final BeautyCirclePrefs INSTANCE = new BeautyCirclePrefs();

    private BeautyCirclePrefs() {
    }

    /** The shared writer. */
    public static BeautyCirclePrefs a() {
        return INSTANCE;
    }

    /** Stores a string value under the key. */
    public void a(String key, String value) {
        BeautyCirclePreferences.get().edit().putString(key, value).apply();
    }
}
