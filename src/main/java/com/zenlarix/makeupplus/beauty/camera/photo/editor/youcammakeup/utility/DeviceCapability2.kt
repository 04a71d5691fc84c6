/*
 * Decides once whether the device counts as supported and stores that verdict through
 * PreferenceHelper, which isSupportedDevice then reads. computeDeviceClassAsync has to complete
 * before isSupportedDevice gives a computed answer; until then it returns whatever the preference
 * already holds. A device passes if its manufacturer and model appear in a fixed list, or
 * otherwise through its year class combined with a caller-supplied score.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility

import android.os.Build
import com.facebook.device.yearclass.YearClass
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper
import com.pf.common.AppContext
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Device class that holds the tier level of the device.
 * Need to calculate for supported devices prior to using this.
 */
object DeviceCapability2 {
    /**
     * Keys are compared to Build.MANUFACTURER and entries to Build.MODEL exactly, case included,
     * so "samsung" must stay lowercase.
     */
    private val deviceWhitelist = mapOf(Pair("Google",
                    listOf("Pixel 2",
                            "Pixel 2 XL",
                            "Pixel 3 XL")),

            Pair("samsung",
                    listOf("SM-N960F",
                            "SM-N950F",
                            "SM-G965F",
                            "SM-G975F",
                            "SM-G975U1")),

            Pair("HUAWEI",
                    listOf("CLT-L29")),

            Pair("Xiaomi",
                    listOf("MI 8",
                            "POCOPHONE F1")),

            Pair("OnePlus",
                    listOf("ONEPLUS A6000")))

    @JvmStatic
    fun isSupportedDevice(): Boolean {
        return PreferenceHelper.isSupportedDevice()
    }

    @JvmStatic
    fun computeDeviceClassAsync(score: Float): Completable {
        // Once the computed flag is set, later calls ignore their score, so the first verdict
        // sticks.
        return if (PreferenceHelper.isDeviceClassComputed()) {
            // Do nothing if class is already calculated
            Completable.complete()
        } else Completable.fromRunnable(Runnable {
            // && binds tighter than ||, so a listed device passes whatever its score; any other
            // device needs both a year class of at least 2015 and a score of at least 30, e.g.
            // year 2016 with score 25 fails.
            PreferenceHelper.setSupportedDevice(isWhitelistedDevice || YearClass.get(AppContext.get()) >= 2015 && score >= 30)
            PreferenceHelper.setDeviceClassComputed()
        }).subscribeOn(Schedulers.io())
    }

    private val isWhitelistedDevice: Boolean
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // The containsKey check comes first so that getValue, which throws for a missing key,
            // is only reached for a listed manufacturer.
            return deviceWhitelist.containsKey(manufacturer) && deviceWhitelist.getValue(manufacturer).contains(model)
        }
}
