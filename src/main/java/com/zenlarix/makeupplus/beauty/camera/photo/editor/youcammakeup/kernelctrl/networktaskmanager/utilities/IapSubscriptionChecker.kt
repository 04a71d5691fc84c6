/*
 * Works out whether the signed-in account holds a subscription, either from a local cache or by
 * asking the server, and records the result. checkIapObservable starts from whether an account
 * token exists. Without a token it clears the pro state. With one, fetchIapStatus either returns
 * the cached flag or calls NetworkUser.checkIAP and parses the first entry, and any error becomes
 * false. registerAccountListener ties account changes to refreshIap, which runs a forced check on
 * the computation scheduler, delivers on the main thread and then calls updateIap. The object
 * keeps one shared listener and the handle of the running refresh.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities

import android.annotation.SuppressLint
import android.text.TextUtils
import com.android.vending.billing.util.Base64DecoderException
import com.cyberlink.beautycircle.model.network.NetworkUser
import com.cyberlink.beautycircle.utility.AccountManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networkmanager.request.CheckAccountHoldTask
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.PurchasePreferences
import com.perfectcorp.model.network.account.UserInfo
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

object IapSubscriptionChecker {
    /**
     * Created once and reused, so every registerAccountListener call passes the same object to
     * AccountManager.
     */
    private var cachedAccountListener: AccountManager.UserInfoListener? = null
    /**
     * A new refresh starts only when this is null or already disposed.
     */
    private var refreshDisposable: Disposable? = null

    /**
     * Reports the subscription to the server only when a token exists and force is true, then
     * stores the current user id. For example, force=false does nothing at all.
     */
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun updateIap(force: Boolean) {
        val bcSign = isBcSigned
        if (bcSign && force) {
            Log.g("Update Iap Start")
            NetworkUser.updateIapStatus(AccountManager.getAccountToken(), "SUBSCRIBE", CheckAccountHoldTask.createToken())
            val l = AccountManager.getUserId()
            PurchasePreferences.setLastUseridSubscribeWithBcServer(l)
        }
    }

    fun checkIapObservable(force: Boolean): Single<Boolean> {
        // isBcSigned is read when this method is called, not when the Single is subscribed.
        // onErrorReturn turns a failure anywhere in the chain, including the network call, into
        // false and clears the pro state.
        val single = Single.just(isBcSigned).flatMap(BcSignMapper(force)).onErrorReturn(ErrorFallback)
        return single
    }

    private fun fetchIapStatus(force: Boolean): Single<Boolean> {
        // The cache is used only when the check is not forced, the stored user id matches, and
        // canRequestSubscribeBcServer is false. For example, with force=false and the same user
        // but that flag true, the server is still asked.
        if (!force && !isIdChanged()) {
            Log.g("Check Iap by local cache, bForce:" + force)
            return Single.just(PurchasePreferences.isIapBcSubscribe())
        }
        Log.g("Check Iap Start bForce:" + force)
        // The response is reduced to its results list by ResultExtractor, then to a single Boolean
        // by ResultParser.
        val single = NetworkUser.checkIAP(AccountManager.getAccountToken()).toSingle().map(ResultExtractor).map(ResultParser)
        return single
    }

    /** True when the signed-in user differs from the cached one or the daily re-check is due. */
    private fun isIdChanged(): Boolean {
        Log.g("is id change", PurchasePreferences.getLastUseridSubscribeWithBcServer() != AccountManager.getUserId(), " ; one day: ", PurchasePreferences.canRequestSubscribeBcServer())
        return PurchasePreferences.getLastUseridSubscribeWithBcServer() != AccountManager.getUserId() || PurchasePreferences.canRequestSubscribeBcServer()
    }

    private fun parseBcResult(list: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
        Log.g("Server Response list size: " + list)
        // Only the first entry of the server response is evaluated.
        for (info in list) {
            IAPInfo.getInstance().setProState(info.subscribed)
            // The request mark and user id are stored only when the entry has an account hold, an
            // order id or a product id. An entry with none of these still sets the pro state and
            // returns its subscribed flag, but leaves the cache markers unchanged.
            if (info.accountHold || !TextUtils.isEmpty(info.orderId) || !TextUtils.isEmpty(info.productId)) {
                PurchasePreferences.markSubscribeBcServerRequested()
                val l = AccountManager.getUserId()
                PurchasePreferences.setLastUseridSubscribeWithBcServer(l)
            }
            Log.g("parseBcResult success.")
            return info.subscribed
        }
        // An empty list returns false and leaves the pro state as it was.
        return false
    }

    private fun restoreFalse(): Boolean {
        Log.g("Restore false")
        // Shared by the no-token path and the error path, so both clear the pro state as well as
        // returning false.
        IAPInfo.getInstance().setProState(false)
        return false
    }

    @SuppressLint("CheckResult")
    private fun refreshIap() {
        Log.g("isBCSign:" + isBcSigned + " , isSubscribe:" + PurchasePreferences.hasSubscription())
        // Skips the call while an earlier refresh subscription is still active, so checks do not
        // overlap.
        if (refreshDisposable != null && !requireNotNull(refreshDisposable).isDisposed) {
            return
        }
        // The check is always forced here, so the local cache is bypassed.
        refreshDisposable = checkIapObservable(true).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(IapUpdateConsumer, ErrorLogger)
    }

    fun registerAccountListener() {
        var onAccountLoginSucceed: AccountManager.UserInfoListener?
        if (cachedAccountListener == null) {
            onAccountLoginSucceed = AccountListener
            cachedAccountListener = onAccountLoginSucceed
        }
        onAccountLoginSucceed = cachedAccountListener!!
        AccountManager.addUserInfoListener(onAccountLoginSucceed)
    }

    val isBcSigned: Boolean
        get() {
            // Any non-null token counts as signed in, even an empty one.
            return AccountManager.getAccountToken() != null
        }

    /**
     * Carries the caller's force flag into the flatMap, where only the signed-in branch uses it.
     */
    private class BcSignMapper(private val force: Boolean) : Function<Boolean, Single<Boolean>> {
        override fun apply(t: Boolean): Single<Boolean> {
            return onBcSignResult(t)
        }

        fun onBcSignResult(isBcSign: Boolean): Single<Boolean> {
            if (!isBcSign) {
                return Single.just(restoreFalse())
            }
            return fetchIapStatus(this.force)
        }
    }

    private object ErrorFallback : Function<Throwable, Boolean> {
        override fun apply(t: Throwable): Boolean {
            return onErrorReturnFalse(t)
        }

        fun onErrorReturnFalse(it: Throwable): Boolean {
            Log.g(it)
            return restoreFalse()
        }
    }

    private object AccountListener : AccountManager.UserInfoListener {
        /**
         * The info argument is ignored; any user-info change triggers a refresh.
         */
        override fun onUserInfoChanged(info: UserInfo?) {
            refreshIap()
        }
    }

    private object IapUpdateConsumer : Consumer<Boolean> {
        @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        override fun accept(t: Boolean?) {
            onIapFetched(t)
        }

        @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun onIapFetched(isSubscribed: Boolean?) {
            updateIap(PurchasePreferences.hasSubscription())
        }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            logError(t)
        }

        fun logError(e: Throwable?) {
            Log.g(e)
        }
    }

    private object ResultExtractor : Function<UserInfo.CheckIAPResponse, ArrayList<UserInfo.CheckIAPInfo>> {
        override fun apply(t: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
            return unpackResponse(t)
        }

        fun unpackResponse(response: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
            Log.g("Receive server response : " + response + " ")
            // Returns the server's list as it is, so an empty list reaches parseBcResult
            // unchanged.
            return response.results
        }
    }

    private object ResultParser : Function<ArrayList<UserInfo.CheckIAPInfo>, Boolean> {
        override fun apply(t: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
            return translateResponse(t)
        }

        fun translateResponse(it: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
            return parseBcResult(it)
        }
    }
}
