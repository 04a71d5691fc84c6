/* Stand-in for the maker's social-network library: the live show page with its draggable
 * live panel. Live shows come from the community service, which the stand-in does not
 * have: the page shows the subclass's layout and keeps the panel state. */
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.List;

import ycl.livecore.pages.live.fragment.AudienceFragment;

public class LiveAudienceActivity extends BaseActivity {
    private static final String TAG = "LiveAudienceActivity";

    protected AudienceFragment audienceFragment;
    protected DraggableLivePanel livePanel;
    protected boolean isSponsoredMode;
    protected boolean isLiveCameraMode;
    protected boolean isLiveBroadcast;
    protected boolean hasSponsoredSession;
    protected View liveOverlayView;
    protected final LinkHandler linkHandler = new LinkHandler();

    /** Opens links of the page. */
    public class LinkHandler {
        public void openUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.i(TAG, "no page for " + url);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getLayoutResId();
        if (layout != 0) {
            setContentView(layout);
        }
        initLivePanel();
    }

    /** The layout of the page; 0 for none. */
    protected int getLayoutResId() {
        return 0;
    }

    /** Finds the draggable live panel in the page. */
    protected void initLivePanel() {
        View root = findViewById(android.R.id.content);
        livePanel = findPanel(root);
        liveOverlayView = new View(this);
    }

    private static DraggableLivePanel findPanel(View view) {
        if (view instanceof DraggableLivePanel) {
            return (DraggableLivePanel) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DraggableLivePanel found = findPanel(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fragment showing the show; the stand-in has none. */
    protected Fragment getMainFragment() {
        return null;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    protected boolean handleBack() {
        return handleBackPress();
    }

    /** Checkout needs the store service, which the stand-in does not have: the future fails. */
    protected ListenableFuture<Object> requestCheckout(List<?> items, String cartId, String token, String couponCode, String note) {
        return Futures.immediateFailedFuture(new IOException("checkout not available"));
    }
}
