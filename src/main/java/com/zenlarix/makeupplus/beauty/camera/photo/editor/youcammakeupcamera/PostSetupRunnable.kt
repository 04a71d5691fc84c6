/*
 * When run, applies the setup task's mode, reaching the task through its owning PostSetupConsumer.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

class PostSetupRunnable(private val consumer: PostSetupConsumer) : Runnable {
    override fun run() {
        CameraSetupTask.applyModeFromTask(consumer.setupTask)
    }
}
