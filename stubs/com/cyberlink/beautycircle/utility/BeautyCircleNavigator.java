/* Stand-in for the maker's social-network library: opens community pages. The live pages need
 * the live service, so they are only logged; no network requests are recorded. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pf.common.utility.NetworkRecord;

import java.util.ArrayList;

public final class BeautyCircleNavigator {
    private static final String TAG = "BeautyCircleNavigator";

    private BeautyCircleNavigator() {
    }

    /** Requests the library sent; it sends none. */
    public static ArrayList<NetworkRecord> getNetworkRecords() {
        return new ArrayList<>();
    }

    public static LiveBuilder liveBuilder(Activity activity) {
        return new LiveBuilder();
    }

    public static void openLiveList(Context context) {
        Log.i(TAG, "openLiveList: live service not available");
    }

    /** What a live page is opened with. */
    public static final class LiveBuilder {
        private boolean autoPlay;
        private long postId;

        public LiveBuilder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public LiveBuilder setPostId(long postId) {
            this.postId = postId;
            return this;
        }

        public void start() {
            Log.i(TAG, "live " + postId + ": live service not available");
        }
    }
}
