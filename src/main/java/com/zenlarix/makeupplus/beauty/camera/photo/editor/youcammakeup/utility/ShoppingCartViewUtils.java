/*
 * Static helpers for a shopping-cart bottom bar and a draggable live panel. They build the cart
 * widget with a wrapped click listener, sync the item-count badge and bar visibility, place a
 * products fragment into a container, and slide views in and out with animations. Each method acts
 * only on the views passed in and keeps no state between calls.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.TimeUnit;

public class ShoppingCartViewUtils {
    /**
     * The visible branch shows the panel and moves it. The hidden
     * branch uses GONE.
     */
    public static void setLivePanelVisible(DraggableLivePanel panel, boolean visible) {
        if (visible) {
            panel.setVisibility(View.VISIBLE);
            // Scaled on-screen size of the panel content. For example, width 1080 with an x scale
            // ratio of 0.3 gives 324, so if R.dimen.t15dp resolves to 45 px the panel moves to x =
            // 1080 - 45 - 324 = 711; y uses t65dp the same way.
            float videoWidth = panel.getWidth() * panel.getXScaleRatio();
            float videoHeight = panel.getHeight() * panel.getYScaleRatio();
            panel.moveTo(
                    panel.getWidth() - DimensionUtils.getDimensionPixelSize(R.dimen.t15dp) - (int) videoWidth,
                    panel.getHeight() - DimensionUtils.getDimensionPixelSize(R.dimen.t65dp) - (int) videoHeight
            );
        } else {
            panel.setVisibility(View.GONE);
        }

    }

    public static ShoppingCartWidget createShoppingCartWidget(final Activity activity, View bottomBar, TextView textView, View.OnClickListener onShowCartListener) {
        // The listener passed in is not set directly: it is wrapped by ClickListenerFactory.create
        // with a 600 millisecond duration, and the source type is fixed to UNDEFINE.
        ClickListenerFactory clickListenerFactory = new ClickListenerFactory();
        return new ShoppingCartWidget.Builder(activity, bottomBar)
                .setCountView(textView)
                .setOnClickListener(clickListenerFactory.create(
                        600L,
                        TimeUnit.MILLISECONDS,
                        onShowCartListener
                ))
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    public static void updateCartBadge(boolean shouldShow, ShoppingCartWidget widget, TextView numShoppingCart, View bottomBar) {
        // An exception while reading the cart summary hides only the badge, and the bar below
        // still follows shouldShow. The badge shows only when shouldShow is true and the count is
        // above zero, so an empty cart keeps it hidden even though its text becomes "0".
        try {
            numShoppingCart.setText(String.valueOf(widget.getCart().getSummary().getItemCount()));
            numShoppingCart.setVisibility((shouldShow && widget.getCart().getSummary().getItemCount() > 0)? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            numShoppingCart.setVisibility(View.GONE);
        }
        bottomBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

    }
    public static ProductsBottomBarFragment showCartDialog(Activity activity, int dialogLayout, ShoppingCartWidget widget, Bundle arguments) {
        // The activity must be a FragmentActivity or the cast throws ClassCastException. The
        // fragment replaces whatever is in the container dialogLayout, and commitAllowingStateLoss
        // lets the commit run even after the activity has saved its state.
        final ProductsBottomBarFragment fragment  = new ProductsBottomBarFragment();
        fragment.setShoppingCartWidget(widget);
        fragment.setArguments(arguments);
        ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction().replace(
                dialogLayout,
                fragment).commitAllowingStateLoss();
        return fragment;

    }
    public static void slideInView(Activity activity, View bottomBar) {
        Animation animationSlidIn = AnimationUtils.loadAnimation(AppContext.getContext(),
                R.anim.slide_in_bottom);

        // The bar is shown and animated only when PermissionChecker passes for this activity;
        // otherwise its visibility is left unchanged.
        if (PermissionChecker.of(activity).pass()) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(animationSlidIn);
        }
    }
    public static boolean slideOutView(View view) {
        // A non-null view that is not VISIBLE returns false with no animation, so an already
        // hidden bar is not slid out again.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Animation slideOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_out_bottom);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    // Hiding waits for the end of the animation so the view stays drawn while it
                    // slides out.
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (view != null) {
            view.startAnimation(slideOut);
        }
        return true;
    }
}
