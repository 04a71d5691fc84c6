/*
 * Chains purchase checks into one cached RxJava Completable and keeps the product-ID groups the
 * checks compute. Each checkPurchase call appends a deferred IapStoreHolder step after the
 * previous task, caches the chain, starts it on the io scheduler with a completion log, and
 * exposes it through completable. The step reads premium access and the purchase preferences. With
 * no premium access and no hold, it deletes or resets the collection items. Otherwise it loads
 * them, and CollectionMapper stores their classification into productIdGroups.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap

import android.annotation.SuppressLint
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionItem
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

object IapStore {

    //<editor-fold defaultstate="collapsed" desc="IapStoreHolder">
    private object IapStoreHolder : Callable<CompletableSource> {

        override fun call(): CompletableSource {
            val isSubscribed = IAPInfo.getInstance().hasPremiumAccess()
            val isAccountOnHold = PurchasePreferences.isAccountOnHold()
            val isNeedToDeleteMakeupCollection = PurchasePreferences.isNeedToDeleteMakeupCollection()
            Log.d("CheckPurchaseTask", "isSubscribed: " + isSubscribed)
            Log.d("CheckPurchaseTask", "isAccountHold: " + isAccountOnHold)
            Log.d("CheckPurchaseTask", "isNeedToDeleteMakeupCollection: " + isNeedToDeleteMakeupCollection)


            // Only the case with neither premium access nor a hold clears collections; an account
            // on hold takes the same classification path as a subscriber.
            return if (!isAccountOnHold && !isSubscribed) {
                when (isNeedToDeleteMakeupCollection) {
                    true -> PanelDataCenter.deleteCollectionItems()
                    false -> PanelDataCenter.resetCollectionItems()
                }
            }
            else {
                PanelDataCenter.getCollectionItems().flatMapCompletable(CollectionMapper)
            }
        }
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="CollectionMapper">
    private object CollectionMapper : Function<List<MakeupCollectionItem>, Completable> {
        override fun apply(collectionItems: List<MakeupCollectionItem>): Completable {
            return Completable.fromRunnable {
                productIdGroups = IAPWebStoreHelper.classify(collectionItems)
            }
        }
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="CompleteLogger">
    private object CompleteLogger : Action {
        override fun run() {
            Log.d("CheckPurchaseTask", "run() complete")
        }
    }//</editor-fold>

    @Volatile
    private var checkTask: Completable = Completable.complete()

    val completable: Completable
        get() = checkTask

    /**
     * Holds a default ClassifiedIds until a check with access or a hold classifies the loaded
     * items.
     */
    @Volatile
    private var productIdGroupsHolder: IAPWebStoreHelper.ClassifiedIds = IAPWebStoreHelper.ClassifiedIds()

    var productIdGroups: IAPWebStoreHelper.ClassifiedIds
        get() = productIdGroupsHolder
        set(productIdGroups) {
            productIdGroupsHolder = productIdGroups
        }

    @SuppressLint("CheckResult")
    fun checkPurchase(): Completable {
        Log.d("CheckPurchaseTask", "run()")
        // The new task starts with the old one, so checks run one after another; cache() lets the
        // subscription below and later subscribers share one run.
        checkTask = checkTask.andThen(Completable.defer(IapStoreHolder)).cache().subscribeOn(Schedulers.io())
        checkTask.subscribe(CompleteLogger, RxSchedulers.ERROR_CONSUMER)
        return checkTask
    }
}
