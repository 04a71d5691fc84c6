/* Stand-in for the maker's common library: com.pf.common.downloader.MultiPartTaskManager, the
 * record of a multi-part download: its part tasks and the timeouts each part met. */
package com.pf.common.downloader;

import java.util.ArrayList;
import java.util.List;

public final class MultiPartTaskManager {
    private MultiPartTaskManager() {
    }

    public static final class TaskGroup {
        public final List<Task> tasks = new ArrayList<>();
    }

    public static final class Task {
        /** Connection timeouts met by this part, in ms. */
        public final List<Integer> connectionTimeouts = new ArrayList<>();
        /** Read timeouts met by this part, in ms. */
        public final List<Integer> readTimeouts = new ArrayList<>();
    }
}
