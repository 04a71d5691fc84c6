/*
 * Shows the favorite-looks panel and, on each resume, counts the favorite looks by source and
 * reports the counts in a tab-show camera event. loadFavoriteLooks fetches the favorite GUIDs,
 * looks up each look's source type, folds the results into a LookCounts, switches to the main
 * thread, and sends an event built from cameraCtrl's mode and tab category. The subscription goes
 * to addDisposable. A failure at any step is only logged by ErrorLogConsumer, and no event is
 * sent.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel

import android.os.Bundle
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Single

/**
 * "Favorite" looks panel fragment.
 */
class FavoriteLookEffectPanel : BasePanelFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only the first, so the event is sent again each time the
        // panel comes back.
        loadFavoriteLooks()
    }

    override fun isDataCacheable(): Boolean = true

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadFavoriteLooks() {
        addDisposable(PanelDataCenter.getMakeupCamFavoriteLookGuids()
                .flatMap(object : Function<List<String>, Single<LookCounts>> {
                    override fun apply(lookGUIDs: List<String>): Single<LookCounts> {
                        // Every GUID adds to exactly one of the two counters, so favoriteTotal
                        // always equals pfLookTotal + myLookTotal. For example, three GUIDs with
                        // one CUSTOM look give (3, 2, 1). An empty list gives (0, 0, 0) and still
                        // sends an event.
                        val favoriteTotal = lookGUIDs.size
                        var pfLookTotal = 0
                        var myLookTotal = 0
                        for (lookGUID in lookGUIDs) {
                            val lookData = PanelDataCenter.getLookAssertWorkerThread(lookGUID)
                            val sourceType = lookData.sourceType
                            if (sourceType == YMKPrimitiveData.SourceType.CUSTOM) {
                                ++myLookTotal
                            } else {
                                ++pfLookTotal
                            }
                        }

                        return Single.just(LookCounts(favoriteTotal, pfLookTotal, myLookTotal))
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<LookCounts> {
                    override fun accept(counts: LookCounts) {
                        Log.debug(TAG, "getMakeupCamFavoriteLookGuids succeed"
                                + " with favoriteTotal: " + counts.favoriteTotal
                                + ", pfLookTotal: " + counts.pfLookTotal
                                + ", myLookTotal: " + counts.myLookTotal)

                        YMKLiveCamEvent(YMKLiveCamEvent.Operation.TAB_PAGE_SHOW, cameraCtrl.mode, cameraCtrl.tabCategory)
                                .setLookCounts(counts.favoriteTotal, counts.pfLookTotal, counts.myLookTotal)
                                .send()
                    }
                }, ErrorLogConsumer))

    }

    override fun setPanelVisible(visibility: Boolean) {
        // The argument is ignored, and the base class always receives false.
        super.setPanelVisible(false)
    }

    /** Contains the number of favorite looks for different source type including default and mine.  */
    private class LookCounts internal constructor(val favoriteTotal: Int, val pfLookTotal: Int, val myLookTotal: Int)

    companion object {
        private const val TAG = "FavoriteLookEffectPanel"
    }
}
