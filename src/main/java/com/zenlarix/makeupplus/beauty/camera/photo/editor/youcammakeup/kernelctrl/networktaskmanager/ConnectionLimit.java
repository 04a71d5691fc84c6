/*
 * Supplies connection counts: a fixed default and a maximum that grows with the CPU count.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;

public final class ConnectionLimit {

    public static int getMaxConnections() {
        // two more than the CPU count, capped at 19
        int n = Globals.getCpuCount();
        n += 2;
        // Example: 4 CPUs give 6, and 17 or more CPUs give 19.
        return (n >= 19) ? 19 : n;
    }

    public static int getDefaultConnections() {
        return 10;
    }
}
