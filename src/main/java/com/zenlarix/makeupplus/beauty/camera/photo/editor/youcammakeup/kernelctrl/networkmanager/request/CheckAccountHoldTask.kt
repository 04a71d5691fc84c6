/*
 * Builds a short-lived RS256-signed JWT that describes the stored account-hold subscription, and
 * declares AccountHoldStatus, a Gson model for a reply code that defaults to 300 when it is built
 * without arguments. createToken reads the saved subscription and optional order id from
 * PurchasePreferences and turns them into claims. It sets the expiry five minutes ahead and signs
 * with the private key that loadSigningKey rebuilds from an encrypted string resource.
 * Account-hold info must be stored before createToken is called.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networkmanager.request

import com.android.vending.billing.util.Base64
import com.android.vending.billing.util.Base64DecoderException
import com.google.gson.annotations.SerializedName
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.PurchasePreferences
import com.perfectcorp.billing.StringCipher
import com.perfectcorp.model.Model
import com.pf.common.utility.DimensionUtils
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar
import java.util.HashMap

object CheckAccountHoldTask {
    data class AccountHoldStatus(
        @SerializedName("code")
        private val code: Int = 300
    ) : Model()

    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun createToken(): String {
        /**
         * The Calendar advanced here is the receiver of run, so `time` below is the expiry: a call
         * at 10:00 gives a token that expires at 10:05.
         */
        Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }.run {
            // The `!!` throws NullPointerException when no account-hold info is stored; the same
            // happens for a null purchaseId below.
            val iapSubscription = PurchasePreferences.getAccountHoldInfo()!!
            val map = HashMap<String, Any>().apply {
                put("packageName", "com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup")
                put("subscriptionId", iapSubscription.purchaseId!!)
                put("token", iapSubscription.decodeToken)
                // The orderId claim is added only when an order id is stored, so tokens without
                // one simply lack that key.
                if (PurchasePreferences.getOrderId() != null) {
                    put("orderId", PurchasePreferences.getOrderId())
                }
            }
            // Issued-at uses a fresh Calendar, so it is the current time, not the advanced expiry
            // time.
            return Jwts.builder()
                .setIssuer("ymk")
                .setAudience("perfectcorp")
                .setSubject("iap_account_hold")
                .setIssuedAt(Calendar.getInstance().time)
                .setExpiration(time)
                .addClaims(map)
                .signWith(loadSigningKey(), SignatureAlgorithm.RS256)
                .compact()
        }
    }

    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun loadSigningKey(): Key {
        // The resource string is decrypted with StringCipher and then Base64-decoded into raw key
        // bytes, and a malformed value throws Base64DecoderException.
        val decodedKey = R.string.iap_account_hold.run(DimensionUtils::getString)
            .let { Base64.decode(StringCipher.decrypt(it, StringCipher.KEY)) }
        return decodedKey.run {
            // The bytes must be a PKCS#8-encoded RSA private key, otherwise generatePrivate throws
            // InvalidKeySpecException.
            val keyFactory = KeyFactory.getInstance("RSA")
            val keySpec = PKCS8EncodedKeySpec(decodedKey)
            keyFactory.generatePrivate(keySpec)
        }
    }
}
