/* Stand-in for the maker's UI widget library: PagingUtils, a list of keys whose values are loaded page by page when first asked for. */
package w.paging;

import android.util.Log;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds an ordered list of keys. {@link #getItem(int)} answers from the values loaded so far; for
 * a key not loaded yet it answers absent and loads the page of {@value #PAGE_SIZE} keys around
 * it through the {@link Loader} on an I/O thread. When a page arrives (on the main thread) the
 * listeners learn which positions changed and the callback gets the new values.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class PagingUtils<K, V> {
    private static final String TAG = "PagingUtils";
    private static final int PAGE_SIZE = 20;

    /**
     * Loads the values of one page of keys. Runs on an I/O thread.
     */
    public interface Loader<K, V> {
        /**
         * @return the values in the order of the keys; a missing value may be null
         */
        List<V> load(List<K> keys) throws Exception;
    }

    /**
     * Told which positions got their values.
     */
    public interface Listener {
        void onItemsLoaded(int fromPosition, int count);
    }

    /**
     * Receives each page of values as it arrives.
     */
    public interface Callback<V> {
        void onItemsChanged(List<V> items);
    }

    private final List<K> keys;
    private final Loader<K, V> loader;
    private final Map<K, V> values = new HashMap<>();
    private final Set<K> loading = new HashSet<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final CompositeDisposable loads = new CompositeDisposable();
    private Callback<V> callback;

    public PagingUtils(List<K> keys, Loader<K, V> loader) {
        this.keys = new ArrayList<>(keys);
        this.loader = loader;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCallback(Callback<V> callback) {
        this.callback = callback;
    }

    public int size() {
        return keys.size();
    }

    /**
     * The keys in order, read-only.
     */
    public List<K> getKeys() {
        return Collections.unmodifiableList(keys);
    }

    /**
     * The value at the position if it has been loaded; otherwise absent, and its page starts
     * loading. A value loaded as null also answers absent.
     */
    public Optional<V> getItem(int position) {
        if (position < 0 || position >= keys.size()) {
            return Optional.absent();
        }
        final K key = keys.get(position);
        if (values.containsKey(key)) {
            return Optional.fromNullable(values.get(key));
        }
        loadPage(position / PAGE_SIZE * PAGE_SIZE);
        return Optional.absent();
    }

    /**
     * Removes the key and its value.
     *
     * @return whether the key was there
     */
    public boolean remove(K key) {
        values.remove(key);
        return keys.remove(key);
    }

    /**
     * Forgets all loaded values and drops the loads still running; the keys stay.
     */
    public void reset() {
        loads.clear();
        loading.clear();
        values.clear();
    }

    private void loadPage(int from) {
        final int to = Math.min(from + PAGE_SIZE, keys.size());
        final List<K> page = new ArrayList<>();
        for (int i = from; i < to; i++) {
            final K key = keys.get(i);
            if (!values.containsKey(key) && !loading.contains(key)) {
                page.add(key);
            }
        }
        if (page.isEmpty()) {
            return;
        }
        loading.addAll(page);
        loads.add(Single.fromCallable(() -> loader.load(page))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onPageLoaded(page, result), error -> onPageFailed(page, error)));
    }

    private void onPageLoaded(List<K> page, List<V> result) {
        loading.removeAll(page);
        final List<V> arrived = new ArrayList<>();
        int first = Integer.MAX_VALUE;
        int last = -1;
        for (int i = 0; i < page.size(); i++) {
            final V value = result != null && i < result.size() ? result.get(i) : null;
            values.put(page.get(i), value);
            if (value != null) {
                arrived.add(value);
            }
            final int position = keys.indexOf(page.get(i));
            if (position >= 0) {
                first = Math.min(first, position);
                last = Math.max(last, position);
            }
        }
        if (last >= 0) {
            for (Listener listener : listeners) {
                listener.onItemsLoaded(first, last - first + 1);
            }
        }
        if (callback != null) {
            callback.onItemsChanged(arrived);
        }
    }

    private void onPageFailed(List<K> page, Throwable error) {
        // Nothing is stored, so the next request for these keys tries again.
        loading.removeAll(page);
        Log.w(TAG, "loading a page failed", error);
    }
}
