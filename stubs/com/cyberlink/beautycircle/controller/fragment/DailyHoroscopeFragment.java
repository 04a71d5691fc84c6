/* Stand-in for the maker's social-network library: the daily horoscope card. The horoscope
 * comes from the community service, which the stand-in does not have: every load ends in the
 * error callback, as a failed request would. */
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.HoroscopePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a ViewPager around its HoroscopePagerAdapter. refresh does nothing but post the error
 * callback to the main thread, and it also runs after each view creation. Tasks given to
 * runWhenReady before the view exists are queued and run once in onViewCreated. The load and empty
 * callbacks and the playing flag are only stored.
 */
public class DailyHoroscopeFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> whenReady = new ArrayList<>();
    private final HoroscopePagerAdapter pagerAdapter = new HoroscopePagerAdapter();
    private Runnable onLoaded;
    private Runnable onEmpty;
    private Runnable onError;
    private HoroscopePagerAdapter.PostClickListener postClickListener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ViewPager pager;
    private boolean playing;

    public void setLoadCallbacks(Runnable onLoaded, Runnable onEmpty) {
        this.onLoaded = onLoaded;
        this.onEmpty = onEmpty;
    }

    public void setErrorCallback(Runnable onError) {
        this.onError = onError;
    }

    public void setPostClickListener(HoroscopePagerAdapter.PostClickListener listener) {
        postClickListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
        if (pager != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    public HoroscopePagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void updateScroll() {
    }

    /** Runs the task once the card's view exists. */
    public void runWhenReady(Runnable task) {
        if (pager != null) {
            task.run();
        } else {
            whenReady.add(task);
        }
    }

    /** Loads the horoscope; with no service the error callback runs. */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onError != null) {
                    onError.run();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(inflater.getContext());
        pager.setAdapter(pagerAdapter);
        if (pageChangeListener != null) {
            pager.addOnPageChangeListener(pageChangeListener);
        }
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Runnable> tasks = new ArrayList<>(whenReady);
        whenReady.clear();
        for (Runnable task : tasks) {
            task.run();
        }
        refresh();
    }
}
