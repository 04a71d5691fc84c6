/*
 * Builds the ordered list of look IDs for a panel that mixes makeup collections with premium
 * looks, and fills lookStore as a side effect of each refresh. Users without premium access get
 * only promotion listings. Premium users get panel listings ordered by the in-place promote
 * preference, an optional divider entry, then the supported premium looks. getCollectionGuids and
 * hasDataChanged block on their Singles, so they must not run where blocking is forbidden.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging

import com.google.common.collect.Lists
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter.SupportMode
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPListingHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPPromotionHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.MakeupCollectionDownloader
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single

class MixedLookPanelLoader(
        panel: LookEffectPanel,
        cameraCtrl: LiveCameraView
) : LookEffectAdapter<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {

    override fun refreshLooks(): Single<List<String>> {
        val info = IAPInfo.getInstance()

        // Without premium access, only promotion listings are shown; lookStore.collectionListings
        // and the returned GUIDs follow the same order.
        return if (!info.hasPremiumAccess()) {
            Single.just(IAPPromotionHelper.getListingItems())
                .flatMap<List<String>> { collectionData ->
                    val list = ArrayList<String>()
                    // Clearing first keeps listings from an earlier refresh from piling up in
                    // lookStore.
                    lookStore.clear()
                    lookStore.collectionListings.addAll(collectionData)
                    for (item in collectionData) {
                        list.add(item.payload.collectionGUID)
                    }
                    Single.just(list)
                }
        } else {
            // zip emits only after all four sources succeed; if any of them fails, the whole
            // refresh fails.
            Single.zip(
                    IAPListingHelper.loadPanelListings(),
                    Single.just<List<String>>(PreferenceHelper.getInplacePromoteCollection()),
                    IAPListingHelper.loadSupportedPanels(listOf(SupportMode.ALL, SupportMode.LIVE)),
                    PanelDataCenter.getFavoriteLookGuids(defaultSourceTypes)
            ) { collectionData, inplacePromoteCollection, premiumLooks, favoriteLooks ->
                lookStore.clear()

                val list = ArrayList<String>()

                (collectionData as MutableList).sortWith(Comparator { o1, o2 ->
                    if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) < inplacePromoteCollection.indexOf(o2.payload.collectionGUID)) {
                        -1
                    } else if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) > inplacePromoteCollection.indexOf(o2.payload.collectionGUID)) {
                        1
                    } else {
                        0
                    }
                })

                for (item in collectionData) {
                    lookStore.collectionListings.add(item)
                    list.add(item.payload.collectionGUID)
                }

                // The divider is added only when both groups are present; with no premium looks or
                // no collections, the list has no divider.
                if (!CollectionUtils.isEmpty(premiumLooks) && !CollectionUtils.isEmpty(collectionData)) {
                    list.add("collection_divider")
                }

                lookStore.premiumLookItems.addAll(premiumLooks)
                lookStore.favoriteLookItems.addAll(favoriteLooks)

                // Favorite looks go into lookStore but are not part of the returned ID list.
                list.addAll(premiumLooks)
                list
            }
        }
    }

    /**
     * Reports a change when the expected count differs from the loaded count. For example, 3
     * collection GUIDs plus 2 supported panels give 5; with 4 loaded items, the result is true.
     */
    override fun hasDataChanged(): Single<Boolean> {
        val list = ArrayList<Any>()
        list.addAll(collectionGuids)
        list.addAll(IAPListingHelper.loadSupportedPanels(listOf(SupportMode.ALL, SupportMode.LIVE)).blockingGet())

        return Single.just(list.size != removeDividerIfNeeded())
    }

    override fun getCollectionGuids(): MutableList<String> {
        val list = ArrayList<String>()
        val info = IAPInfo.getInstance()
        if (info.hasPremiumAccess()) {
            val collection = IAPListingHelper.loadPanelListings().blockingGet()
            val inplacePromoteCollection = PreferenceHelper.getInplacePromoteCollection()

            // Collections in the promote preference are listed only once downloaded; all others
            // are always listed. The download check runs for every item.
            for (item in collection) {
                val isDownloaded = MakeupCollectionDownloader.isCollectionAvailable(item.payload.collectionGUID).blockingGet()

                if (!inplacePromoteCollection.contains(item.payload.collectionGUID)) {
                    list.add(item.payload.collectionGUID)
                } else if (isDownloaded) {
                    list.add(item.payload.collectionGUID)
                }
            }
        } else {
            // Without premium access, the GUIDs come straight from the promotion listings, in
            // their order.
            val collection = IAPPromotionHelper.getListingItems()
            for (item in collection) {
                list.add(item.payload.collectionGUID)
            }
        }

        return list
    }

    /**
     * Counts the loaded collection and downloaded look items.
     *
     * @return items count
     * */
    private fun removeDividerIfNeeded(): Int {
        val totalCount = itemCount
        var count = 0
        for (i in 0 until totalCount) {
            val item = getLookItem(i)
            // Items that are null or of any other type are skipped, because a null lookType never
            // equals either type.
            if (item?.lookType != LookType.MAKEUP_COLLECTION && item?.lookType ?: null != LookType.DOWNLOADED) {
                continue
            } else if (item?.isDataLoaded == true) {
                count++
            }
        }
        return count
    }

    /**
     * These source types also drive the favorites query in refreshLooks.
     */
    override fun getDefaultSourceTypes(): MutableList<String> {
        return Lists.newArrayList(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name)
    }

    override fun isSelectionLocked(): Boolean {
        return true
    }
}
