/*
 * Combines disposable ownership, activity and session access, host utilities and click-listener
 * creation into one interface for a screen host.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SessionProvider;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.HostUtils;

public interface ActivityHost extends
        DisposableHost,
        ActivityProvider,
        SessionProvider,
        HostUtils.Host,
        ClickListenerFactory.Provider
{
    /**
     * Returns a boolean result for the scheduling of the given task.
     */
    boolean runWhenAttached(Runnable task);
}
