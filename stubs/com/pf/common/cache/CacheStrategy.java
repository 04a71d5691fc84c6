/* Stand-in for the maker's common library: com.pf.common.cache.CacheStrategy, one cached string in
 * a PreferenceStore under a primary key, stamped with its write time. It counts as expired when
 * nothing is stored, when it is older than expireAfter, or when a condition says it is invalid;
 * conditions are updated on every write. */
package com.pf.common.cache;

import com.pf.common.network.cache.CacheControl;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CacheStrategy {
    private final PreferenceStore store;
    private final String key;
    private final long expireMillis;
    private final List<Condition> conditions = new ArrayList<>();

    private CacheStrategy(Builder builder) {
        store = builder.store;
        key = builder.key;
        expireMillis = builder.expireMillis;
        for (ConditionFactory factory : builder.factories) {
            conditions.add(factory.create(store, key));
        }
    }

    public String get() {
        return store.getString(key, null);
    }

    public String get(String subKey) {
        return store.getString(key + "_" + subKey, null);
    }

    public void put(String value) {
        store.putString(key, value);
        store.putLong(key + "_time", System.currentTimeMillis());
        for (Condition condition : conditions) {
            condition.update();
        }
    }

    public void clear() {
        store.remove(key);
        store.remove(key + "_time");
    }

    /** Empties the whole preference store this strategy uses. */
    public void clearAll() {
        store.clear();
    }

    public boolean isExpired() {
        if (!store.contains(key)) {
            return true;
        }
        if (expireMillis > 0 && System.currentTimeMillis() - store.getLong(key + "_time", 0L) > expireMillis) {
            return true;
        }
        for (Condition condition : conditions) {
            if (condition.isInvalid()) {
                return true;
            }
        }
        return false;
    }

    public CacheControl getControl() {
        return new CacheControl.Builder().setExpired(isExpired()).build();
    }

    public CacheControl getStatusControl() {
        return getControl();
    }

    public CacheControl getDefaultControl() {
        return getControl();
    }

    /** Makes the cached value invalid or not, kept next to it in the store. */
    public abstract static class Condition {
        protected final PreferenceStore store;
        protected final String entryKey;

        protected Condition(PreferenceStore store, String entryKey) {
            this.store = store;
            this.entryKey = entryKey;
        }

        protected abstract boolean isInvalid();

        protected abstract void update();
    }

    public interface ConditionFactory {
        Condition create(PreferenceStore preferences, String key);
    }

    public static final class Builder {
        private final PreferenceStore store;
        private final String key;
        private long expireMillis;
        private final List<ConditionFactory> factories = new ArrayList<>();

        public Builder(PreferenceStore store, String key) {
            this.store = store;
            this.key = key;
        }

        public Builder expireAfter(long duration, TimeUnit unit) {
            expireMillis = unit.toMillis(duration);
            return this;
        }

        public Builder addCondition(ConditionFactory factory) {
            factories.add(factory);
            return this;
        }

        public CacheStrategy build() {
            return new CacheStrategy(this);
        }
    }
}
