/* Stand-in for the maker's common library: com.pf.common.network.StoredValue, one string kept in a
 * PreferenceStore under a key. */
package com.pf.common.network;

import com.pf.common.utility.PreferenceStore;

public final class StoredValue {
    private final PreferenceStore store;
    private final String key;
    private final String defaultValue;

    private StoredValue(Builder builder) {
        store = builder.store;
        key = builder.key;
        defaultValue = builder.defaultValue;
    }

    public String get() {
        return store.getString(key, defaultValue);
    }

    public void set(String value) {
        store.putString(key, value);
    }

    public boolean isEmpty() {
        return !store.contains(key);
    }

    public static final class Builder {
        private final PreferenceStore store;
        private final String key;
        private String defaultValue;

        public Builder(PreferenceStore store, String key) {
            this.store = store;
            this.key = key;
        }

        /** Reads give "" while nothing is stored. */
        public Builder withDefaults() {
            defaultValue = "";
            return this;
        }

        public StoredValue build() {
            return new StoredValue(this);
        }
    }
}
