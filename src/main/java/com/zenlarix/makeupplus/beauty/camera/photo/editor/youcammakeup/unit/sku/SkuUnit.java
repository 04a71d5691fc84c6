/*
 * Wires SKU list widgets to the handlers behind their more-info, buy, free-sample, community,
 * expand, dismiss and delete controls. attachWidgetFull builds one SkuItemTriggerListener per
 * action. On a tap, each listener resolves the tapped item and its event feature, reports to the
 * panel listener, runs an optional completion, then checks the network before delegating to the
 * ItemAction chosen at construction. Panel reporting and the action itself each check the shared
 * PassCondition guard, while the completion runs regardless. Deletion asks PanelDataCenter
 * asynchronously whether the item is in use, confirms with a dialog if so, then shifts the
 * selection, deletes from the database and removes the row.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExtraDownloadActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationSkuActionHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ItemBase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Observable;

import java.net.URI;

import w.BarrierView;
import w.dialogs.AlertDialog;

/**
 * 「試用包裝」、「購物車」、「詢問顧問」、「推薦」的的相關 action 集中處理
 */
public class SkuUnit {
    /**
     * Supplies the activity, the listener for download and click callbacks, and startIntent.
     */
    private final SkuPanel panel;
    private ItemAction itemAction;
    /**
     * Read at every trigger, not at attach time, so setGuard also affects widgets that are already
     * attached.
     */
    private PassCondition guard = PassCondition.ALWAYS;

    public SkuUnit(SkuPanel panel) {
        this.panel = panel;
        initItemAction();
    }

    /**
     * A null action falls back to the same quick-launch-based choice as the one-argument
     * constructor.
     */
    public SkuUnit(SkuPanel panel, ItemAction action) {
        this.panel = panel;
        if (action != null) {
            this.itemAction = action;
        } else {
            initItemAction();
        }
    }

    /**
     * The panel listener is told about the download before the intent is built; the download
     * screen opens with use-after-download on and with back-to-main and hide-new-tab both off.
     */
    public final void openCategoryDownload(CategoryType categoryType, String title) {
        panel.getListener().onDownload();

        long categoryId = CategoryType.toCategoryId(categoryType);
        Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryId);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", title);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", categoryType);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);

        DownloadUseUtils.setUseAfterDownload(intent, true);

        this.panel.startIntent(intent);
    }

    private void initItemAction() {
        // Evaluated once per unit, so toggling quick launch later does not change the handler of
        // an existing unit.
        this.itemAction = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? new ConsultationSkuActionHandler() : new GenericItemAction();
    }

    public void setGuard(PassCondition guard) {
        this.guard = guard;
    }

    /**
     * Shorthand for attachWidgetFull with no completion, no custom buy listener and no subtype;
     * the next two overloads each fill in one of these.
     */
    public <T extends ItemBase<?, ?>> T attachWidget(T widget) {
        return attachWidgetFull(widget, null, null, null);
    }

    public <T extends ItemBase<?, ?>> T attachWidgetWithType(T widget, ItemSubType subType) {
        return attachWidgetFull(widget, null, null, subType);
    }

    public <T extends ItemBase<?, ?>> T attachWidgetWithBuyListener(T widget, ViewHolderFactories.ItemTriggerListener customBuyListener) {
        return attachWidgetFull(widget, null, customBuyListener, null);
    }

    /**
     * Installs only expand, dismiss and delete handling; the action listeners come from
     * attachWidgetFull.
     */
    public <T extends ItemBase<?, ?>> T attachTouchListener(T widget, SkuUnit.TouchInterceptor interceptor) {
        widget.setOnExpandListener(new ViewHolderFactories.ItemTriggerListener() {
            // Handed to the interceptor each time the buy list expands; the boolean p marks a
            // touch outside the barrier, which passes through unconsumed.
            private final BarrierView.OnBarrierTouchListener touchListener = (v, e, p) -> {
                boolean outside = p;
                if (outside) {
                    return false;
                }
                interceptor.onBlocked();
                // if not blocking mode, hide the buy list
                if (!interceptor.isBlocking()) {
                    widget.hideBuyList();
                }
                // consume the touch event
                return true;
            };

            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                interceptor.setListener(touchListener);
                return true;
            }
        });

        // Dismissing notifies the interceptor as an inside touch does, but it never hides the buy
        // list itself.
        widget.setOnDismissListener((holder) -> {
            interceptor.onBlocked();
            return true;
        });

        // The same listener handles every row; the row is identified from the holder position at
        // tap time.
        widget.setOnDeleteListener(new DeleteItemListener(widget, interceptor));

        return widget;
    }

    static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    /**
     * Each on* helper reads the activity from the panel at call time and forwards it, with the
     * item, to itemAction.
     */
    private void onPurchase(SkuUnit2.CachedItem<?> holder) {
        itemAction.openShoppingCart(getActivity(), holder);
    }

    private void onFreeSample(SkuUnit2.CachedItem<?> holder) {
        itemAction.openFreeSample(getActivity(), holder);
    }

    private void onMoreInfo(SkuUnit2.CachedItem<?> holder) {
        itemAction.openMoreInfo(getActivity(), holder);
    }

    private void onCommunity(SkuUnit2.CachedItem<?> holder) {
        itemAction.openCommunity(getActivity(), holder);
    }

    private Activity getActivity() {
        return panel.getActivity();
    }

    // hook
    protected void onItemDeleted(boolean isSelected, String guid) {
    }

    /**
     * Subclasses return false so that the in-use check and the database delete use the offline
     * store.
     */
    protected boolean isOnlineMode() {
        return true;
    }

    /**
     * The four listeners differ only in which panel callback and which ItemAction method they
     * call; they share the widget, subtype and completion.
     */
    public <T extends ItemBase<?, ?>> T attachWidgetFull(T widget,
                                                         final Runnable completion,
                                                         ViewHolderFactories.ItemTriggerListener customBuyListener,
                                                         ItemSubType subType) {
        SkuItemTriggerListener infoListener = new SkuItemTriggerListener(getActivity(), widget, subType) {
            @Override
            protected void onActionWithFeature(SkuUnit2.CachedItem<?> holder, YMKFeatures.EventFeature feature) {
                // The guard is checked here and again in onAction, because onTrigger calls both
                // with the network dialog possibly in between.
                if (guard.pass()) {
                    panel.getListener().onMoreInfoClick(holder, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit2.CachedItem<?> holder) {
                if (guard.pass()) {
                    // Static flag set before every item action from this unit; nothing in this
                    // class resets it.
                    EditViewActivity.fromSkuPanel = true;
                    onMoreInfo(holder);
                }
            }
        };

        SkuItemTriggerListener buyListener = new SkuItemTriggerListener(getActivity(), widget, subType) {

            @Override
            protected void onActionWithFeature(SkuUnit2.CachedItem<?> holder, YMKFeatures.EventFeature feature) {
                if (guard.pass()) {
                    panel.getListener().onPurchaseClick(holder, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit2.CachedItem<?> holder) {
                if (guard.pass()) {
                    EditViewActivity.fromSkuPanel = true;
                    onPurchase(holder);
                }
            }
        };
        SkuItemTriggerListener sampleListener = new SkuItemTriggerListener(getActivity(), widget, subType) {
            @Override
            protected void onActionWithFeature(SkuUnit2.CachedItem<?> holder, YMKFeatures.EventFeature feature) {
                if (guard.pass()) {
                    panel.getListener().onFreeSampleClick(holder, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit2.CachedItem<?> holder) {
                if (guard.pass()) {
                    EditViewActivity.fromSkuPanel = true;
                    onFreeSample(holder);
                }
            }
        };

        SkuItemTriggerListener communityListener = new SkuItemTriggerListener(getActivity(), widget, subType) {

            @Override
            protected void onActionWithFeature(SkuUnit2.CachedItem<?> holder, YMKFeatures.EventFeature feature) {
                if (guard.pass()) {
                    panel.getListener().onProductReviewClick(holder, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit2.CachedItem<?> holder) {
                if (guard.pass()) {
                    EditViewActivity.fromSkuPanel = true;
                    onCommunity(holder);
                }
            }
        };

        // provide post-action when item triggered
        infoListener.setCompletion(completion);
        buyListener.setCompletion(completion);
        sampleListener.setCompletion(completion);
        communityListener.setCompletion(completion);

        widget.setOnMoreInfoListener(infoListener);
        // A custom buy listener replaces buyListener entirely, so it gets no guard, completion or
        // network check from this unit.
        widget.setOnBuyListener(customBuyListener != null ? customBuyListener : buyListener);
        widget.setOnFreeSampleListener(sampleListener);
        widget.setOnCommunityListener(communityListener);
        return widget;
    }

    /**
     * With EMPTY, setListener discards the barrier listener, so expand and dismiss do nothing
     * beyond returning true, and deletion's onBlocked is a no-op.
     */
    public interface TouchInterceptor {
        TouchInterceptor EMPTY = new TouchInterceptor() {
            @Override
            public void setListener(BarrierView.OnBarrierTouchListener listener) {
            }

            @Override
            public boolean isBlocking() {
                return false;
            }

            @Override
            public void onBlocked() {
            }
        };

        boolean isBlocking();

        void setListener(BarrierView.OnBarrierTouchListener listener);

        void onBlocked();
    }

    /**
     * Deletion runs in three steps: an async in-use check, an optional confirmation dialog, then
     * the selection shift plus the database and row removal.
     */
    private final class DeleteItemListener<T extends ItemBase<?, ?>> implements ViewHolderFactories.ItemTriggerListener {
        final T item;
        final TouchInterceptor listener;

        private DeleteItemListener(T item, TouchInterceptor listener) {
            this.item = item;
            this.listener = listener;
        }

        /**
         * The buy list is hidden only when it is shown and the widget is not locked, with
         * onBlocked fired first.
         */
        private void deleteItem(final String guid) {

            removeFromPanel(guid);

            if (item.isBuyListShown() && !item.isLocked()) {
                listener.onBlocked();
                item.hideBuyList();
            }

        }

        private void removeFromPanel(final String guid) {
            // 判別已選定連
            int currentPosition = item.getSelectedPosition();
            int deletePosition = item.indexOf(guid);
            // Computed before the selection shifts, so it reports whether the deleted row itself
            // was selected.
            boolean selected = (currentPosition == deletePosition);
            // With no selection there is nothing to shift, so the selection just stays cleared.
            if (currentPosition == -1) {
                item.clearSelection();
            } else {
                // Example: selected 5 and deleting 3 gives 4, so the same item stays selected;
                // deleting 5 also gives 4; deleting 7 or an unknown guid (-1) leaves 5; selected 0
                // and deleting 0 gives -1, clamped to 0.
                if (deletePosition >= 0 && currentPosition >= deletePosition) {
                    currentPosition--;
                }
                item.setSelectedPosition(currentPosition < 0 ? 0 : currentPosition);
            }

            // callback from async task
            PanelDataCenter.deleteFromDb(isOnlineMode(), guid).subscribe((io.reactivex.functions.Consumer<Boolean>) (result) -> logDbDeletion(guid, result), RxSchedulers.ERROR_CONSUMER);

            // The row is removed at once without waiting for the database result, which is only
            // logged.
            onDeleted(deletePosition, selected, guid);
        }

        private void logDbDeletion(String guid, Boolean result) throws Exception {
            Log.debug("ItemActionUnit", "deleteFromDb " + guid + ": " + result);
        }

        /**
         * Removes the row, then passes whether it was selected to the overridable onItemDeleted
         * hook.
         */
        protected void onDeleted(final int deletePosition, boolean isSelected, final String guid) {
            //刪除position更新
            item.removeItem(deletePosition);

            Log.debug("OnItemDeleted", " deletePosition: " + deletePosition);

            SkuUnit.this.onItemDeleted(isSelected, guid);
        }

        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
            // The guid is read at tap time from the holder's current position in the widget.
            final String guid = ((ItemBase.BaseItem) item.getItemAt(holder.getItemPosition())).getGuid();

            // The in-use check queries the online or offline store according to isOnlineMode.
            Observable realDelete = isOnlineMode() ? PanelDataCenter.isInUseOnline(guid) : PanelDataCenter.isInUseOffline(guid);

            // async task
            realDelete.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Boolean>) (isUse) ->
                            confirmDelete(guid,
                                    isUse),
                            RxSchedulers.ERROR_CONSUMER);
            // Returns true at once; the deletion itself happens later on the main thread.
            return true;
        }

        private void confirmDelete(String guid, Boolean isUse) throws Exception {
            // An in-use item is deleted only after Yes in the warning dialog, and No just closes
            // it; an item not in use is deleted without asking.
            if (isUse) {
                AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getActivity());
                builder.useDefaultStyle()
                        .setMessage(R.string.beautifier_download_delete_warning)
                        .setPositiveButton(R.string.btn_yes, (dialog, i) -> onConfirmDelete(guid, dialog, i))
                        .setNegativeButton(R.string.btn_no, null).show();
            } else {
                deleteItem(guid);
            }
        }

        private void onConfirmDelete(String guid, DialogInterface dialog, int which) {
            deleteItem(guid);
        }
    }

    /**
     * Subclasses supply onActionWithFeature for panel reporting and onAction for the real action;
     * onTrigger calls them in that order with the completion in between.
     */
    public static abstract class SkuItemTriggerListener implements ViewHolderFactories.ItemTriggerListener {
        protected abstract void onAction(SkuUnit2.CachedItem<?> holder);

        protected abstract void onActionWithFeature(SkuUnit2.CachedItem<?> holder, YMKFeatures.EventFeature feature);

        private final Activity activity;

        private final ItemBase<?, ?> widget;
        private final ItemSubType subType;
        private Runnable completion;

        public SkuItemTriggerListener(Activity activity, ItemBase<?, ?> widget, ItemSubType subType) {
            this.activity = activity;
            this.widget = widget;
            this.subType = subType;
        }

        @Override
        public final boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
            // -1: the holder has no position
            if (holder.getItemPosition() == -1) {
                return false;
            }

            YMKFeatures.EventFeature feature;
            SkuUnit2.CachedItem<?> item = getItemHolder(holder);
            feature = getEventFeature(holder);
            // Built-in items in the product list are handled even without metadata; other items
            // need non-null metadata, or else only an error is logged, and the tap is still
            // consumed.
            if (item.isBuiltin() && item.isInProductList()) {
                handleTrigger(item, feature);
            } else if (hasSkuItem(item)) {
                handleTrigger(item, feature);
            }
            return true;
        }

        private void handleTrigger(SkuUnit2.CachedItem<?> item, YMKFeatures.EventFeature feature) {
            onActionWithFeature(item, feature);
            // The completion runs before the network check, so it fires even if the user then
            // cancels the offline dialog.
            runCompletion();
            checkNetworkAndAct(item);
        }

        // provide post-action when item triggered
        void setCompletion(Runnable completion) {
            this.completion = completion;
        }

        private void runCompletion() {
            if (completion != null) {
                completion.run();
            }
        }

        private static boolean hasSkuItem(SkuUnit2.CachedItem<?> item) {
            if (item.getMetadata() == null) {
                Log.error("ItemActionUnit", "SkuUnit.ItemHolder.getSkuItem() is null! It might be database/template broken issue. skuGUID=" +
                        item.getSkuGuid(), new Throwable("Sku item is null."));
                return false;
            }
            return true;
        }

        private void checkNetworkAndAct(SkuUnit2.CachedItem<?> holder) {
            // Being offline is tolerated once quick launch is ready; otherwise Retry re-runs this
            // same check and can show the dialog again.
            if (!YMKNetworkAPI.isNetworkConnected() && !ConsultationModeUnit.isQuickLaunchReady()) {
                new AlertDialog.AlertDialogBuilder(activity).useDefaultStyle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.more_retry, (d, i) -> onRetry(holder, d, i))
                        .setNegativeButton(R.string.dialog_Cancel, null)
                        .show();
            } else {
                onAction(holder);
            }
        }

        private void onRetry(SkuUnit2.CachedItem holder, DialogInterface d, int i) {
            checkNetworkAndAct(holder);
        }

        @SuppressWarnings("unchecked")
        private SkuUnit2.CachedItem<?> getItemHolder(ViewHolderFactories.BaseViewHolder holder) {
            return ((ItemBase.BaseItem) widget.getItemAt(holder.getItemPosition())).getCachedItem();
        }

        private YMKFeatures.EventFeature getEventFeature(ViewHolderFactories.BaseViewHolder holder) {
            BeautyMode beautyMode = ((ItemBase.BaseItem) widget.getItemAt(holder.getItemPosition())).getBeautyMode();
            // Only face contour and eyelashes take the feature from the subtype, and only when one
            // was given; every other beauty mode uses its own feature.
            if ((beautyMode == BeautyMode.FACE_CONTOUR || beautyMode == BeautyMode.EYE_LASHES) && subType != null) {
                return subType.getEventFeature();
            } else {
                return beautyMode.getEventFeature();
            }
        }
    }

    /**
     * ALWAYS is the default guard, so actions run until setGuard installs a stricter one.
     */
    public interface PassCondition {
        PassCondition ALWAYS = () -> {
            return true;
        };

        boolean pass();
    }
}
