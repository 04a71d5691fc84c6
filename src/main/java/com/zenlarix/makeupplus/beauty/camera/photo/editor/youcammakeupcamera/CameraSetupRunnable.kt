/*
 * Sets up the camera for one controller. run applies the two integers passed in, marks the
 * controller initialized, starts a one-shot wait for the first frame, toggles the focus flag and
 * then tells the setup listener it is done. The wait pairs the first frame with the first
 * timeout-or-layout signal and moves to the main thread. There PostConfigureConsumer posts
 * ConfigureRunnable to the controller's handler, which calls configureCameraFeatures. FinishAction
 * runs when that chain ends for any reason.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceStore
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

class CameraSetupRunnable internal constructor(
    internal val ctrl: AiBaCameraCtrl,
    private val first: Int,
    private val second: Int
) : Runnable {
    override fun run() {
        try {
            // Any exception is logged and skips every later step, so the setup listener is not
            // told when setup fails part way.
            AiBaCameraCtrl.setCameraParameters(this.ctrl, this.first, this.second)

            AiBaCameraCtrl.setInitialized(this.ctrl, true)
            this.subscribeFrames()
            this.toggleFocusFlags()
            AiBaCameraCtrl.getSetupListener(this.ctrl).onSetupFinished()

        } catch (e: Exception) {
            Log.e("AiBaCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    /**
     * zip matches items by position, so its single result appears only after both a frame and a
     * timeout-or-layout signal have arrived. take(1) then completes the chain.
     */
    private fun subscribeFrames() {
        val disposable = Observable.zip(
            AiBaCameraCtrl.getFrameObservable(this.ctrl),
            this.createTimeoutSource(),
            CameraFirstValueCombiner()
        )
            .take(1L)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(FinishAction(this))
            .subscribe(
                PostConfigureConsumer(this),
                Functions.emptyConsumer()
            )

        // Storing the disposable on the controller keeps the pending wait reachable after run
        // returns. Disposing it still fires FinishAction through doFinally, and errors go to an
        // empty consumer.
        AiBaCameraCtrl.setDisposable(this.ctrl, disposable)
    }

    /**
     * Leaves the focus flag false after briefly setting it true. FinishAction sets it back to true
     * when the wait ends.
     */
    private fun toggleFocusFlags() {
        AiBaCameraCtrl.setFocusFlag(this.ctrl, true)
        AiBaCameraCtrl.setFocusFlag(this.ctrl, false)
    }

    // Emits after five seconds or once the camera view has been laid out
    private fun createTimeoutSource(): ObservableSource<Any>
        = Observable.merge(
            Observable.timer(5L, TimeUnit.SECONDS),
            AiBaCameraCtrl.getOnCameraViewLaidOut(this.ctrl)
        )

    private fun configureCameraFeatures() {
        AiBaCameraCtrl.getMakeupCtrl(this.ctrl).getEngine().setFeaturesEnabled(true, true, true, true)
        AiBaCameraCtrl.getMakeupCtrl(this.ctrl).getEngine().setIntensity(50)

        // The preference defaults to true when unset, so skin care is marked entered unless this
        // is the first entry and the tutorial test is on.
        if (!PreferenceStore.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.isSkinCareTutorialEnabled()) {
            AiBaCameraCtrl.getMakeupCtrl(this.ctrl).getEngine().setSkinCareEntered(true)
        }
    }

    /**
     * Gives ConfigureRunnable access to the private configuration step.
     */
    companion object {
        @JvmStatic
        fun runConfigure(runnable: CameraSetupRunnable) = runnable.configureCameraFeatures()
    }
}/*CameraSetupRunnable*/
