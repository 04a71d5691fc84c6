/*
 * Runs a cushion overlay on the foundation panel: a product image, a bouncing play button, a
 * speech bubble and a hint shown once. updateCushion drives it, showing the image and play button
 * for SKUs that pass the vendor check and hiding every view otherwise. A tap on the play button or
 * on the cushion opens the bubble and hides the play button, and onBubbleIdle swaps back. The
 * cushion's visibility is the state that gates both showCushion and onBubbleIdle.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.foundation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewUtils;

import javax.annotation.Nonnull;

final class FoundationBubbleUnit
{
    @Nonnull
    private final FaceFoundationPanel panel;
    @Nonnull
    private final FoundationBubbleView bubbleView;
    @Nonnull
    private final ImageView cushionView;
    @Nonnull
    private final Animation jumpAnimation;
    @Nonnull
    private final View cushionPlayView;
    @Nonnull
    private final ViewUtils bubbleHintHelper;
    /**
     * Set only while the hint is showing and its delayed hide has not yet run; the task nulls this
     * field itself, so dispose never runs it twice.
     */
    private Runnable pendingHideTask;
    @Nonnull
    private final View.OnClickListener cushionClickListener = new View.OnClickListener()
    {
        public void onClick(@Nonnull final View v)
        {
            FoundationBubbleUnit.this.onCushionClick();
        }
    };

    FoundationBubbleUnit(@Nonnull final FaceFoundationPanel panel)
    {
        this.panel = panel;

        this.bubbleView = (FoundationBubbleView)panel.findView(R.id.foundation_bubble);
        // Gives the bubble view a reference back to this unit, so the view can reach members such
        // as onBubbleIdle.
        this.bubbleView.bubbleUnit = this;
        this.cushionView = (ImageView)panel.findView(R.id.foundation_cushion);
        this.jumpAnimation = AnimationUtils.loadAnimation(panel.getActivity(), R.anim.foundation_jump_up);
        this.cushionPlayView = panel.findView(R.id.foundation_cushion_play);
        this.cushionPlayView.setOnClickListener(this.cushionClickListener);
        this.bubbleHintHelper = ViewUtils.create(panel, new Integer[] { Integer.valueOf(R.id.foundation_bubble_hint_image), Integer.valueOf(R.id.foundation_bubble_hint_text) });

        // Starts with every view gone, so showCushion's visibility check passes on the first
        // matching updateCushion.
        hideAll();
    }

    void updateCushion(@Nonnull final SkuMetadata metadata)
    {
        if (!isLaneige(metadata))
        {
            hideAll();
            return;
        }

        // The drawable is set on every call, even when the cushion already shows, so switching
        // between the two known SKUs swaps the picture without replaying the play-button
        // animation.
        this.cushionView.setImageResource(getCushionImageRes(metadata.getSkuId()));
        showCushion();
    }

    static int getCushionImageRes(@Nonnull final String sku)
    {
        switch (sku)
        {
        case "LAN_20150611_FD_01":
            return R.drawable.bb_cushion_ad;

        case "LAN_20150611_FD_02":
            return R.drawable.bb_cushion_pc;

        // Any other id is logged at debug level and falls back to the same drawable as the second
        // known id.
        default:
            Log.d("FoundationBubbleUnit", "Unknown SkuID: " + sku);
            return R.drawable.bb_cushion_pc;
        }
    }

    static boolean isLaneige(@Nonnull final SkuMetadata metadata)
    {
        return "Laneige".equalsIgnoreCase(metadata.getVendor());
    }

    void dispose()
    {
        if (this.pendingHideTask != null)
        {
            // Cancels the queued hide and runs it at once, so the hint is hidden and the field
            // cleared before the panel's intensity call.
            this.bubbleView.removeCallbacks(this.pendingHideTask);
            this.pendingHideTask.run();
        }

        this.panel.increaseIntensity();
    }

    void onBubbleIdle()
    {
        if (!isCushionVisible())
        {
            return;
        }

        Log.verbose("FoundationBubbleUnit", "onBubbleIdle");
        hideBubbleShowPlay();
    }

    private boolean isCushionVisible()
    {
        return this.cushionView.getVisibility() == View.VISIBLE;
    }

    private void showCushion()
    {
        // Returning early keeps a repeated updateCushion from restarting the jump animation or
        // closing an open bubble.
        if (isCushionVisible())
        {
            return;
        }

        this.cushionView.setVisibility(View.VISIBLE);
        hideBubbleShowPlay();
    }

    void hideAll()
    {
        this.bubbleView.setVisibility(View.GONE);
        this.cushionView.setVisibility(View.GONE);
        setPlayButtonVisible(false);
    }

    private void onCushionClick()
    {
        showGuideOnce();
        this.bubbleView.setVisibility(View.VISIBLE);
        setPlayButtonVisible(false);
    }

    private void hideBubbleShowPlay()
    {
        this.bubbleView.setVisibility(View.GONE);
        setPlayButtonVisible(true);
    }

    private void setPlayButtonVisible(final boolean visibility)
    {
        if (visibility)
        {
            this.cushionPlayView.startAnimation(this.jumpAnimation);
            this.cushionPlayView.setVisibility(View.VISIBLE);
            // The cushion image becomes a second tap target only while the play button shows; the
            // else branch removes it, so taps on the cushion do nothing while the bubble is open.
            this.cushionView.setOnClickListener(this.cushionClickListener);
        }
        else
        {
            this.cushionPlayView.clearAnimation();
            this.cushionPlayView.setVisibility(View.GONE);
            this.cushionView.setOnClickListener(null);
        }
    }

    // Shows the guide hint only the first time and hides it again after two seconds.
    private void showGuideOnce()
    {
        if (PreferenceHelper.getBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", false))
        {
            return;
        }

        this.bubbleHintHelper.show();

        this.pendingHideTask = new Runnable()
        {
            public void run()
            {
                FoundationBubbleUnit.this.pendingHideTask = null;
                FoundationBubbleUnit.this.bubbleHintHelper.hide();
            }
        };
        this.bubbleView.postDelayed(this.pendingHideTask, 2000L);
        // The flag is written as soon as the hint appears, not when it hides, so a dispose before
        // the two seconds pass still counts the hint as seen.
        PreferenceHelper.setBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", true);
    }
}
