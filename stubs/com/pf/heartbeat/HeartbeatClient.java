/* Stand-in for the maker's heartbeat library: com.pf.heartbeat.HeartbeatClient. The heartbeat
 * server is the maker's backend and is not known to this build, so a payload is only logged
 * (android.util.Log) and not sent. */
package com.pf.heartbeat;

import android.util.Log;

import io.reactivex.Completable;

import java.util.Map;

public final class HeartbeatClient {
    private HeartbeatClient() {
    }

    public static Completable send(Map<String, String> payload) {
        return Completable.fromAction(() -> Log.d("HeartbeatClient", "heartbeat not sent (no server): " + payload));
    }
}
