/* Stand-in for the maker's social-network library: base of the web shop screens (a web page
 * with a picture-in-picture camera panel). The live shop service is not part of the stand-in. */
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyberlink.beautycircle.BaseActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

public class BaseWebShopActivity extends BaseActivity {
    private static final String TAG = "BaseWebShopActivity";

    private final PipController pipController = new PipController();

    /** Picture-in-picture state of the shop page. */
    public static class PipController {
        private boolean inPip;

        public void onEnterPip() {
            inPip = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getLayoutResId();
        if (layout != 0) {
            setContentView(layout);
        }
        initViews();
        initPanel();
        handleIntent(getIntent());
    }

    /** The layout of the page: the shop page with its camera panel; 0 for none. */
    protected int getLayoutResId() {
        return R.layout.bc_activity_web_shop;
    }

    /** Views are looked up here, after the layout is set. */
    protected void initViews() {
    }

    /** The camera panel is created here. */
    protected void initPanel() {
    }

    /** Reads the page to open from the intent. */
    protected void handleIntent(Intent intent) {
    }

    protected PipController getPipController() {
        return pipController;
    }

    /** Live updates come from the live service, which the stand-in does not have. */
    protected void startLiveUpdates() {
        Log.d(TAG, "startLiveUpdates: no live service");
    }

    protected void updateLiveLayout() {
    }

    protected void openPostWithSessionIdCheck(Long postId, String sessionId) {
        Log.i(TAG, "openPost " + postId + ": community posts not available");
    }

    /** Opens the url in the library's web page. */
    protected void openRedirectUrl(String url, String sourceType) {
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(this, WebViewerActivity.class).putExtra("RedirectUrl", url));
        }
    }

    protected void showNetworkError(boolean show) {
        if (show) {
            Toast.makeText(this, "Network unavailable", Toast.LENGTH_SHORT).show();
        }
    }
}
