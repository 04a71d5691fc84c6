package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;

/**
 * The sponsor's consult page of a product: the product's try-it address (extra URL_CONTENT, a
 * try-it url of the product) in the in-app web page.
 */
public class SponsorConsultActivity extends WebViewerExActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        final Object content = intent.getSerializableExtra("URL_CONTENT");
        if (TextUtils.isEmpty(intent.getStringExtra("RedirectUrl")) && content instanceof SkuTemplateUtils.SkuTryItUrl) {
            intent.putExtra("RedirectUrl", ((SkuTemplateUtils.SkuTryItUrl) content).type);
        }
        super.onCreate(savedInstanceState);
    }
}
