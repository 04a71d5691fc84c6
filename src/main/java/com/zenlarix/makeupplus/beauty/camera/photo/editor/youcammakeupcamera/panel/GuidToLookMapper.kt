/*
 * Turns look GUIDs into look items in reverse order. Shop GUIDs become InPlaceLookItems from shop
 * metadata while the shop is enabled, and other GUIDs become StoredLookItems.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository
import io.reactivex.functions.Function

internal object GuidToLookMapper : Function<MutableList<String>, List<LookEffectItem.BaseLookItem>> {

    override fun apply(lookGUIDs: MutableList<String>): List<LookEffectItem.BaseLookItem> {
        // Reverses the caller's own list in place, so [a, b, c] yields items for c, b, a and stays
        // reversed afterwards.
        lookGUIDs.reverse()
        val looks = ArrayList<LookEffectItem.BaseLookItem>()
        val isShopEnabled = ShopItemRepository.isEnabled()
        for (lookGUID in lookGUIDs) {
            if (ShopItemRepository.isShopItem(lookGUID) and isShopEnabled) {
                val lookItem = ShopItemRepository.getMetadata(lookGUID, MakeupItemMetadata.EMPTY)
                // A shop GUID without metadata returns the EMPTY sentinel. The sentinel is
                // compared by identity, and that GUID is skipped.
                if (lookItem === MakeupItemMetadata.EMPTY) {
                    continue
                }
                looks.add(LookEffectItem.InPlaceLookItem(lookItem))
            } else {
                looks.add(LookEffectItem.StoredLookItem(lookGUID))
            }
        }
        return looks
    }
}
