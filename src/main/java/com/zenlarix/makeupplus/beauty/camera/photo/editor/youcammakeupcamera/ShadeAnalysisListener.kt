/*
 * Forwards each shade analysis report to the shade finder callback on the UI thread. It first logs
 * the skin and pantone colours as hex, along with the first and second colour-name matches. It
 * then copies the report and the skin-care result, wraps the result copy in a quality check, and
 * passes both to the callback with the frame.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.ShadeAnalysisData
import com.pf.makeupcam.camera.ShadeAnalysisReport
import com.pf.makeupcam.camera.ShadeFinderQualityCheck
import com.pf.makeupcam.camera.SkinCare

class ShadeAnalysisListener(private val callback: ShadeFinderCameraCtrl.ShadeAnalysisCallback?) :
        ShadeAnalysisReport.Listener {
    override fun onReport(report: ShadeAnalysisReport, result: SkinCare.SkinCareCheckResult, frame: LiveMakeupCtrl.CameraFrame) {
        AppContext.runOnUiThread(Runnable {
            // Masks off the alpha byte so only RGB remains; for example, 0xFF123456 becomes
            // 0x123456.
            val skinColor = report.skin_color and 0x00FFFFFF
            val pantoneColor = report.pantone_color and 0x00FFFFFF
            // %02X pads to at least two hex digits only, so 0x00ABCD logs as ABCD, not 00ABCD.
            val skinColorHex = String.format("%1\$02X", skinColor)
            val pantoneColorHex = String.format("%1\$02X", pantoneColor)

            Log.b("ShadeFinderCameraCtrl", "skin_color=$skinColorHex, pantone_color=$pantoneColorHex, " +
                    "imatch_color_name_1st=${report.imatch_color_name_1st}, " +
                    "imatch_color_name_2nd=${report.imatch_color_name_2nd}")

            // The callback receives copies, not the objects passed to onReport.
            val reportCopy = ShadeAnalysisReport(report)
            val resultCopy = SkinCare.SkinCareCheckResult(result)
            val check = ShadeFinderQualityCheck(resultCopy, true)
            // The callback must be non-null when a report arrives, because !! throws otherwise.
            callback!!.onAnalyze(ShadeAnalysisData(reportCopy, check), check, frame)
        })
    }
}
