/*
 * Shows similar looks in edit mode and applies the chosen one to the photo being edited. When
 * similar looks arrive, the fragment swaps in an AiBaTryLookEditAdapter whose tap listener selects
 * a new position. selectLook highlights and scrolls to the item, downloads the look, then loads
 * the large preview and passes the id to the adapter's applyLook2. On a download error with no
 * network, it moves the selection back to the last applied look and shows an alert.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode

import android.content.DialogInterface
import android.text.TextUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AiBaCache
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.Log
import w.dialogs.AlertDialog
import java.lang.ref.WeakReference

class AiBaTryLookFragment : AiBaTryLookFragment2() {

    override fun showSimilarLooks(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        // With no attached activity, the previous adapter stays in place.
        if (activity != null) {
            aiBaTryLookAdapter = AiBaTryLookEditAdapter(activity!!, similarLooks)
            aiBaTryLookAdapter.setTriggerListener(ViewHolderFactories.ItemTriggerListener { sender ->
                val selectedPosition = aiBaTryLookAdapter.selectedPosition
                // Tapping the item that is already selected does nothing, so the same look is not
                // downloaded and applied twice.
                if (selectedPosition != sender.adapterPosition) {
                    selectLook(sender.adapterPosition)
                }
                true
            })
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    override fun selectLook(position: Int) {
        // The selection is set first, so selectedItem here and the selection check inside
        // applyLook2 both see this position.
        aiBaTryLookAdapter.setSelectedPosition(position)
        // get look information
        val look = aiBaTryLookAdapter.selectedItem
        RecyclerViewUtils.scrollToPosition(aiBaTryLookRecyclerView, position)
        //show look id title
        showLookIdDebug(look.lookId)
        // The subscription joins the fragment's disposables, and the progress listener holds the
        // list only through a WeakReference, so it does not keep the view alive.
        disposables.add(aiBaTryLookAdapter.downloadLook(activity!!,
                look.lookId,
                look.zipUrl,
                aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), look.lookId)).subscribe(
                io.reactivex.functions.Consumer<String?> { s ->
                    // request large image
                    if (!TextUtils.isEmpty(s)) {
                        // The preview is loaded only when the download emits a non-empty id, and
                        // it crossfades into largeLookImage.
                        GlideApp.with(activity!!).load(look.imageUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()).into(largeLookImage)
                        // applyLook2 gets the emitted id s rather than look.lookId, and it
                        // compares that id against the selected item before applying.
                        Log.d("AiBaTryLookFragment", "use look with lookId: $s")
                        (aiBaTryLookAdapter as AiBaTryLookEditAdapter).applyLook2(activity!!, s!!)
                    }
                },
                io.reactivex.functions.Consumer<Throwable> { e ->
                    Log.e("AiBaTryLookFragment", "use look error: ", e)
                    // While the network is up, a failure is only logged, and the selection stays
                    // on the item that failed.
                    val isNetworkConnected = YMKNetworkAPI.isNetworkConnected()
                    if (!isNetworkConnected) {
                        // With no network, the highlight goes back to the look AiBaCache last
                        // recorded as applied, so the list matches the image on screen.
                        val appliedPosition = aiBaTryLookAdapter.indexOfLook(AiBaCache.getCurrentLookId())
                        aiBaTryLookAdapter.setSelectedPosition(appliedPosition)
                        AlertDialog.AlertDialogBuilder(activity!!)
                                .useDefaultStyle()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                                .show()
                    }
                }))
    }
}
