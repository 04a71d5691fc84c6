package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * Holder of one row of the paged look strip: thumbnail, name, new mark, download state and
 * progress, favorite mark, shop badge, consultation how-to, tip and cue, and for collections the
 * collapse control; a divider row only shows its divider. Views missing from the inflated layout
 * are skipped.
 */
public class LookViewHolder extends ExpandableViewHolder {
    private final ImageView thumbnailView;
    private final TextView nameView;
    private final View noneView;
    private final View newIcon;
    private final View downloadIcon;
    private final View downloadInfoContainer;
    private final View progressContainer;
    private final ProgressBar progressBar;
    private final View favoriteIcon;
    private final ImageView badgeView;
    private final TextView howToView;
    private final View tipView;
    private final View cueView;
    private final View dividerView;
    private final View collapseView;

    private long itemId = -1L;
    private boolean placeholderShown;

    public LookViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        thumbnailView = (ImageView) view.findViewById(R.id.effectGridPhoto);
        nameView = (TextView) view.findViewById(R.id.effectThumbName);
        noneView = view.findViewById(R.id.effectNone);
        newIcon = view.findViewById(R.id.effectNewIcon);
        downloadIcon = view.findViewById(R.id.effectDownloadIcon);
        downloadInfoContainer = view.findViewById(R.id.downloadItemInfoContainer);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.downloadItemProgress);
        favoriteIcon = view.findViewById(R.id.lookFavoriteIcon);
        badgeView = (ImageView) view.findViewById(R.id.lookHotSaleIcon);
        howToView = (TextView) view.findViewById(R.id.makeupHowToLayer);
        tipView = view.findViewById(R.id.tipBubble);
        cueView = view.findViewById(R.id.tipBubbleIndicator);
        dividerView = view.findViewById(R.id.divider);
        collapseView = view.findViewById(R.id.collectionText);
        if (thumbnailView != null) {
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean canLoadImages() {
        return PermissionChecker.check(AppContext.toActivity(itemView.getContext())).pass();
    }

    /**
     * The row shows the placeholder image instead of its look's thumbnail until hidePlaceholder.
     */
    public void showPlaceholder() {
        placeholderShown = true;
        if (thumbnailView != null) {
            thumbnailView.setImageResource(R.drawable.store_natural_default);
        }
    }

    public void hidePlaceholder() {
        placeholderShown = false;
    }

    /**
     * The id of the row's data, its position when bound.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    /**
     * The first row is the original look; it carries the "no makeup" mark.
     */
    public void setFirstItem(boolean firstItem) {
        setVisible(noneView, firstItem);
    }

    /**
     * Loads the look's thumbnail, unless the placeholder is shown.
     */
    public void setLookItem(LookEffectItem lookItem) {
        if (thumbnailView == null || placeholderShown) {
            return;
        }
        lookItem.loadThumbnail(thumbnailView);
    }

    public void setTitle(String title) {
        if (nameView != null) {
            nameView.setText(title);
        }
    }

    /**
     * A look with a newer version waiting shows the new mark.
     */
    public void setUpdatable(boolean updatable) {
        setVisible(newIcon, updatable);
    }

    public void setDownloadState(LookEffectItem.InPlaceDownloadState state) {
        switch (state) {
            case LOCKED:
                if (downloadIcon != null) {
                    downloadIcon.setBackgroundResource(R.drawable.lock_icon);
                }
                setVisible(downloadIcon, true);
                setVisible(downloadInfoContainer, true);
                setVisible(progressContainer, false);
                break;
            case CAN_DOWNLOAD:
                showDownloadReady();
                break;
            case DOWNLOADING:
                showDownloading();
                break;
            case DOWNLOAD_COMPLETED:
                showDownloadComplete();
                break;
            default:
                break;
        }
    }

    public void showDownloadReady() {
        setVisible(progressContainer, false);
        if (downloadIcon != null) {
            downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        }
        setVisible(downloadIcon, true);
        setVisible(downloadInfoContainer, true);
    }

    public void showDownloading() {
        setVisible(downloadIcon, false);
        setVisible(downloadInfoContainer, false);
        setVisible(progressContainer, true);
    }

    public void showDownloadComplete() {
        setVisible(downloadIcon, false);
        setVisible(progressContainer, false);
        setVisible(downloadInfoContainer, true);
    }

    /**
     * Shows the progress bar from zero.
     */
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setVisible(progressContainer, true);
    }

    /**
     * @param percent 0 to 100
     */
    public void setProgress(int percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    public void setFavoriteVisible(boolean visible) {
        setVisible(favoriteIcon, visible);
    }

    /**
     * The shop badge image; null shows the bundled hot-sale badge.
     */
    public void setBadge(Uri uri) {
        if (badgeView == null || !canLoadImages()) {
            return;
        }
        if (uri == null) {
            Glide.with(badgeView).load(R.drawable.icon_hotsale).into(badgeView);
        } else {
            Glide.with(badgeView).load(uri).into(badgeView);
        }
    }

    /**
     * Clears the badge image, so a recycled row does not show the previous look's badge.
     */
    public void hideBadge() {
        if (badgeView != null) {
            badgeView.setImageDrawable(null);
        }
    }

    public void setBadgeVisible(boolean visible) {
        setVisible(badgeView, visible);
    }

    /**
     * Shows the how-to text of a consultation look in place of the name.
     */
    public void setHowToText(String text) {
        if (howToView == null) {
            return;
        }
        howToView.setText(text);
        setHowToVisible(true);
    }

    /**
     * The how-to layer takes the place of the name label.
     */
    public void setHowToVisible(boolean visible) {
        if (howToView == null) {
            return;
        }
        setVisible(howToView, visible);
        setVisible(nameView, !visible);
    }

    public void setTipVisible(boolean visible) {
        setVisible(tipView, visible);
    }

    public void setCueVisible(boolean visible) {
        setVisible(cueView, visible);
    }

    public void setDividerVisible(boolean visible) {
        setVisible(dividerView, visible);
    }

    /**
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public void setCollapseVisibility(int visibility) {
        if (collapseView != null) {
            collapseView.setVisibility(visibility);
        }
    }
}
