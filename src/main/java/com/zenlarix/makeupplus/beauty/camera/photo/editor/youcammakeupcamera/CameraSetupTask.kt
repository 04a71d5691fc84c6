/*
 * Sets up the shade finder camera for one controller. run initializes its parameters, marks it set
 * up, starts a one-shot wait, resets the camera flag and starts the camera controller. The wait
 * zips the first camera-ready item with the first signal from a five-second timer or the view
 * layout. It takes one result, delivers it on the main thread, and stores its disposable on the
 * controller. applyShadeFinderMode is private and is reached only through the companion's
 * applyModeFromTask.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

class CameraSetupTask(val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        // An exception in any step is logged and skips the steps after it, including starting the
        // camera controller.
        try {
            ShadeFinderCameraCtrl.initCameraParameters(ctrl)
            ShadeFinderCameraCtrl.setCameraSetUp(ctrl, true)
            subscribeSetupPipeline()
            resetCameraFlags()
            ShadeFinderCameraCtrl.getCameraController(ctrl).start()
        } catch (e: Exception) {
            Log.e("ShadeFinderCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    /**
     * Errors reach an empty consumer, so a failed wait ends quietly once CloseAction has run
     * through doFinally.
     */
    private fun subscribeSetupPipeline() {
        val disposable = Observable.zip(
                ShadeFinderCameraCtrl.getOnCameraReady(ctrl),
                createReadyObservable(),
                ZipCombiner()
        )
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(CloseAction(this))
                .subscribe(PostSetupConsumer(this), Functions.emptyConsumer())

        ShadeFinderCameraCtrl.setSetupDisposable(ctrl, disposable)
    }
    /**
     * Enables only the last of the four engine features. It then switches the engine to the
     * uncalibrated shade finder mode before turning shade finding on.
     */
    private fun applyShadeFinderMode() {
        ShadeFinderCameraCtrl.getMakeupController(ctrl)
            .getEngine()
            .setFeatures(false, false, false, true)
        ShadeFinderCameraCtrl.getMakeupController(ctrl)
            .getEngine()
            .setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
        ShadeFinderCameraCtrl.getMakeupController(ctrl)
            .getEngine()
            .enableShadeFinder(true)
    }



    /**
     * Whichever comes first, the timer or the layout signal, satisfies zip. The cast fits the
     * merged stream to zip's Any-typed second source.
     */
    private fun createReadyObservable(): ObservableSource<Any> {
        return Observable.merge(
                Observable.timer(5L, TimeUnit.SECONDS),
                ShadeFinderCameraCtrl.getOnCameraViewLaidOut(ctrl)
        ) as ObservableSource<Any>
    }

    /**
     * Ends with the flag false after briefly setting it true.
     */
    private fun resetCameraFlags() {
        ShadeFinderCameraCtrl.setCameraFlag(ctrl, true)
        ShadeFinderCameraCtrl.setCameraFlag(ctrl, false)
    }


    companion object {
        fun applyModeFromTask(task: CameraSetupTask) {
            task.applyShadeFinderMode()
        }
    }
}
