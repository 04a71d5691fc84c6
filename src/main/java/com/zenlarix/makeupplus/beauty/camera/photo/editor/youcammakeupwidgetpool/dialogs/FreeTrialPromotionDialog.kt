/*
 * A promotion dialog that invites the user to subscribe to unlock a named collection, with sign-up
 * and later buttons. Each button calls its optional listener and then always dismisses.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.pf.common.utility.ResUtils
import w.dialogs.BaseDialog
import java.util.Locale

class FreeTrialPromotionDialog(activity: Activity, collectionName: String) :
        BaseDialog(activity, R.layout.dialog_free_trial_promotion) {

    private var signUpClickListener: View.OnClickListener? = null
    private var laterClickListener: View.OnClickListener? = null

    private val collectionName: String

    init {
        this.collectionName = collectionName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPromotionMessage(collectionName)
        setupButtons()
    }

    /**
     * Inserts the collection name into the subscribe-to-unlock pattern, using US locale
     * formatting.
     */
    private fun setPromotionMessage(collectionName: String) {
        contentView().findViewById<TextView>(R.id.free_trial_promotion_message)!!.text =
                String.format(Locale.US, ResUtils.getString(R.string.free_trial_subscribe_to_unlock),
                        collectionName)
    }

    /**
     * The listeners are read at click time, so the setters work whether called before or after
     * onCreate. A null listener still lets the button dismiss the dialog.
     */
    private fun setupButtons() {
        val rootView = contentView()
        rootView.findViewById<TextView>(R.id.free_trial_promotion_sign_up)!!.setOnClickListener { v ->
            signUpClickListener?.onClick(v)
            dismiss()
        }

        rootView.findViewById<TextView>(R.id.free_trial_promotion_later)!!.setOnClickListener { v ->
            laterClickListener?.onClick(v)
            dismiss()
        }
    }

    fun setSignUpClick(laterClick: View.OnClickListener) {
        signUpClickListener = laterClick
    }

    fun setLaterClick(laterClick: View.OnClickListener) {
        laterClickListener = laterClick
    }

}
