/*
 * Runs the camera feature configuration of the setup runnable that the consumer holds.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

internal class ConfigureRunnable (private val consumer: PostConfigureConsumer): Runnable {
    override fun run() = CameraSetupRunnable.runConfigure(consumer.setupRunnable)
}
