package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationBrandFiles;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;

import java.io.File;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The brand's promotion page in quick-launch (in-store) mode, without a top bar. A promotion page
 * of the brand is shown from its downloaded copy when there is one. Camera screens fall back to
 * it when their permissions are refused.
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationBarHidden(true);
        // Opened as a fallback, the page is the brand's own action page.
        if (TextUtils.isEmpty(pageUrl) && ConsultationModeUnit.getCurrentBrandConfig().hasActionUrl()) {
            pageUrl = ConsultationModeUnit.getCurrentBrandConfig().getActionUrl();
            openUrl(pageUrl);
        }
    }

    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && ActionUrlHelper.isPromotionPageUrl(url)) {
            final String guid = ActionUrlHelper.getPromotionPageGuid(url);
            final File page = ConsultationBrandFiles.getPromotionPageFile(guid);
            if (page != null && page.exists()) {
                super.openUrl(Uri.fromFile(page).toString());
                return;
            }
            // A page not downloaded yet (a link to it) is fetched first, then shown.
            addDisposable(ConsultationBrandFiles.downloadPromotionPage(guid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        final File downloaded = ConsultationBrandFiles.getPromotionPageFile(guid);
                        if (downloaded != null && downloaded.exists()) {
                            super.openUrl(Uri.fromFile(downloaded).toString());
                        }
                    }, e -> {
                        Log.w("PromotionWebViewer", "promotion page " + guid, e);
                        super.openUrl(url);
                    }));
            return;
        }
        super.openUrl(url);
    }

    @Override
    protected boolean isTopBarHidden(Uri uri) {
        return true;
    }

    /** Closes the page (the brand's action moved the user elsewhere). */
    public void closeViewer() {
        if (!isFinishing()) {
            finish();
        }
    }
}
