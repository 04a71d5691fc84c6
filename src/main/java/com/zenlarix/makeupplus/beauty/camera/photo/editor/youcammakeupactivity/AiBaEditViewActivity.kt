/*
 * Shows an AI beauty try-look panel on top of the base edit view, then sends the chosen look to a
 * share page. initViews resets the makeup mode, builds the try-look fragment with an optional look
 * id from the launching intent, and wires the buttons. The fragment is attached only later, when
 * the fragment-switch consumer closes both panels, swaps the fragment into its container and sets
 * the mode to LOOKS. Back and save do nothing until the fragment reports that its default look is
 * selected. On save, the current look image is loaded, and success opens the share page while
 * failure is logged.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.EventUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiBaTryLookFragment
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.viewer.ViewerHelper
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.ymk.model.MakeupMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import w.dialogs.AlertDialog

class AiBaEditViewActivity : EditViewActivity() {

    private lateinit var saveButton: View
    private lateinit var backButton: View
    /**
     * Created in initViews; the switch consumer and isTryLookReady both read it, so they must not
     * run before initViews or the lateinit access throws.
     */
    private lateinit var tryLookFragment: AiBaTryLookFragment

    override fun setContentLayout() {
        setContentView(R.layout.activity_edit_view_ai_ba)
    }

    override fun initViewer() {
        val config = ImageViewer.Config()
        config.fitOption = ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
        this.viewerHelper = ViewerHelper(this, config)
    }

    override fun initViews() {
        // Starts in UNDEFINED mode; the mode moves to LOOKS only once the consumer from
        // createFragmentSwitchConsumer has placed the fragment.
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true)

        this.backButton = findViewById<View>(R.id.backButton)!!
        this.saveButton = findViewById<View>(R.id.saveButton)!!

        this.tryLookFragment = AiBaTryLookFragment()
        val tryLookId = intent.getStringExtra("AI_BA_TRY_LOOK_ID")

        val arg = Bundle()
        // A missing or empty extra leaves the arguments bundle empty, so the fragment gets no look
        // id rather than a blank one.
        if (!TextUtils.isEmpty(tryLookId)) {
            arg.putString("AI_BA_TRY_LOOK_ID", tryLookId)
        }
        this.tryLookFragment!!.arguments = arg

        setupClickListeners()

        // Runs last in initViews, so the viewer ignores input while the try-look panel is in use.
        disableViewer()
    }

    override fun onImageReady() {

    }

    override fun onImageLoadFailed() {

    }

    override fun disableViewer() {
        val viewer = panZoomViewer
        // If panZoomViewer is null this is a no-op rather than a crash.
        viewer?.isEnabled = false
    }

    override fun createFragmentSwitchConsumer(): Consumer<Any> {
        return object : Consumer<Any> {
            @Throws(Exception::class)
            override fun accept(bin: Any) {

                // Both panels are closed before the replace, so the try-look fragment is the only
                // panel left open when the mode switches to LOOKS.
                panels
                    .primaryPanel
                    .close()
                panels
                    .secondaryPanel
                    .close()

                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                ft.replace(
                    R.id.aiBaTryLookFragment,
                    this@AiBaEditViewActivity.tryLookFragment
                )
                // The commit still happens if the activity state was already saved, at the cost
                // that the transaction may be lost on restore.
                ft.commitAllowingStateLoss()

                StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true)
            }
        }
    }

    override fun getImageUrl(): Any? {
        // Null when the launcher passed no "imageURL" extra.
        return intent.getStringExtra("imageURL")
    }

    override fun handleBack(): Boolean {
        // Returns true either way; goBack runs only after the default look is selected, so back
        // presses before that are swallowed.
        if (!isTryLookReady) return true
        goBack()
        return true
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener(clickListenerFactory.wrap(object : View.OnClickListener {
            override fun onClick(v: View) {

                // A failed permission check stops the back action before handleBack runs.
                if (!PermissionChecker.check(this@AiBaEditViewActivity).pass()) {
                    return
                }
                handleBack()
            }
        }))

        saveButton.setOnClickListener(clickListenerFactory.wrap(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Saving before the default look is selected does nothing.
                if (!isTryLookReady) return

                // The current look's image is read at click time, so the latest selection is the one saved.
                val currentLookPath = AiBaCache.getCurrentLookPath()
                AiBaCache.loadImage(this@AiBaEditViewActivity, currentLookPath)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        object : Consumer<Bitmap> {
                            @Throws(Exception::class)
                            override fun accept(bitmap: Bitmap) {
                                EventUnit.showBeforeCollage()
                                val intent = Intent(
                                    this@AiBaEditViewActivity,
                                    SharePageWebViewActivity::class.java
                                )
                                    .putExtra("HideTopBar", true)
                                    .putExtra(
                                        "RedirectUrl",
                                        ConsultationConfig.getSharePageUrl()
                                    )
                                    .putExtra("EVENT_PREFIX", "cosmetic")
                                startActivity(intent)
                            }
                        },
                        object : Consumer<Throwable> {
                            @Throws(Exception::class)
                            override fun accept(throwable: Throwable) {
                                Log.e(TAG, "save image error" + throwable)

                                // The dialog appears only when the network is down; any other load
                                // error is just logged.
                                if (!YMKNetworkAPI.isNetworkConnected()) {
                                    AlertDialog.AlertDialogBuilder(this@AiBaEditViewActivity)
                                        .setDefaultStyle()
                                        .setMessage(R.string.network_not_available)
                                        .setPositiveButton(R.string.dialog_Ok, { dialogInterface, i -> dialogInterface.dismiss() })
                                        .show()
                                }
                            }
                        }
                    )
            }
        }))
    }

    private val isTryLookReady: Boolean get() {
        // Read from the fragment on each access and not cached, so it always reflects the current
        // selection.
        return tryLookFragment.isDefaultLookSelected()
    }

    companion object {
        private const val TAG = "AiBaEditViewActivity"
    }
}
