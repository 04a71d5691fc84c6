/*
 * Shows the result of an AI beauty advisor scan: the user's photo, a watermark, and a three-column
 * grid of recommended looks built from the cached advisor response. onCreate inflates the layout,
 * and initViews wires the views, loads the photo and watermark, and sets up the grid. It then
 * builds the look list on an IO thread and, back on the main thread, creates the adapter and
 * selects the first look. Tapping a look marks it selected and opens a try-on screen, chosen by
 * whether the launch intent carries AI_BA_IMAGE_PATH.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiBaTryLookFragment2
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.adapter.AiResultPageAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.adapter.AiResultPageAdapter.ListItem
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.adapter.AiResultPageAdapter.LookData
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import w.PfImageView
import java.io.File
import java.util.concurrent.Callable

class AiBaResultPageActivity : BaseFragmentActivity() {

    // UI components
    private lateinit var backButton: View
    private lateinit var userPhoto: PfImageView
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var similarResultRecyclerView: RecyclerView

    // Adapter
    private lateinit var aiResultPageAdapter: AiResultPageAdapter

    // Main
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_result_page)

        // initViews must run before initBackButton, since it assigns backButton; reading a
        // lateinit field before it is assigned throws.
        initViews()
        initBackButton()
    }

    private fun initViews() {
        backButton = findViewById<View>(R.id.btnBack)!!
        userPhoto = findViewById<PfImageView>(R.id.userPhoto)!!
        defaultWatermark = findViewById<View>(R.id.consultation_watermark)!!
        brandWatermark = findViewById<ImageView>(R.id.consultation_watermark_with_brand)!!

        loadUserPhoto()
        updateWatermark()
        setupRecyclerView()

        // Prepare the look reference image data
        addDisposable(
            loadLookData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ lookList ->
                    Log.b(TAG, "prepare data success: $lookList")
                    // On failure this block is skipped and ErrorConsumer only logs, so the grid
                    // then never gets an adapter.
                    lookList?.let {
                        setupAdapter(it)
                        selectFirstLookItem()
                    }
                }, ErrorConsumer())
        )
    }

    private fun initBackButton() {
        backButton.setOnClickListener {
            // The screen closes only when PermissionChecker.of(this).pass() returns true;
            // otherwise the tap does nothing.
            if (PermissionChecker.of(this).pass()) {
                finish()
            }
        }
    }

    // Load the user photo
    private fun loadUserPhoto() {
        // If the extra is missing or empty, or the file does not exist, the photo view keeps
        // whatever the layout gives it.
        intent?.let {
            val imagePath = it.getStringExtra("AI_BA_AVATAR_IMAGE_PATH")
            if (!imagePath.isNullOrEmpty()) {
                val file = File(imagePath)
                if (file.exists()) {
                    userPhoto.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    // Set up the watermark
    private fun updateWatermark() {
        val brandWatermarkPath = QuickLaunchPreferenceHelper.QuickLaunchSettings.getBrandWatermarkPath()

        // Exactly one of the two watermark views ends visible, and null and empty paths both count
        // as no brand watermark.
        if (!brandWatermarkPath.isNullOrEmpty()) {
            // Brand watermark present - show it and hide the default watermark
            val uri = Uri.parse(brandWatermarkPath)
            brandWatermark.setImageURI(uri)
            brandWatermark.visibility = View.VISIBLE
            defaultWatermark.visibility = View.GONE
        } else {
            // No brand watermark - show the default watermark and hide the brand one
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.VISIBLE
        }
    }

    // Set up the RecyclerView
    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(this, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // SIMILAR_LOOK items take one of the three spans, so three looks share a row,
                    // while every other view type takes all three and fills a row. The lookup
                    // reads aiResultPageAdapter, which is assigned only in setupAdapter, and
                    // RecyclerView asks for span sizes only once it has an adapter.
                    return if (aiResultPageAdapter.getItemViewType(position) == AiResultPageAdapter.ViewType.SIMILAR_LOOK.ordinal) 1 else 3
                }
            }
        }

        similarResultRecyclerView = findViewById<RecyclerView>(R.id.similarResultRecyclerView)!!
        // With no item animator, selection changes redraw at once instead of animating.
        similarResultRecyclerView.itemAnimator = null
        similarResultRecyclerView.layoutManager = gridLayoutManager
    }

    // Create and set the adapter
    private fun setupAdapter(list: List<ListItem>) {
        aiResultPageAdapter = AiResultPageAdapter(this, list).apply {
            setTriggerListener(object : ViewHolderFactories.ItemTriggerListener {
                override fun onTrigger(sender: ViewHolderFactories.BaseViewHolder): Boolean {
                    // Position 0 is not a look, so taps there are ignored. Looks start at position
                    // 1, so position p maps to list[p - 1]; a tap at position 3 selects it and
                    // tries on list[2].
                    if (sender.adapterPosition != 0) {
                        aiResultPageAdapter.selectItem(sender.adapterPosition)
                        tryLook(list[sender.adapterPosition - 1].lookData.id)
                    }
                    // Returns true for every tap, position 0 included.
                    return true
                }
            })
        }

        similarResultRecyclerView.adapter = aiResultPageAdapter
    }

    /**
     * A look tapped is tried on the photo it was found for: a picked photo (the scan hands its
     * AI_BA_IMAGE_PATH on) opens the photo try-on, a camera shot the try-on camera.
     */
    private fun tryLook(lookId: String) {
        val imagePath = intent?.getStringExtra("AI_BA_IMAGE_PATH")
        val tryOn = if (imagePath.isNullOrEmpty()) Intent(this, AiBaTryLookCameraActivity::class.java)
                else Intent(this, AiBaEditViewActivity::class.java).putExtra("imageURL", imagePath)
        // The chosen look id goes into whichever intent was built, under the same key.
        startActivity(tryOn.putExtra(AiBaTryLookFragment2.ARG_LOOKID, lookId))
    }

    // Select the first look item
    private fun selectFirstLookItem() {
        // Position 1 is the first look, matching the p - 1 offset used when a look is tapped.
        aiResultPageAdapter.selectItem(1)
    }

    // Prepare the look data
    private fun loadLookData(): Single<List<ListItem>> {
        return Single.fromCallable(LookListCallable())
    }

    private class LookListCallable : Callable<List<ListItem>> {
        override fun call(): List<ListItem> {
            return buildLookList()
        }

        fun buildLookList(): List<ListItem> {
            val lookList = mutableListOf<ListItem>()
            // When the cached response equals the default one, no looks are added and an empty
            // list is returned.
            if (AiBaCache.getCurrentResponse() != AiBaCache.getDefaultResponse()) {
                with(AiBaCache.getCurrentResponse()) {
                    // basePath is just the response's basePath; each thumbnail URL is basePath
                    // followed directly by the item's smallThumbnail, with no separator added.
                    val basePath = with(this.basePath) { this }
                    this.recommendations
                            .forEach {
                                val lookId = it.id.toString()
                                // Similarity becomes a whole percentage by truncation: 0.873 gives
                                // 87.3, then 87.
                                val similarity = (it.similarity.toFloat() * 100).toInt()
                                val smallThumbnail = "$basePath${it.smallThumbnail}"
                                val postId = it.postId
                                val lookData = LookData(lookId, similarity, smallThumbnail, postId)
                                lookList.add(ListItem(lookData))
                            }
                }
            }
            return lookList
        }
    }

    // Rx subscription callback
    private class ErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            // Errors are only logged; there is no retry and no message to the user.
            logError(e)
        }

        private fun logError(e: Throwable) {
            Log.e(TAG, "prepare data error: ", e)
        }
    }

    companion object {
        // ----------------------------------------------
        // Tag
        private const val TAG = "AiBAResultPageActivity"
        // ----------------------------------------------
    }
}
