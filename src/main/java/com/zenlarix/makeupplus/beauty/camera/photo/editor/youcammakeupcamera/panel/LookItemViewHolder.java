/*
 * View holder for one look cell in a FlexibleAdapter list. The constructor looks up the child
 * views and shows a placeholder thumbnail. The public methods switch visibility for download
 * progress, badges, icons, the action buttons and the selection check. Download state is held as
 * DownloadState objects whose constructors change the views at once. The downloadState field
 * records the latest one, and setDownloadProgress acts only while it is a DownloadingState.
 * How-to, shopping cart and free sample are kept exclusive: turning one on turns the other two
 * off.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit.ThumbnailPlaceholder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;

public final class LookItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    private final String logTag = "CameraLookItemViewHolder";

    private View effectItem;

    private View effectNone;

    private ImageView effectGridPhoto;

    private View effectNewIcon;

    private TextView effectThumbName;

    public View effectDeleteIcon;

    private View effectDownloadIcon;

    private View downloadProgressContainer;

    private ProgressBar downloadProgress;

    private View downloadInfoContainer;

    /**
     * Null until a state is set, so progress updates are ignored before then.
     */
    private DownloadState downloadState;

    private ImageView hotSaleIcon;

    private ImageView favoriteIcon;

    private View makeupHowToLayer;

    private View shoppingCartButton;

    private View freeSampleButton;

    private ImageView effectGridCheck;

    public LookItemViewHolder(final View view, final eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(view, adapter);
        this.effectItem = view.findViewById(R.id.effectItem);
        this.effectNone = view.findViewById(R.id.effectNone);
        (this.effectGridPhoto = (ImageView)view.findViewById(R.id.effectGridPhoto)).setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder stays until loadThumbnail has the item load its image.
        this.effectGridPhoto.setImageResource(ThumbnailPlaceholder.getResId());
        this.effectNewIcon = view.findViewById(R.id.effectNewIcon);
        this.effectThumbName = (TextView)view.findViewById(R.id.effectThumbName);
        this.effectDeleteIcon = view.findViewById(R.id.effectDeleteIcon);
        this.effectDownloadIcon = view.findViewById(R.id.effectDownloadIcon);
        this.downloadProgressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        this.downloadProgress = (ProgressBar)view.findViewById(R.id.downloadItemProgress);
        this.downloadInfoContainer = view.findViewById(R.id.downloadItemInfoContainer);
        this.hotSaleIcon = (ImageView)view.findViewById(R.id.lookHotSaleIcon);
        this.favoriteIcon = (ImageView)view.findViewById(R.id.lookFavoriteIcon);
        this.makeupHowToLayer = view.findViewById(R.id.makeupHowToLayer);
        this.shoppingCartButton = view.findViewById(R.id.item_shopping_cart_button);
        this.freeSampleButton = view.findViewById(R.id.item_free_sample_button);
        this.effectGridCheck = (ImageView)view.findViewById(R.id.effectGridCheck);
    }

    /**
     * Same views as CanDownloadState, but downloadState is not changed, so progress updates stay
     * gated on the previous state.
     */
    public void showDownloadIcon() {
        this.downloadProgressContainer.setVisibility(View.GONE);
        this.effectDownloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        this.effectDownloadIcon.setVisibility(View.VISIBLE);
        this.downloadInfoContainer.setVisibility(View.VISIBLE);
    }

    public void showDownloading() {
        // Resets the bar only if downloadState is already a DownloadingState; otherwise the old
        // value stays.
        setDownloadProgress(0);
        this.effectDownloadIcon.setVisibility(View.INVISIBLE);
        this.downloadInfoContainer.setVisibility(View.INVISIBLE);
        this.downloadProgressContainer.setVisibility(View.VISIBLE);
    }

    public void showDownloaded() {
        this.effectDownloadIcon.setVisibility(View.INVISIBLE);
        this.downloadInfoContainer.setVisibility(View.VISIBLE);
        this.downloadProgressContainer.setVisibility(View.GONE);
        // Clears the hot-sale image and then hides the icon.
        clearHotSaleIcon();
        setHotSaleIconVisible(false);
    }

    /**
     * The two views swap; INVISIBLE keeps the hidden one's layout space.
     */
    public void setNoneEffectSelected(final boolean isSelected) {
        this.effectItem.setVisibility((isSelected ? View.INVISIBLE : View.VISIBLE));
        this.effectNone.setVisibility((isSelected ? View.VISIBLE : View.INVISIBLE));
    }

    public void setName(final CharSequence name) {
        this.effectThumbName.setText(name);
    }

    public void loadThumbnail(final LookEffectItem item) {
        if (this.effectGridPhoto != null) {
            item.loadImage(this.effectGridPhoto);
        }
    }

    public void setTag(final Object object) {
        this.effectGridPhoto.setTag(object);
    }

    public void setNewIconVisible(final boolean isVisible) {
        final int child = (isVisible ? View.VISIBLE : View.GONE);
        this.effectNewIcon.setVisibility(child);
    }

    public void setDeleteIconVisible(final boolean isVisible) {
        final int child = (isVisible ? View.VISIBLE : View.GONE);
        this.effectDeleteIcon.setVisibility(child);
    }

    /**
     * Out-of-range values are dropped, not clamped: -1 or 101 leave the bar unchanged, while 0 to
     * 100 inclusive are shown.
     */
    public void setDownloadProgress(final int percent) {
        if (!this.isDownloadingState()) {
            return;
        }
        if (percent < 0 || percent > 100) {
            return;
        }
        // Shows the progress container again if another call hid it.
        if (this.downloadProgressContainer.getVisibility() != View.VISIBLE) {
            this.downloadProgressContainer.setVisibility(View.VISIBLE);
        }
        this.downloadProgress.setProgress(percent);
    }

    /**
     * Creating the state object applies the downloading visuals straight away.
     */
    public void setDownloadingState() {
        this.downloadState = new DownloadingState();
    }

    public boolean isDownloadingState() {
        return this.downloadState instanceof DownloadingState;
    }

    /**
     * Each case builds a state whose constructor sets the views. A value with no case leaves the
     * previous state and views as they are.
     */
    public void setInPlaceDownloadState(final LookEffectItem.InPlaceDownloadState state) {
        switch (state) {
            case LOCKED:
                this.downloadState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                this.downloadState = new CanDownloadState();
                break;
            case DOWNLOADING:
                this.downloadState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                this.downloadState = new DownloadCompletedState();
                break;
        }
    }

    public void clearHotSaleIcon() {
        if (this.hotSaleIcon != null) {
            this.hotSaleIcon.setImageResource(R.color.transparent);
        }
    }

    public void setHotSaleIconVisible(final boolean isVisible) {
        if (this.hotSaleIcon == null) {
            return;
        }
        this.hotSaleIcon.setVisibility((isVisible ? View.VISIBLE : View.INVISIBLE));
    }

    public void loadHotSaleIcon(final Uri hotSaleUri) {
        if (this.hotSaleIcon == null) {
            return;
        }
        // The image loads only when the permission check passes for the activity behind the
        // content view. A null URI falls back to the bundled hot-sale drawable.
        if (PermissionChecker.check(AppContext.toActivity(this.getContentView().getContext())).pass()) {
            if (hotSaleUri == null) {
                Glide.with(this.getContentView()).load(R.drawable.icon_hotsale).into(this.hotSaleIcon);
            } else {
                Glide.with(this.getContentView()).load(hotSaleUri).into(this.hotSaleIcon);
            }
        }
    }

    void setFavoriteIconVisible(final boolean isVisible) {
        if (this.favoriteIcon != null) {
            this.favoriteIcon.setVisibility((isVisible ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * Only turns the matching button on; the other two are hidden by that setter. A null type
     * makes the enum switch throw NullPointerException.
     */
    public void setLookButtonType(final ConsultationLookHowToUnit.LookButtonType type) {
        switch (type) {
            case HOW_TO:
                setHowToVisible(true);
                break;
            case FREE_GIFT:
                setFreeSampleVisible(true);
                break;
            case SHOPPING_CART:
                setShoppingCartVisible(true);
                break;
        }
    }

    public void setHowToVisible(final boolean isVisible) {
        // Without a how-to layer nothing changes, including the name text.
        if (this.makeupHowToLayer == null) {
            return;
        }
        // Showing how-to hides the name and both action buttons. Those calls pass false, which
        // never call back, so the setters cannot loop.
        if (isVisible) {
            this.makeupHowToLayer.setVisibility(View.VISIBLE);
            this.effectThumbName.setVisibility(View.GONE);
            this.setShoppingCartVisible(false);
            this.setFreeSampleVisible(false);
        } else {
            // In this branch isVisible is false, so the layer is always GONE and the name VISIBLE.
            this.makeupHowToLayer.setVisibility((isVisible ? View.VISIBLE : View.GONE));
            this.effectThumbName.setVisibility((isVisible ? View.GONE : View.VISIBLE));
        }
    }

    /**
     * Showing the cart hides how-to, which also brings the name back, and hides the free-sample
     * button.
     */
    public void setShoppingCartVisible(final boolean isVisible) {
        if (isVisible) {
            this.shoppingCartButton.setVisibility(View.VISIBLE);
            this.setHowToVisible(false);
            this.setFreeSampleVisible(false);
        } else {
            this.shoppingCartButton.setVisibility(View.GONE);
        }
    }

    /**
     * Showing free sample hides how-to, which restores the name, and hides the cart button.
     */
    public void setFreeSampleVisible(final boolean isVisible) {
        if (isVisible) {
            this.freeSampleButton.setVisibility(View.VISIBLE);
            this.setHowToVisible(false);
            this.setShoppingCartVisible(false);
        } else {
            this.freeSampleButton.setVisibility(View.GONE);
        }
    }

    /** In edit mode the delete icon takes taps; outside it a tap on the icon is swallowed. */
    public void enterEditMode() {
        this.effectDeleteIcon.setEnabled(true);
    }

    public void exitEditMode() {
        this.effectDeleteIcon.setEnabled(false);
    }

    /** The first cell is the original look; it carries the "no makeup" mark. */
    public void setFirstItem(final boolean isFirstItem) {
        // Uses the same effectNone view as setNoneEffectSelected, so whichever is called last
        // decides its visibility.
        this.effectNone.setVisibility((isFirstItem ? View.VISIBLE : View.INVISIBLE));
    }

    /** A paid look shows the premium badge, where the layout has one. */
    public void setPaid(final boolean isPaid) {
        // The badge is looked up on each call and may be missing from the layout.
        final View badge = this.itemView.findViewById(R.id.badge);
        if (badge != null) {
            badge.setVisibility((isPaid ? View.VISIBLE : View.GONE));
        }
    }

    public void setHowToIconVisible(final boolean isVisible) {
        // Looked up each call; layouts without this button are left as they are.
        final View howToIcon = this.itemView.findViewById(R.id.details_how_to_btn);
        if (howToIcon != null) {
            howToIcon.setVisibility((isVisible ? View.VISIBLE : View.GONE));
        }
    }

    public void setHowToTextVisible(final boolean isVisible) {
        if (this.makeupHowToLayer != null) {
            this.makeupHowToLayer.setVisibility((isVisible ? View.VISIBLE : View.GONE));
        }
    }

    public void showVideoSelectedCheck() {
        // In quick-launch mode the check image is left unchanged.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchMode()) {
            return;
        }
        this.effectGridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    public void showPhotoSelectedCheck() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isQuickLaunchMode()) {
            return;
        }
        this.effectGridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    /**
     * No methods: each implementation does its work in its constructor, so creating one changes
     * the cell's views.
     */
    interface DownloadState {

    }

    class DownloadCompletedState implements DownloadState {
        DownloadCompletedState() {
            LookItemViewHolder.this.effectDownloadIcon.setVisibility(View.INVISIBLE);
            LookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            LookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class DownloadingState implements DownloadState {
        DownloadingState() {
            // This runs before the new object is stored in downloadState, so the bar is reset only
            // if the holder was already in DownloadingState.
            LookItemViewHolder.this.setDownloadProgress(0);
            LookItemViewHolder.this.effectDownloadIcon.setVisibility(View.INVISIBLE);
            LookItemViewHolder.this.downloadInfoContainer.setVisibility(View.INVISIBLE);
            LookItemViewHolder.this.downloadProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    class LockedState implements DownloadState {
        LockedState() {
            // The download icon's background becomes the lock drawable, shown in place of the
            // download button.
            LookItemViewHolder.this.effectDownloadIcon.setBackgroundResource(R.drawable.lock_icon);
            LookItemViewHolder.this.effectDownloadIcon.setVisibility(View.VISIBLE);
            LookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            LookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements DownloadState {
        CanDownloadState() {
            LookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
            LookItemViewHolder.this.effectDownloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            LookItemViewHolder.this.effectDownloadIcon.setVisibility(View.VISIBLE);
            LookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
        }
    }
}
