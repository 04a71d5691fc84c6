/*
 * Orders tasks so that a sorted collection or priority queue puts the higher priority constant
 * first and, for equal priorities, the task constructed earlier first, using a System.nanoTime
 * stamp taken once in the constructor.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

public abstract class PrioritizedTask implements Comparable<PrioritizedTask> {
    private final long createdNanos;
    private final NetworkTaskManager.TaskPriority priority;

    PrioritizedTask(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        this.createdNanos = System.nanoTime();
    }

    public int compareByPriorityThenTime(PrioritizedTask other) {
        // Unequal priorities are decided by other.priority.compareTo(this.priority), and Enum
        // compares by ordinal difference, so this at ordinal 2 against other at ordinal 1 gives 1
        // - 2 = -1 and this sorts first.
        if (this.priority == other.priority) {
            // the smaller, the better
            if (this.createdNanos == other.createdNanos) {
                return 0;
            }
            return this.createdNanos > other.createdNanos ? 1 : -1;
        } else {
            // the higher, the better
            return other.priority.compareTo(this.priority);
        }
    }

    @Override
    public int compareTo(PrioritizedTask other) {
        return compareByPriorityThenTime(other);
    }
}
