/* Stand-in for the maker's common library: com.pf.common.network.CacheableTask, a request whose
 * subclass combines cache and network (buildRequest) under a cache strategy and a priority. */
package com.pf.common.network;

import android.app.Activity;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;
import io.reactivex.functions.Predicate;

import java.util.Map;

public abstract class CacheableTask<T> {
    @SuppressWarnings("rawtypes")
    protected CacheStrategies.Strategy cacheStrategy = CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED;
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    /** Extra request headers, or null. */
    protected Map<String, String> requestOption;
    private Activity activity;

    public abstract Single<T> buildRequest();

    @SuppressWarnings("rawtypes")
    public CacheableTask<T> setCacheStrategy(CacheStrategies.Strategy strategy) {
        cacheStrategy = strategy;
        return this;
    }

    @SuppressWarnings("rawtypes")
    public CacheableTask<T> withStrategy(CacheStrategies.Strategy strategy) {
        return setCacheStrategy(strategy);
    }

    public CacheableTask<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public CacheableTask<T> withPriority(NetworkTaskManager.TaskPriority priority) {
        return setPriority(priority);
    }

    /** Ties the result to the activity: nothing is delivered once it is finishing. */
    public CacheableTask<T> build(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Single<T> build() {
        return fetch();
    }

    public Single<T> fetch() {
        final Activity owner = activity;
        Single<T> single = buildRequest();
        if (owner == null) {
            return single;
        }
        return single.filter(new Predicate<T>() {
            @Override
            public boolean test(T value) {
                return !owner.isFinishing();
            }
        }).switchIfEmpty(Single.<T>never());
    }

    public Single<T> query() {
        return fetch();
    }

    public Single<T> request() {
        return fetch();
    }

    public Single<T> send() {
        return fetch();
    }
}
