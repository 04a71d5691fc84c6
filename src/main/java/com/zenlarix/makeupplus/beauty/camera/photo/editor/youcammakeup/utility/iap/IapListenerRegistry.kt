/*
 * Keeps a process-wide, insertion-ordered set of IapListener callbacks; add and remove both lock
 * on the set, and adding the same listener twice keeps one entry.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

object IapListenerRegistry {
    private var flag = AtomicBoolean()
    private val listeners = LinkedHashSet<IapListener>()

    interface IapListener

    fun addListener(callback: IapListener) {
        synchronized(listeners) { listeners.add(callback) }
    }

    fun removeListener(callback: IapListener) {
        synchronized(listeners) { listeners.remove(callback) }
    }

}
