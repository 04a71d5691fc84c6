/*
 * Shows a three-column grid of sample photos from a downloaded promotion-page folder, and opens
 * the scan screen for the full-size image of the photo that is tapped. onCreate sets up the grid,
 * lists the matching files in name order, wraps each path in a PhotoItem and hands the items to
 * PhotoAdapter. The adapter's trigger listener maps a tapped holder's position back to its path.
 * Each cell loads its image through Glide and shows highlight state from the adapter's selected
 * position. Back and tap actions both pass a permission check first.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.pf.common.utility.PermissionChecker
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.Arrays

class AiBaPhotoPickerActivity : BaseFragmentActivity() {

    private lateinit var backButton: View
    private lateinit var photosRecyclerView: RecyclerView
    private lateinit var photoAdapter: PhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ai_ba_select_photo)

        // initViews must run before initBackButton because it assigns the lateinit backButton that
        // the listener is set on.
        initViews()
        initBackButton()
    }

    private fun initViews() {
        backButton = findViewById<View>(R.id.btnBack)!!
        setupRecyclerView()
        val sampleList = listSamplePaths()
        setupAdapter(sampleList)
    }

    private fun initBackButton() {
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!PermissionChecker.check(this@AiBaPhotoPickerActivity).pass()) {
                    return
                }
                finish()
            }
        })
    }

    private fun setupRecyclerView() {
        val photoGridLayoutManager = GridLayoutManager(this, NUM_COLUMNS)
        photosRecyclerView = findViewById<RecyclerView>(R.id.photosDisplayRecyclerView)!!
        // With no item animator, changes redraw cells in place without animation.
        photosRecyclerView.itemAnimator = null
        photosRecyclerView.layoutManager = photoGridLayoutManager
    }

    private fun setupAdapter(sampleList: List<String>) {
        // photoAdapter is assigned before the listener is attached, and the listener reads it only
        // at tap time, so the reference is valid.
        photoAdapter = PhotoAdapter(this, createPhotoItems(sampleList))

        photoAdapter.setTriggerListener(object : ViewHolderFactories.ItemTriggerListener {
            override fun onTrigger(sender: ViewHolderFactories.BaseViewHolder): Boolean {
                // The holder's position indexes back into the adapter list, so the item order here
                // must match the sorted path order.
                launchScanActivity(this@AiBaPhotoPickerActivity, photoAdapter.getItemAt(sender.getPosition()).path)
                return true
            }
        })
        photosRecyclerView.adapter = photoAdapter
    }

    private fun createPhotoItems(itemPathList:  List<String>): List<PhotoAdapter.PhotoItem> {
        val items = ArrayList<PhotoAdapter.PhotoItem>()
        for (itemPath in itemPathList) {
            items.add(PhotoAdapter.PhotoItem(itemPath))
        }
        return items
    }

    private fun listSamplePaths(): List<String> {
        val folder = File(PHOTO_FOLDER_PATH)
        // Keeps entries whose names contain "s.jpg", the form that launchScanActivity rewrites to
        // ".jpg". The lambda's first argument is the folder being listed. A folder not downloaded
        // yet lists no photos.
        val files = folder.listFiles(FilenameFilter{ file, s ->
            file.length() > 0 && s.contains("s.jpg")
        }) ?: return emptyList()

        // Files sort by pathname, and they all share one folder, so this is name order; for
        // example "a1s.jpg" comes before "b1s.jpg".
        Arrays.sort(files)
        val paths = ArrayList<String>()
        for (file in files) {
            paths.add(file.absolutePath)
        }
        return paths
    }

    class PhotoAdapter(activity: Activity, items:  List<PhotoAdapter.PhotoItem>)
        : ListRecyclerViewAdapter<PhotoAdapter.PhotoItem, PhotoAdapter.PhotoViewHolder>(activity, Arrays.asList(*PhotoAdapter.ViewType.values())) {


        init {
            replaceItems(items)
        }

        override fun onBindViewHolder(viewHolder: PhotoAdapter.PhotoViewHolder, position: Int) {
            super.onBindViewHolder(viewHolder, position)
            // Activated and selected both follow selectedPosition, so only the one matching cell
            // shows highlight states and rebinding clears the rest.
            viewHolder.itemView.isActivated = selectedPosition == position
            viewHolder.itemView.isSelected = selectedPosition == position

            val activity = activity
            val item = getItemAt(position)
            viewHolder.bindPhoto(activity, item)

        }

        /**
         * Holds one file path; items are compared by nothing else here, so duplicate paths would
         * show as separate cells.
         */
        class PhotoItem(path : String) : ListRecyclerViewAdapter.Item {
            val path = path
                get() {return field}
        }

        enum class ViewType : ViewHolderFactories.ViewTypeFactory<PhotoAdapter.PhotoViewHolder> {
            /**
             * PHOTO is the only view type, so every cell uses the same layout and holder.
             */
            PHOTO {

                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PhotoAdapter.PhotoViewHolder {
                    // The supplied inflater is not used; attachToRoot is false because
                    // RecyclerView adds the view itself.
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_aiba_sample_photo, parent, false)
                    return PhotoAdapter.PhotoViewHolder(view)
                }
            }
        }

        open class PhotoViewHolder(itemView: View) : ViewHolderFactories.BaseViewHolder(itemView) {

            private val photoImage: ImageView
            init {
                photoImage = itemView.findViewById<ImageView>(R.id.samplePhoto)!!
            }

            open fun bindPhoto(activity: Activity, item: PhotoAdapter.PhotoItem) {

                // Decodes in full ARGB_8888 colour, skips fade-in animation, and caches both the
                // source and the resized result on disk, so repeat scrolling avoids re-decoding.
                val requestOptions = RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
 
                Glide.with(activity).asBitmap()
                    .load(item.path)
                    .apply(requestOptions)
                    .into(photoImage)
            }
        }
    }

    companion object {
        private const val NUM_COLUMNS = 3
        /**
         * Evaluated once, when the class is initialized, from the brand config current at that
         * moment; later brand changes do not update it.
         */
        private val PHOTO_FOLDER_PATH = DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page" +
                "/" + ActionUrlHelper.getPromotionPageGuid(ConsultationModeUnit.getCurrentBrandConfig().actionUrl) + "/assets/images/aiba/"

        private fun launchScanActivity(context: Activity, filePath: String) {
            if (!PermissionChecker.check(context).pass()) {
                return
            }
            val scanIntent = Intent(context, AiBaPhotoScanActivity::class.java)
            // Each "s.jpg" in the path becomes ".jpg", turning a thumbnail name into the full
            // image name; for example "look01s.jpg" becomes "look01.jpg". The scan screen is also
            // told that the image is a sample.
            scanIntent.putExtra("AI_BA_IMAGE_PATH", filePath.replace("s.jpg", ".jpg"))
            scanIntent.putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
            context.startActivity(scanIntent)

        }
    }
}
