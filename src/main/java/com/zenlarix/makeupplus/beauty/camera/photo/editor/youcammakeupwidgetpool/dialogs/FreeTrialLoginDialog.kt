/*
 * A free-trial sign-in screen whose back button, back key and start-trial button are forwarded to
 * an optional Lifecycle. onCreate fills the gradient headlines, binds the login icons to the
 * listener fields, wires the buttons and renders the terms and privacy links from HTML. It also
 * marks the login source as free trial. dismiss drops the lifecycle and releases the Android
 * helper before closing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs

import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyberlink.beautycircle.controller.clflurry.LoginSourceEvent
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.Lifecycle
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.GradientTextSpan
import com.pf.common.android.AndroidHelper
import com.pf.common.utility.ResUtils
import w.AutoResizeTextView
import w.dialogs.BaseDialog
import java.util.Locale

class FreeTrialLoginDialog protected constructor() :
        BaseDialog(null, 0) {
    private lateinit var mRoot: View

    var lifecycle: Lifecycle? = null
        private set

    private lateinit var mAndroidHelper: AndroidHelper

    private var haveAccountListener: View.OnClickListener? = null
    private var emailLoginListener: View.OnClickListener? = null
    private var fbLoginListener: View.OnClickListener? = null
    private var moreListener: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The helpers below read mRoot, so they must run after this assignment.
        mRoot = contentView()

        var textView: TextView = mRoot.findViewById<TextView>(R.id.free_login_point_backup)!!
        setTitleWithGradient(textView, R.string.free_trial_login_point_auto)
        textView = mRoot.findViewById<TextView>(R.id.free_login_point_auto)!!
        setTitleWithGradient(textView, R.string.free_trial_login_point_backup)

        bindClickListeners()
        setupButtons()
        setupTerms()

        // The back key is consumed and reported as onStop instead of closing the dialog. Closing
        // is therefore left to whoever owns the lifecycle.
        setOnKeyListener { dlg, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                lifecycle?.onStop()
                return@setOnKeyListener true
            }
            false
        }

        // This is set on every create, so login events that follow in this flow report this
        // source.
        LoginSourceEvent.source = "free_trial"
    }

    /**
     * Both actions do nothing while lifecycle is null, for example after dismiss.
     */
    private fun setupButtons() {
        //back button
        mRoot.findViewById<ImageView>(R.id.free_login_back)!!.setOnClickListener {
            lifecycle?.onStop()
        }

        //start trial
        mRoot.findViewById<AutoResizeTextView>(R.id.free_login_start_trial)!!.setOnClickListener {
            lifecycle?.onStart()
        }
    }

    private fun setupTerms() {
        //Terms of Use and Privacy Policy
        var termView: PostContentTextView = mRoot.findViewById<PostContentTextView>(R.id.free_login_term_use)!!
        termView.text = Html.fromHtml(getFormattedTerms(R.string.free_trial_user_profile_terms, R.string.bc_url_terms_of_service))
        mRoot.findViewById<PostContentTextView>(R.id.free_login_term_use)!!.setLinkBcSession(false)

        termView = mRoot.findViewById<PostContentTextView>(R.id.free_login_privacy_policy)!!
        termView.text = Html.fromHtml(getFormattedTerms(R.string.free_trial_user_profile_privacy, R.string.bc_url_privacy_policy))
        mRoot.findViewById<PostContentTextView>(R.id.free_login_privacy_policy)!!.setLinkBcSession(false)
    }

    /**
     * The URL string is formatted first and then inserted as the argument of the text pattern,
     * using the US locale. setupTerms parses the result with Html.fromHtml.
     */
    private fun getFormattedTerms(textResId: Int, urlResId: Int): String {
        return String.format(Locale.US, ResUtils.getString(textResId), String.format(ResUtils.getString(urlResId), Locale.US))
    }

    /**
     * Spans the whole text with a GradientTextSpan built from the t2dp and t5dp dimension
     * resources.
     */
    private fun setTitleWithGradient(textView: TextView, stringId: Int) {
        val text = hostActivity().getText(stringId)
        val gradientText = SpannableString(text)
        gradientText.setSpan(GradientTextSpan(ResUtils.getDimensionPixelSize(R.dimen.t2dp), ResUtils.getDimensionPixelSize(R.dimen.t5dp)), 0, text.length, 0)
        textView.text = gradientText
    }

    /**
     * The listener fields are read at this point, so values assigned after onCreate never reach
     * the views. A null field leaves its view without a click handler.
     */
    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.free_trial_login_more)!!.setOnClickListener(moreListener)
        findViewById<ImageView>(R.id.free_trial_fb_login)!!.setOnClickListener(fbLoginListener)
        findViewById<ImageView>(R.id.free_trial_email_login)!!.setOnClickListener(emailLoginListener)
        findViewById<TextView>(R.id.free_trial_have_an_account)!!.setOnClickListener(haveAccountListener)
    }

    /**
     * lifecycle is cleared first, so any later back or start-trial action becomes a no-op.
     */
    override fun dismiss() {
        lifecycle = null
        mAndroidHelper.release()
        super.dismiss()
    }
}
