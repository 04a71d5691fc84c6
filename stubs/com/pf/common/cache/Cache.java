/* Stand-in for the maker's common library: com.pf.common.cache.Cache, one cached string in a
 * PreferenceStore under a key, stamped with its write time; outdated when older than expireAfter
 * or when its validator says so. clear() empties the whole store. */
package com.pf.common.cache;

import com.pf.common.utility.PreferenceStore;

import java.util.concurrent.TimeUnit;

public final class Cache {
    private final PreferenceStore store;
    private final String key;
    private final long expireMillis;
    private final Validator validator;

    private Cache(Builder builder) {
        store = builder.store;
        key = builder.key;
        expireMillis = builder.expireMillis;
        validator = builder.factory != null ? builder.factory.create(store, key) : null;
    }

    /** The stored value, or null when nothing is stored or it is outdated. */
    public String get() {
        if (!store.contains(key)) {
            return null;
        }
        if (expireMillis > 0 && System.currentTimeMillis() - store.getLong(key + "_time", 0L) > expireMillis) {
            return null;
        }
        if (validator != null && validator.isOutdated()) {
            return null;
        }
        return store.getString(key, null);
    }

    public void put(String value) {
        store.putString(key, value);
        store.putLong(key + "_time", System.currentTimeMillis());
        if (validator != null) {
            validator.onRefreshed();
        }
    }

    /** Empties the whole preference store (written in the background). */
    public void clear() {
        store.clear();
    }

    /** Empties the whole preference store at once. */
    public boolean clearNow() {
        return store.clearNow();
    }

    public abstract static class Validator {
        private final PreferenceStore store;
        private final String key;

        protected Validator(PreferenceStore store, String key) {
            this.store = store;
            this.key = key;
        }

        protected abstract boolean isOutdated();

        protected abstract void onRefreshed();
    }

    public interface ValidatorFactory {
        Validator create(PreferenceStore preferences, String key);
    }

    public static final class Builder {
        private final PreferenceStore store;
        private final String key;
        private long expireMillis;
        private ValidatorFactory factory;

        public Builder(PreferenceStore store, String key) {
            this.store = store;
            this.key = key;
        }

        public Builder expireAfter(long duration, TimeUnit unit) {
            expireMillis = unit.toMillis(duration);
            return this;
        }

        public Builder validator(ValidatorFactory factory) {
            this.factory = factory;
            return this;
        }

        public Cache build() {
            return new Cache(this);
        }
    }
}
