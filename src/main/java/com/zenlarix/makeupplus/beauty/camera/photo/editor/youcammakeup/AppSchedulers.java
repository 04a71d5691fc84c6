package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Schedulers for work off the main thread: BACKGROUND for blocking work (database, files,
 * network), WORKER for computation.
 */
public final class AppSchedulers {
    public static final Scheduler BACKGROUND = Schedulers.io();

    public static final Scheduler WORKER = Schedulers.computation();

    private AppSchedulers() {
    }
}
