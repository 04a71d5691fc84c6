/*
 * Exposes the associated Activity as an RxJava Observable that callers subscribe to.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Activity;

public interface ActivityProvider {
    /**
     * 傳回目前關聯的 Activity。
     */
    io.reactivex.Observable<Activity> activityStream();
}
