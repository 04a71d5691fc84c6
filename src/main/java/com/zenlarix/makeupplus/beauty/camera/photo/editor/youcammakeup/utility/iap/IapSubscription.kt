/*
 * Gson model for a subscription JSON object with purchaseId and token fields; decodeToken runs the
 * stored token through StringXORer.decode with the library key on every read.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.StringXORer

class IapSubscription {
    @SerializedName("purchaseId")
    var purchaseId: String? = null
        private set

    @SerializedName("token")
    private var token: String? = null


    val decodeToken: String
        get() = StringXORer.decode(this.token, StringXORer.XOR_KEY)

    companion object {

        fun fromJson(jsonString: String): IapSubscription {
            return Gson().fromJson<IapSubscription>(jsonString, IapSubscription::class.java)
        }
    }
}
