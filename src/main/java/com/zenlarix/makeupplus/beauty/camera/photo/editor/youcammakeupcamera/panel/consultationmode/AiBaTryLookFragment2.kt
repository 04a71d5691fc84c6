/*
 * Shows recommended looks from a cached analysis response, lets the user pick one, downloads and
 * applies it to the camera, and shows its large image in a sliding side panel. Data moves from
 * SimilarLooksLoader on an IO thread, through loadSimilarLooks, into showSimilarLooks, which
 * builds the adapter. selectLookFromArguments then picks the first look, and selectLook downloads
 * and applies it. The adapter, the animators and the camera control are lateinit, so members that
 * read them only work after the list has loaded, and setCameraCtrl must be called before a
 * download completes. Every subscription goes into one CompositeDisposable that is cleared with
 * the view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ResetIconCameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiBaTryLookAdapter.LookItem
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.DimensionUtils
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import w.dialogs.AlertDialog

/**
 * Open so that subclasses can override showSimilarLooks and selectLook; both read and write the
 * adapter's selection.
 */
open class AiBaTryLookFragment2 : Fragment() {
    lateinit var aiBaTryLookRecyclerView: RecyclerView
    private lateinit var largeLookContainer: View
    private lateinit var largeLook: View
    lateinit var largeLookImage: ImageView
    private lateinit var openImageBtn: View
    private lateinit var closeImageBtn: View
    lateinit var baseSupport: BaseFragmentActivity.Support
    private lateinit var closeAnimation: ObjectAnimator
    private lateinit var openAnimation: ObjectAnimator
    lateinit var aiBaTryLookAdapter: AiBaTryLookAdapter
    private lateinit var rootView: View
    private lateinit var aiBaTryLookCameraCtrl: ResetIconCameraCtrl
    /**
     * Holds the list load and every look download so onDestroyView can drop them together.
     */
    protected val disposables = CompositeDisposable()
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Uses the host's own Support when the host is a BaseFragmentActivity, and otherwise wraps
        // the activity in a new one.
        if(activity is BaseFragmentActivity)
            baseSupport=(activity as BaseFragmentActivity).support
        else
            baseSupport=BaseFragmentActivity.Support(activity!!);
            // Runs after either branch, not only the else, because the else takes just the single
            // assignment before it. Android calls onCreateView before onActivityCreated, so the
            // views this load touches already exist.
            this.loadSimilarLooks()
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.ai_ba_try_look_fragment_layout, container, false)
        aiBaTryLookRecyclerView = rootView.findViewById<View>(R.id.aiBaTryLookRecyclerView) as RecyclerView
        largeLookContainer = rootView.findViewById<View>(R.id.largeLookContainer) as View
        largeLook = rootView.findViewById<View>(R.id.largeLook) as View
        largeLookImage = rootView.findViewById<View>(R.id.largeLookImage) as ImageView
        openImageBtn= rootView.findViewById<View>(R.id.openImageBtn) as View
        closeImageBtn = rootView.findViewById<View>(R.id.closeImageBtn) as View
        return rootView
    }
    // The large look panel slides out to the left when closed and back in when opened.
    private fun setupAnimators() {
        // Closing slides the container left by its full width, from 0 to -LARGE_LOOK_WIDTH, and
        // opening reverses that.
        closeAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", 0f, -1 * LARGE_LOOK_WIDTH.toFloat())
        closeAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The buttons swap only when closing ends, but as soon as opening starts.
                openImageBtn.visibility = View.VISIBLE
                closeImageBtn.visibility = View.INVISIBLE
            }
        })
        closeAnimation.duration = 300
        openAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", -1 * LARGE_LOOK_WIDTH.toFloat(), 0f)
        openAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                openImageBtn.visibility = View.INVISIBLE
                closeImageBtn.visibility = View.VISIBLE
            }
        })
        openAnimation.duration = 300
    }
    fun setCameraCtrl(cameraCtrl: ResetIconCameraCtrl) {
        aiBaTryLookCameraCtrl = cameraCtrl
    }
    /**
     * Compares the look id cached in AiBaCache with the adapter's selection. It throws if called
     * before the list has loaded, because aiBaTryLookAdapter is still unset.
     */
    public fun isDefaultLookSelected(): Boolean {
        var currentLookId = AiBaCache.getCurrentLookId()
        var selectedLook = aiBaTryLookAdapter.selectedItem
        return currentLookId.equals(selectedLook.lookId)
    }
    private fun loadSimilarLooks() {
        disposables.add(
                fetchSimilarLooks()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<List<LookItem>> {
                            var looks:List<LookItem> = it;
                            Log.d("AiBaTryLookFragment", "prepare data success: " + looks)
                            showSimilarLooks(it)
                            // The selection has to follow showSimilarLooks, since
                            // selectLookFromArguments reads the adapter that showSimilarLooks
                            // creates.
                            selectLookFromArguments()
                            // The animators are built only here, so the click listener below,
                            // which starts them, is attached after they exist.
                            setupAnimators()
                            largeLookContainer.setOnClickListener({
                                // The open button's visibility is the panel state: visible means
                                // closed, so a tap opens the panel, and otherwise it closes it.
                                if (openImageBtn.visibility == View.VISIBLE) {
                                    openAnimation.start();
                                } else {
                                    closeAnimation.start();
                                }
                            });
                        }, PrepareErrorHandler()));

    }
    open fun showSimilarLooks(looks: List<LookItem>) {
        // Leaves the adapter unset when the fragment is detached. Later calls that read it would
        // then throw.
        if (getActivity() == null) {
            return
        }
        aiBaTryLookAdapter = AiBaTryLookAdapter(activity!!, looks)
        aiBaTryLookAdapter.setTriggerListener(object : ViewHolderFactories.ItemTriggerListener {
            override fun onTrigger(sender: ViewHolderFactories.BaseViewHolder): Boolean {
                val selectedPosition = aiBaTryLookAdapter.selectedPosition
                // Tapping the look that is already selected starts no new download. The listener
                // returns true in both cases.
                if (selectedPosition != sender.adapterPosition) {
                    selectLook(sender.adapterPosition)
                }
                return true
            }
        })
        aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
    }
    private fun selectLookFromArguments() {
        // Falls back to position 0 when there are no arguments, no ARG_LOOKID key, a null id, or
        // an id the adapter doesn't contain.
        var selectedIndex = 0
        val args = getArguments();
        if (args != null && args!!.containsKey(ARG_LOOKID)) {
            val lookId = args!!.getString(ARG_LOOKID)
            if (lookId != null) {
                val index = aiBaTryLookAdapter.indexOfLook(lookId)
                selectedIndex = if (index >= 0) index else 0
            }
        }

        selectLook(selectedIndex);
    }
    open fun selectLook(selectedIndex: Int) {
        // The adapter's selection moves before the download starts, so the list shows the new
        // choice even if the download fails.
        aiBaTryLookAdapter.selectedPosition = selectedIndex;
        var selectedLook = aiBaTryLookAdapter.getSelectedItem()
        RecyclerViewUtils.scrollToPosition(aiBaTryLookRecyclerView, selectedIndex);
        // Shows the look id only when debug is enabled.
        showLookIdDebug(selectedLook.lookId);
        disposables.add(
                aiBaTryLookAdapter.downloadLook(activity!!, selectedLook.lookId, selectedLook.zipUrl,
                        aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), selectedLook.lookId))
            	.subscribe({
                    // Applies the look only for a non-empty result. An empty string leaves the
                    // camera and large image unchanged.
                    if (!TextUtils.isEmpty(it)){
                        GlideApp.with(activity!!).load(selectedLook.imageUrl).transition(DrawableTransitionOptions().dontTransition()).into(largeLookImage);
                        Log.d("AiBaTryLookFragment", "use look with lookId: " + it);
                        // Uses aiBaTryLookCameraCtrl, so setCameraCtrl must have been called
                        // first.
                        aiBaTryLookAdapter.applyLook(activity!!, aiBaTryLookCameraCtrl, it!!);
                    }
                }, {
                   Log.e("AiBaTryLookFragment", "use look error: ", it);
                   // When there is no network, the selection moves back to the look id held in
                   // AiBaCache and a one-button dialog is shown. Other errors are only logged.
                   if (!YMKNetworkAPI.isNetworkConnected()) {
                       val index = aiBaTryLookAdapter.indexOfLook(AiBaCache.getCurrentLookId())
                       aiBaTryLookAdapter.selectedPosition = index
                       AlertDialog.AlertDialogBuilder(activity!!)
                       .setSingleButton()
                       .setMessage(R.string.network_not_available)
                       .setPositiveButton(R.string.dialog_Ok, { dialog, i -> dialog.dismiss() })
                       .show()
               }
           }
            ));
    }
    fun showLookIdDebug(lookId: String) {
        val instance = TestConfigHelper.getInstance()
        if (!instance.isDebugEnabled()) {
            return
        }

        // The !! throws if the layout has no debugMessage view.
        val debugMessage = rootView.findViewById<TextView>(R.id.debugMessage)!!
        debugMessage.visibility = View.VISIBLE
        debugMessage.text = "Look id: " + lookId
    }
    internal class PrepareErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            Log.e("AiBaTryLookFragment", "prepare data error: ", e);
        }
    }
    private fun fetchSimilarLooks(): Single<List<LookItem>> {
        // The loader runs only when this Single is subscribed, on the IO thread chosen in
        // loadSimilarLooks.
        return Single.fromCallable(SimilarLooksLoader())
    }
    public override fun onDestroyView()
    {
        // clear, unlike dispose, cancels pending work but leaves the container usable for a view
        // created again later.
        disposables.clear()
        super.onDestroyView()
    }
    public companion object {
        public const  val ARG_LOOKID = "AI_BA_TRY_LOOK_ID"
        /**
         * Read once when the companion is initialised, as a pixel size; both animators use it as
         * their travel distance.
         */
        private val LARGE_LOOK_WIDTH = DimensionUtils.getDimensionPixelSize(R.dimen.t95dp)
    }
    internal class SimilarLooksLoader : Callable<List<LookItem>> {
        public override fun call(): List<LookItem> {
            return buildSimilarLooks()
        }
        fun buildSimilarLooks(): List<LookItem> {
            var looks = ArrayList<LookItem>()
            // Kotlin's != calls equals here. A response equal to the default one gives an empty
            // list.
            if(AiBaCache.getCurrentResponse()!= AiBaCache.getDefaultResponse()) {
                var root = AiBaCache.getCurrentResponse();
                var basePath = root.basePath;
                for (look in root.recommendations) {
                    var likeID:String = look.id.toString();
                    // Turns the fraction into a truncated percentage: 0.873 becomes 87.3, then 87.
                    var similarity:Int = (look.similarity.toFloat() * 100).toInt()
                    // Plain string concatenation: basePath is joined to the relative path with no
                    // separator added.
                    var thumbnailUrl = basePath.plus(look.smallThumbnail);
                    var zipUrl = basePath.plus(look.zipUrl);
                    looks.add(LookItem(likeID, thumbnailUrl, similarity, zipUrl))
                }
            }
            return looks
        }
    }
}
