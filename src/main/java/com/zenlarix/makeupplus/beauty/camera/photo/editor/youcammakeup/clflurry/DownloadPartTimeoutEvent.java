/*
 * Reports timeouts seen while downloading a multi-part task group. The Builder walks every task in
 * the group and sends one background YMK_download_part_timeout event for each task that logged any
 * connection or read timeout.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class DownloadPartTimeoutEvent extends FlurryEvent {
    public static final class Builder {
        private final MultiPartTaskManager.TaskGroup taskGroup;

        public Builder(final MultiPartTaskManager.TaskGroup taskGroup) {
            this.taskGroup = taskGroup;
        }

        public void send() {
            for (final MultiPartTaskManager.Task task : taskGroup.tasks) {
                // Tasks with neither kind of timeout are skipped, so no event is sent that carries
                // only the version.
                if (CollectionUtils.isEmpty(task.connectionTimeouts) && CollectionUtils.isEmpty(task.readTimeouts)) {
                    continue;
                }
                new DownloadPartTimeoutEvent(task).sendBackground();
            }
        }
    }

    private DownloadPartTimeoutEvent(final MultiPartTaskManager.Task task) {
        super("YMK_download_part_timeout");

        final Map<String, String> params = new HashMap();
        params.put("ver", "1");
        int i = 0;
        // Keys are numbered from 1, so a task with connection timeouts [3000, 5000] yields
        // connection_timeout_1=3000 and connection_timeout_2=5000.
        while (i < task.connectionTimeouts.size()) {
            params.put("connection_timeout_" + (i + 1), Integer.toString(task.connectionTimeouts.get(i)));
            i++;
        }

        i = 0;
        while (i < task.readTimeouts.size()) {
            params.put("read_timeout_" + (i + 1), Integer.toString(task.readTimeouts.get(i)));
            i++;
        }

        setParams(params);
    }
}
