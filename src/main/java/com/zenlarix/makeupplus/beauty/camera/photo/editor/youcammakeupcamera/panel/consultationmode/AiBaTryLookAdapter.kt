/*
 * A RecyclerView adapter that lists suggested looks, each with a thumbnail and a percentage, and
 * that downloads and applies the chosen look on the camera. resolveLookId asks PanelDataCenter
 * whether the look that AiBaCache maps the id to is ready. If it isn't, downloadLook fetches the
 * zip, and its parsing callback records the mapping from the requested id to the template's look
 * id in AiBaCache. Download progress reaches a ProgressListener on the UI thread;
 * RecyclerProgressListener finds the row's holder by lookId and updates its bar. applyLook reads
 * the same AiBaCache mapping, builds and applies the effect, and uses the adapter's current
 * selection to drop results that are no longer wanted.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiBaTryLookAdapter.LookItem
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode.AiBaTryLookAdapter.LookViewHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.ResetIconCameraCtrl
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.BasePanelFragment
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.BaseViewHolder
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.ViewTypeFactory
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper
import com.pf.common.network.NetworkTaskManager
import com.pf.common.utility.Log
import com.pf.common.rx.RxSchedulers
import com.pf.common.concurrent.FluentFuture
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * There is one view type, LOOK, and getItemViewType returns its ordinal for every position.
 */
open class AiBaTryLookAdapter constructor(activity: Activity, items: List<LookItem>) : ListRecyclerViewAdapter<LookItem, LookViewHolder>(activity, listOf(*ViewType.values())) {

    companion object {
        private const val TAG = "AiBaTryLookAdapter"
    }

    init {
        replaceItems(items)
    }

    override fun getItemViewType(position: Int): Int {
        return ViewType.LOOK.ordinal
    }

    override fun onBindViewHolder(holder: LookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Both the activated and selected states follow the base adapter's selection, so the item
        // layout's state drawables can react to either.
        holder.itemView.isActivated = isItemSelected(position)
        holder.itemView.isSelected = isItemSelected(position)

        val lookItem = getItemAt(position) as LookItem
        holder.bind(lookItem)
    }

    /**
     * Emits the id to apply: the given lookId when the look is already usable, otherwise whatever
     * downloadLook emits. The result is delivered on the main thread.
     */
    fun resolveLookId(
        activity: Activity,
        lookId: String,
        zipUrl: String,
        downloadProgressListener: ProgressListener
    ): Single<String> {
        // The lookup goes through AiBaCache, so a look downloaded earlier is found under its
        // template id. Whatever the outcome, doFinally calls the listener's onComplete, which
        // hides the row's bar after success, error or disposal.
        return if (activity !is BaseFragmentActivity) {
            Single.error(Throwable("activity isn't BaseFragmentActivity"))
        } else PanelDataCenter.getLookObservable(AiBaCache.getLookIdForResponse(lookId))
            .flatMap(Function<YMKPrimitiveData.LookData, SingleSource<String>> { look ->
                if (PanelDataCenter.isLookReady(look) && PanelDataCenter.isLookIdValid(look.guid)) {
                    // If the look is ready and has a valid id, the given id is emitted
                    // unchanged and nothing is downloaded.
                    Single.just(lookId)
                } else downloadLook(activity, lookId, zipUrl, downloadProgressListener)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(DownloadCompleteRunnable(downloadProgressListener))
    }

    /**
     * Runs in the background: it loads the LookData on the io scheduler, downloads any missing
     * components, builds an effect config and applies it to the camera. The subscription belongs
     * to the activity's disposables, and the session scope closes when the look stream ends.
     * Nothing happens unless activity is a BaseFragmentActivity.
     */
    fun applyLook(activity: Activity, aiBaTryLookCameraCtrl: ResetIconCameraCtrl, lookId: String) {
        val downloadedLookId = AiBaCache.getLookIdForResponse(lookId)
        Log.b(TAG, "apply look with downloadedLookId: $downloadedLookId")
        if (activity is BaseFragmentActivity) {
            val activity = activity as BaseFragmentActivity
            val scope = activity.createDefaultSession()
            activity.addDisposable(
                PanelDataCenter.getLookObservable(downloadedLookId)
                    .observeOn(Schedulers.io())
                    .doFinally(scope::close)
                    .subscribe(Consumer<YMKPrimitiveData.LookData> { look ->
                        FluentFuture.from(DownloadMakeupHelper.checkLookAndDownloadMissingComponent(look))
                            .transformAsync(AsyncFunction<YMKPrimitiveData.LookData, ApplyEffectCtrl.EffectConfig> { _ -> BasePanelFragment.buildLookEffect(aiBaTryLookCameraCtrl.getCamera().getApplyEffectCtrl(), look) })
                            .transformAsync(AsyncFunction<ApplyEffectCtrl.EffectConfig, ApplyEffectCtrl.EffectConfig> { config ->
                                if ((getSelectedItem() as LookItem).lookId != lookId) {
                                    // If the selection has moved to another look while this work
                                    // ran, the chain is cancelled so a stale look isn't applied
                                    // over the newer one. Cancellation reaches onFailure and is
                                    // only logged.
                                    return@AsyncFunction Futures.immediateCancelledFuture()
                                }
                                // buildLookEffect is assumed to yield a non-null config at this point.
                                FluentFuture.from(aiBaTryLookCameraCtrl.getCamera().applyEffect(config!!))
                            })
                            .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectConfig> {
                                // Runs on the UI scheduler. Only after a successful apply is the
                                // look stored as current and its display name shown.
                                override fun onSuccess(config: ApplyEffectCtrl.EffectConfig) {
                                    if (config != null) {
                                        AiBaCache.setCurrentLookId(lookId)
                                        aiBaTryLookCameraCtrl.showMessage(PanelDataCenter.getDisplayName(config.lookName))
                                    }
                                }

                                override fun onFailure(t: Throwable) {
                                    Log.e(TAG, "apply look failed", t)
                                }
                            }, RxSchedulers.uiScheduler)
                    }, RxSchedulers.ERROR_CONSUMER)
            )
        }
    }

    /**
     * Starts a high-priority download of zipUrl for lookId. DownloadProgressConsumer forwards
     * progress to the listener on the UI thread, and TemplateLookIdCallback stores the lookId
     * mapping once the package is parsed.
     */
    fun downloadLook(activity: Activity, lookId: String, zipUrl: String, downloadProgressListener: ProgressListener): Single<String> {
        return DownloadMakeupHelper.TaskBuilder.forUrl(zipUrl, lookId)
            .withProgressConsumer(DownloadProgressConsumer(activity, downloadProgressListener))
            .withParsingCallback(TemplateLookIdCallback(lookId))
            .withPriority(NetworkTaskManager.TaskPriority.HIGH)
            .build()
            .download(true)
    }

    /**
     * A linear scan for the first item with a matching lookId. For example, items a, b, c with
     * lookId b give 1, and no match gives -1.
     */
    fun indexOfLook(lookId: String): Int {
        val count = itemCount
        if (count >= 0) {
            for (index in 0 until count) {
                if ((getItemAt(index) as LookItem).lookId == lookId) {
                    return index
                }
            }
        }
        return -1
    }

    enum class ViewType : ViewTypeFactory<LookViewHolder> {
        LOOK {
            override fun createViewHolder(inflater: LayoutInflater, group: ViewGroup?): LookViewHolder {
                return createLookViewHolder(inflater, group)
            }

            private fun createLookViewHolder(inflater: LayoutInflater, group: ViewGroup?): LookViewHolder {
                // The row is inflated with the parent's context and not attached, because the
                // RecyclerView attaches it itself.
                val view = LayoutInflater.from(group?.context).inflate(R.layout.item_ai_ba_try_look, group, false)
                return LookViewHolder(view)
            }
        }
    }

    /**
     * lookId ties a row to resolve, apply and the holder lookup. percent is shown as text, and
     * zipUrl is the download source when the look isn't ready.
     */
    class LookItem constructor(val lookId: String = "",
                               val imageUrl: String = "",
                               val percent: Int = 0,
                               val zipUrl: String = "") : ListRecyclerViewAdapter.Item

    /**
     * progress is a fraction of the download. onComplete marks the end of the resolve chain,
     * whether it succeeded or failed.
     */
    interface ProgressListener {
        fun onProgress(progress: Double)
        fun onComplete()
    }

    /**
     * The holder is looked up again on every callback rather than kept, because rows can be
     * recycled or rebound during a download. The weak reference keeps a running download from
     * holding the RecyclerView.
     */
    inner class RecyclerProgressListener(private val recyclerViewRef: WeakReference<RecyclerView>, private val lookId: String) : ProgressListener {

        override fun onProgress(progress: Double) {
            val holder = findHolder()
            if (holder != null) {
                // Converts the fraction to a truncated percent, so 0.456 becomes 45. Results
                // outside 0 to 100 are ignored by updateProgress.
                val percentage = (progress * 100).toInt()
                holder.updateProgress(percentage)
            }
        }

        override fun onComplete() {
            val holder = findHolder()
            if (holder != null) {
                holder.setProgressVisible(false)
            }
        }

        private fun findHolder(): LookViewHolder? {
            val recyclerView = recyclerViewRef.get()
            // Returns null when the RecyclerView has been collected or no holder is attached for
            // that position, so updates for off-screen rows are dropped.
            return if (recyclerView != null) recyclerView.findViewHolderForAdapterPosition(indexOfLook(lookId)) as LookViewHolder? else null
        }
    }

    /**
     * Views are looked up once when the holder is built; the !! makes a layout that lacks any of
     * the four ids fail right away.
     */
    class LookViewHolder constructor(itemView: View) : BaseViewHolder(itemView) {

        private val similarLookImage: ImageView = itemView.findViewById(R.id.similarLookImage)!!
        private val similarPercentText: TextView = itemView.findViewById(R.id.similarPercentText)!!

        private val progressBarContainer: View = itemView.findViewById(R.id.progressBarContainer)!!
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)!!

        @SuppressLint("SetTextI18n")
        fun bind(item: LookItem) {
            // Holders are recycled, so the bar is hidden and zeroed first; otherwise a row could
            // show another look's download. This row's own progress then arrives through
            // RecyclerProgressListener.
            resetProgress()
            Glide.with(similarLookImage)
                .load(item.imageUrl)
                .apply(RequestOptions().placeholder(R.drawable.store_natural_default))
                .into(similarLookImage)
            // A percent of 87 is shown as 87%.
            similarPercentText.text = item.percent.toString() + "%"
        }

        fun setProgressVisible(visible: Boolean) {
            progressBarContainer.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }

        fun updateProgress(progress: Int) {
            // Values outside 0 to 100 leave the bar unchanged.
            if (progress < 0 || progress > 100) return

            // The first valid update makes the bar visible, so a row shows the bar only once its
            // progress starts.
            if (progressBarContainer.getVisibility() != View.VISIBLE) {
                setProgressVisible(true)
            }

            progressBar.progress = (progress)
        }

        private fun resetProgress() {
            setProgressVisible(false)
            progressBar.progress = (0)
        }
    }
}
