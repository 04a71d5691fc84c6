/*
 * Lists each camera on the device as a clickable row. Indices 0 until Camera.getNumberOfCameras()
 * are mapped through CameraInfoLoader on the computation scheduler, which opens and releases each
 * camera in turn, and rows are added on the main thread. Clicking a row shows that camera's
 * flattened parameters as a key-value list split on ";" and "=". Errors go to ErrorLogger, and the
 * subscription is passed to addDisposable.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.hardware.Camera
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyberlink.beautycircle.Intents
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ShowAllCameraInfoActivity : BaseFragmentActivity() {

    /**
     * The view is looked up on first access, so it must not be read before setContentView.
     */
    private val showAllBackImageViewLazy = lazy { findViewById<ImageView>(R.id.show_all_back_image)!! }
    val showAllBackImageView by showAllBackImageViewLazy

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_show_all_camera_info_layout)

        showAllBackImageView.setOnClickListener { finish() }

        loadCameraInfo()
    }

    private fun loadCameraInfo() {
        val listCameraCotainer = findViewById<LinearLayout>(R.id.list_show_all_camera_info)!!
        // With zero cameras the range emits nothing and no rows are added. An error from any
        // camera ends the stream, leaving only the rows already added.
        addDisposable(
                Observable.range(0, Camera.getNumberOfCameras())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                        .map(CameraInfoLoader)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ triple ->
                            listCameraCotainer.addView(
                                    TestSettingActivity.PreferenceItem(this).setTitle("${getString(R.string.u_camera)} ${triple.first}")
                                            .setIconRes(triple.second)
                                            .setOnClickListener { Intents.showKeyValueList(this, "Camera Flatten", triple.third, ";", "=") }
                                            .build())
                        }, ErrorLogger)
        )
    }
}
