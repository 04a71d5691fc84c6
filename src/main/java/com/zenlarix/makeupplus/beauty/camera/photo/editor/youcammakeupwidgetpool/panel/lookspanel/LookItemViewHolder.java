/*
 * Binds one tile of the looks panel by way of the adapter calling setters on it. The constructor
 * finds every child view once, and each setter checks for a missing view before using it.
 * resetState clears the state of the previous bind (progress, mask, badge, indicator, shop link,
 * thumbnail) before the next look's status, name, image and marks are applied. The shop link is
 * kept in shopUri and opened by the shop button's listener, and shopHidden records that the bound
 * look has no link. For downloads, showProgress swaps the download icon for the progress
 * container, and setProgress hides the container again once it reaches 100.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.MakeupImageUtils;
import com.pf.common.utility.Log;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * Holder of one look tile (or of a collection header, which expands) in the looks panel:
 * thumbnail, name, download state and progress, shop, favorite and premium marks, the collection
 * indicator and the how-to layer. Views missing from the inflated layout are skipped.
 */
public class LookItemViewHolder extends ExpandableViewHolder {
    /**
     * Log tag for a shop link that no installed app can open.
     */
    private static final String TAG = "LookItemViewHolder";

    /**
     * Used only to start the activity that opens the shop link.
     */
    private final Context context;
    private final ImageView thumbnailView;
    private final TextView nameView;
    private final View downloadIcon;
    private final View progressContainer;
    private final ProgressBar progressBar;
    private final View deleteIcon;
    private final View maskView;
    private final View favoriteIcon;
    private final View premiumBadge;
    private final View shopButton;
    private final View indicatorView;
    private final View howToLayer;
    private final View howToButton;
    private final View checkView;

    /**
     * Set by setShopUri and cleared by resetState; while it is null a tap on the shop button does
     * nothing.
     */
    private Uri shopUri;
    /**
     * True when the bound look came with no shop link; isShopHidden reports it so the caller can
     * decide what to pass to setShopVisible.
     */
    private boolean shopHidden;

    public LookItemViewHolder(Context context, View view, FlexibleAdapter adapter) {
        super(view, adapter);
        this.context = context;
        thumbnailView = view.findViewById(R.id.effectGridPhoto);
        nameView = view.findViewById(R.id.effectThumbName);
        downloadIcon = view.findViewById(R.id.effectDownloadIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progressBar = view.findViewById(R.id.downloadItemProgress);
        deleteIcon = view.findViewById(R.id.effectDeleteIcon);
        maskView = view.findViewById(R.id.masked);
        favoriteIcon = view.findViewById(R.id.lookFavoriteIcon);
        premiumBadge = view.findViewById(R.id.badge);
        shopButton = view.findViewById(R.id.shopButton);
        indicatorView = view.findViewById(R.id.collectionText);
        howToLayer = view.findViewById(R.id.makeupHowToLayer);
        howToButton = view.findViewById(R.id.details_how_to_btn);
        checkView = view.findViewById(R.id.effectGridCheck);

        // The listener is attached once and reads shopUri at tap time, so a rebound holder needs
        // no new listener.
        if (shopButton != null) {
            shopButton.setOnClickListener(v -> openShop());
        }
    }

    /**
     * Hidden views use GONE rather than INVISIBLE, so they give up their space in the tile.
     */
    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void openShop() {
        // Ignores the tap when the bound look has no link.
        if (shopUri == null) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, shopUri));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + shopUri, e);
        }
    }

    /**
     * The quick-launch layout has its own how-to button; taps on it go to the listener.
     */
    public void setOnQuickClickListener(View.OnClickListener listener) {
        if (howToButton != null) {
            howToButton.setOnClickListener(listener);
        }
    }

    public void setMarked(boolean marked) {
        setVisible(checkView, marked);
    }

    public void setRemovable(boolean removable) {
        setVisible(deleteIcon, removable);
    }

    /**
     * Back to a plain tile before binding: no progress, no shop, no badge, no mask, no indicator.
     */
    public void resetState() {
        // Resets the bar to 0 as well, so a recycled holder does not show the previous look's
        // percentage when showProgress runs. The download icon, favorite, check, delete, name and
        // how-to views are left as they were, so each bind has to set them.
        setVisible(progressContainer, false);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setVisible(maskView, false);
        setVisible(premiumBadge, false);
        setVisible(indicatorView, false);
        shopUri = null;
        shopHidden = false;
        setVisible(shopButton, false);
        if (thumbnailView != null) {
            // Clears the old thumbnail so it does not stay on screen while the new image loads.
            thumbnailView.setImageDrawable(null);
        }
    }

    public void showOriginal() {
        if (thumbnailView != null) {
            // Uses the same drawable that loadMetadataImage falls back to.
            thumbnailView.setImageResource(R.drawable.store_natural_default);
        }
        setVisible(progressContainer, false);
    }

    public void setDownloadIconVisible(boolean visible) {
        setVisible(downloadIcon, visible);
    }

    public void loadMetadataImage(MakeupItemMetadata metadata, PanelDataCenter.ImageType imageType) {
        MakeupImageUtils.loadMakeupImage(metadata, thumbnailView, imageType, R.drawable.store_natural_default);
    }

    public void loadUrlImage(ActivityImageLoader imageLoader, String url) {
        // A missing view or an empty url leaves the current image, which after resetState is
        // empty.
        if (thumbnailView == null || TextUtils.isEmpty(url)) {
            return;
        }
        imageLoader.display(url, thumbnailView);
    }

    /**
     * @param visible whether the look is listed (not hidden)
     * @param downloaded whether its content is on the device; a listed look not yet downloaded
     *                   shows the download icon
     */
    public void setStatus(boolean visible, boolean downloaded) {
        // A look that is not listed gets a disabled tile.
        itemView.setEnabled(visible);
        // The icon shows only for a listed look that is not downloaded: listed and missing shows
        // it, while downloaded or not listed hides it.
        setVisible(downloadIcon, visible && !downloaded);
        // When the look is not downloaded, the progress container is left alone, so a running
        // download keeps showing its bar.
        if (downloaded) {
            setVisible(progressContainer, false);
        }
    }

    public void setShopUri(Uri uri) {
        // The button's visibility is not changed here; setShopVisible does that.
        shopUri = uri;
        // A look without a shop address keeps the shop button hidden for this bind.
        shopHidden = uri == null;
    }

    public boolean isShopHidden() {
        return shopHidden;
    }

    public void setShopVisible(boolean visible) {
        setVisible(shopButton, visible);
    }

    public void showProgress() {
        // The icon and the bar never show together while a download runs.
        setVisible(downloadIcon, false);
        setVisible(progressContainer, true);
    }

    public void setProgress(int percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        // Any value of 100 or more hides the container, for example setProgress(100), but the bar
        // keeps its value until resetState.
        if (percent >= 100) {
            setVisible(progressContainer, false);
        }
    }

    public void setMaskVisible(boolean visible) {
        setVisible(maskView, visible);
    }

    public void setName(String name) {
        if (nameView != null) {
            nameView.setText(name);
        }
    }

    /**
     * The name stored in the database replaces the bound name once it has loaded; an empty one
     * keeps what is shown.
     */
    public void setDisplayName(String name) {
        if (!TextUtils.isEmpty(name)) {
            setName(name);
        }
    }

    public void showPremiumBadge() {
        setVisible(premiumBadge, true);
    }

    public void hidePremiumBadge() {
        setVisible(premiumBadge, false);
    }

    public void setFavorite(boolean favorite) {
        setVisible(favoriteIcon, favorite);
    }

    /**
     * Takes a raw View visibility constant, so unlike setVisible it can also make the indicator
     * INVISIBLE.
     */
    public void setIndicatorVisibility(int visibility) {
        if (indicatorView != null) {
            indicatorView.setVisibility(visibility);
        }
    }

    /**
     * The how-to layer takes the place of the name label.
     */
    public void setHowToVisible(boolean visible) {
        // When the layout has no how-to layer, the name label is left untouched as well.
        if (howToLayer == null) {
            return;
        }
        setVisible(howToLayer, visible);
        setVisible(nameView, !visible);
    }

    public void setHowToExpanded(boolean expanded) {
        if (howToButton != null) {
            howToButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    public void setHowToHighlighted(boolean highlighted) {
        if (howToLayer != null) {
            // Marks the layer through its activated state, leaving its visibility as it is.
            howToLayer.setActivated(highlighted);
        }
    }
}
