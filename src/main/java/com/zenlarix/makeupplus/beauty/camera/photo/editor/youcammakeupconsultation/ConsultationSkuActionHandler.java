/*
 * Overrides a SKU item's shopping cart, free sample and more info actions. When consultation mode
 * is on, they open a consultation page instead of the default handling. If the brand config has a
 * consultation URL, the item is shown in QRCodeWebViewActivity with that URL plus brand and item
 * query parameters. Otherwise the item's own URI for the action is opened with an ACTION_VIEW
 * intent after tracking parameters are added. When consultation mode is off, each action falls
 * back to the GenericItemAction behaviour.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.GenericItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.QRCodeWebViewActivity;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.UrlEncoder;

import java.net.URI;

public class ConsultationSkuActionHandler extends GenericItemAction {
    @Override
    public void openShoppingCart(Activity src, SkuUnit2.CachedItem<?> item) {
        if (isConsultationEnabled()) {
            startConsultationPage(src, item, item.getShoppingUri());
        }else {
            super.openShoppingCart(src, item);
        }
    }

    @Override
    public void openFreeSample(Activity src, SkuUnit2.CachedItem<?> item) {
        if (isConsultationEnabled()) {
            startConsultationPage(src, item, item.getFreeSampleUri());
        }else {
            super.openFreeSample(src, item);
        }
    }

    @Override
    public void openMoreInfo(Activity src, SkuUnit2.CachedItem<?> item) {
        if (isConsultationEnabled()) {
            startConsultationPage(src, item, item.getMoreInfoUri());
        }else {
            super.openMoreInfo(src, item);
        }
    }

    /**
     * The action's uri is used only when no consultation URL is configured; otherwise every action
     * opens the same consultation page for the item.
     */
    private static void startConsultationPage(Activity src, SkuUnit2.CachedItem<?> item, URI uri) {
        if (hasRedirectUrl()) {
            // Uri.Builder appends the five parameters after any query the configured URL already
            // has, encoding each value.
            final Uri.Builder builder = Uri.parse(ConsultationModeUnit.getCurrentBrandConfig().getConsultationUrl()).buildUpon();
            builder.appendQueryParameter("BrandId", ConsultationModeUnit.getCurrentBrandConfig().getBrandId());
            builder.appendQueryParameter("StoreId", ConsultationModeUnit.getLanguage());
            builder.appendQueryParameter("guideId", ConsultationModeUnit.getBrandName());
            builder.appendQueryParameter("skuGUID", item.getSkuGuid());
            builder.appendQueryParameter("itemGUID", item.getId());
            final String url = builder.build().toString();

            final String redirectUrlPath = ConsultationConfig.getQrCodePagePath();
            src.startActivity(
                    new Intent(src, QRCodeWebViewActivity.class)
                            .putExtra("HideTopBar", true)
                            .putExtra("QR_CODE_URL", url)
                            .putExtra("CONSULTANT_NAME", ConsultationModeUnit.getCountryCode())
                            .putExtra("RedirectUrl", TextUtils.isEmpty(redirectUrlPath) ? "": "file://"+redirectUrlPath)
                            .putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getId(), "purchase").build().toMap())
            );
        } else {
            src.startActivity(buildViewIntent(item, uri));
        }
    }

    private static Intent buildViewIntent(SkuUnit2.CachedItem<?> item, URI uri) {
        // The URI is first made absolute or wrapped by toAbsoluteUrl, then tracking parameters are
        // added, and ActionUrlHelper resolves the result into the intent's data.
        Uri target = buildFeatureRoomUri(item, toAbsoluteUrl(uri));
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.resolveActionUri(target));
    }

    private static Uri buildFeatureRoomUri(SkuUnit2.CachedItem<?> item, String uri) {
        return buildTrackedUri(item, uri, "feature_room");
    }

    /**
     * Appends SourceType, SkuId, SkuItemGuid and openby=qrcode in that order. For the feature room
     * case SourceType is feature_room.
     */
    private static Uri buildTrackedUri(SkuUnit2.CachedItem<?> item, String uri, String sourceType) {
        final String itemGuid = item.getId();
        UriBuilder builder = new UriBuilder(uri);
        builder.appendParameter("SourceType", sourceType);
        builder.appendParameter("SkuId", item.getSkuGuid());
        builder.appendParameter("SkuItemGuid", itemGuid);
        builder.appendParameter("openby", "qrcode");
        return Uri.parse(builder.build());
    }

    /**
     * URIs with a scheme ActionUrlHelper supports are passed through unchanged. Any other URI is
     * encoded in full and put after ActionUrlHelper.URL_PREFIX.
     */
    private static String toAbsoluteUrl(URI uri) {
        String encodedUrl = uri.toString();
        if (!ActionUrlHelper.isSupportedScheme(uri.getScheme())) {
            encodedUrl = ActionUrlHelper.URL_PREFIX + UrlEncoder.encode(encodedUrl);
        }
        return encodedUrl;
    }

    private static boolean isConsultationEnabled()
    {
        return ConsultationModeUnit.isEnabled();
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a missing consultation URL selects the
     * view-intent branch.
     */
    private static boolean hasRedirectUrl() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrandConfig().getConsultationUrl());
    }
}
