package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single background thread that loads photo lists, so album loads run one after another in
 * the order they were asked for.
 */
public final class PhotoListExecutor {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PhotoListExecutor() {
    }
}
