/*
 * Turns a cached SKU item's shopping, free-sample, more-info and community links into activity
 * launches from the hosting Activity. Each open method first checks the item's URI and does
 * nothing when it is null or empty, except community, which goes straight to
 * Intents.startCommunity. Shop items and shop-camera sessions open web shop screens directly. The
 * remaining cases go through buildIntent, which returns either a SponsorConsultActivity intent or
 * a VIEW intent. That VIEW intent's URL is made absolute, tagged with source and SKU query
 * parameters and resolved by ActionUrlHelper, and buildIntent pins whichever intent it returns to
 * the app's own package.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.SponsorConsultActivity;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.RedirectUrlUtils;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

public class GenericItemAction implements ItemAction {

    @Override
    public void openShoppingCart(Activity act, SkuUnit2.CachedItem<?> holder) {
        URI uri = holder.getShoppingUri();
        if (!isValidUri(uri)) {
            return;
        }

        // The intent that started the activity supplies the ShopCameraMode and SourceType extras
        // read below, and it may be null.
        Intent launcher = act.getIntent();
        // Shop SKUs with the shop enabled open PfWebShopActivity directly, so they get no
        // SourceType or SKU tagging, no promotion event and no package pinning.
        if (holder.isShopSku() && holder.isShopEnabled()) {
            String url = uri.toString();
            String redirectUrl = new UriBuilder(url).toUrlString();
            Intent intent = new Intent(act, PfWebShopActivity.class);
            intent.putExtra("RedirectUrl", redirectUrl);
            act.startActivity(intent);
        } else if (launcher != null && launcher.getBooleanExtra("ShopCameraMode", false)) {
            String url = uri.toString();
            // In shop camera mode only a URL with a query string can yield a redirect target;
            // without one the tap launches nothing.
            if (!TextUtils.isEmpty(uri.getQuery())) {
                UriBuilder builder = new UriBuilder(url);
                String redirectUrl = builder.getQueryParameter("RedirectUrl");
                // With no explicit RedirectUrl query parameter, the whole URL is decoded and
                // RedirectUrlUtils searches it for an embedded redirect.
                if (TextUtils.isEmpty(redirectUrl)) {
                    url = UrlUtils.decode(url);
                    redirectUrl = RedirectUrlUtils.extract(url);
                }
                // If neither lookup finds a target, the tap is silently dropped.
                if (!TextUtils.isEmpty(redirectUrl)) {
                    Intent intent = new Intent(act, DiscoverWebShopActivity.class);
                    intent.putExtra("RedirectUrl", redirectUrl);
                    // SourceType is copied from the launching intent rather than being set to a
                    // fixed value.
                    intent.putExtra("SourceType", launcher.getStringExtra("SourceType"));
                    intent.putExtra("ShopCameraMode", true);
                    act.startActivity(intent);
                }
            }
        } else {
            // Purchase passes preferSponsor=false, so a VIEW intent is always built here, even for
            // an unsupported scheme.
            Intent intent = buildIntent(act, holder, holder.getShoppingUri(), false);

            // The "purchase" label separates this click from the "free_sample" and "more_info"
            // events built by the other open methods.
            intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                    new YMKClickFeatureRoomPromotionButtonEvent.Builder(holder.getSkuGuid(),
                            holder.getPurchaseInfo().getGuid(), "purchase")
                            .setEventFeature(SkuTemplateUtils.getBeautyMode(holder.getMetadata().getType()).getEventFeature())
                            .fromFeatureRoom()
                            .build().toMap());

            Log.debug("FABRIC_173212_TAG", "GenericItemAction openShoppingCart - intent.resolveActivity" + intent.resolveActivity(Globals.getAppContext().getPackageManager()));
            act.startActivity(intent);
        }
    }

    @Override
    public void openFreeSample(Activity act, SkuUnit2.CachedItem<?> holder) {
        URI uri = holder.getFreeSampleUri();
        if (isValidUri(uri)) {
            Intent intent = buildIntent(act, holder, uri, false);
            intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                    new YMKClickFeatureRoomPromotionButtonEvent.Builder(holder.getSkuGuid(), holder.getPurchaseInfo().getGuid(), "free_sample")
                            .setEventFeature(SkuTemplateUtils.getBeautyMode(holder.getMetadata().getType()).getEventFeature()).fromFeatureRoom().build().toMap());
            act.startActivity(intent);
        }
    }

    @Override
    public void openMoreInfo(Activity act, SkuUnit2.CachedItem<?> holder) {
        URI uri = holder.getMoreInfoUri();
        if (isValidUri(uri)) {
            // Only more-info passes preferSponsor=true, so an unsupported scheme here opens the
            // sponsor consult screen instead.
            Intent intent = buildIntent(act, holder, uri, true);
            intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                    new YMKClickFeatureRoomPromotionButtonEvent.Builder(holder.getSkuGuid(), holder.getPurchaseInfo().getGuid(), "more_info")
                            .setEventFeature(SkuTemplateUtils.getBeautyMode(holder.getMetadata().getType()).getEventFeature()).fromFeatureRoom().build().toMap());
            act.startActivity(intent);
        }
    }

    @Override
    public void openCommunity(Activity act, SkuUnit2.CachedItem<?> holder) {
        // The community link is not checked for null or emptiness before it is passed on.
        Intents.startCommunity(act, holder.getCommunityLink(), holder.getPurchaseInfo().getGuid(), true);
    }

    private static Intent buildIntent(Activity act, SkuUnit2.CachedItem<?> unit, URI uri, boolean preferSponsor) {
        // Sponsor consult is chosen only when preferSponsor is true and the URI is null or its
        // scheme is unsupported; setPackage keeps either intent resolving inside this app.
        return (preferSponsor & (uri == null || !ActionUrlHelper.isSupportedScheme(uri.getScheme())) ? buildSponsorConsultIntent(act, unit) : buildViewIntent(unit, uri)).setPackage(act.getPackageName());
    }

    private static Intent buildViewIntent(SkuUnit2.CachedItem<?> unit, URI uri) {
        Uri u = buildFeatureRoomUri(unit, toAbsoluteUrl(uri));
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.resolveActionUri(u));
    }

    /**
     * A URI with an unsupported scheme is URL-encoded whole and appended to URL_PREFIX; a
     * supported one passes through unchanged.
     */
    private static String toAbsoluteUrl(URI uri) {
        String url = uri.toString();
        if (!ActionUrlHelper.isSupportedScheme(uri.getScheme())) {
            url = ActionUrlHelper.URL_PREFIX + UrlUtils.encode(url);
        }
        return url;
    }

    private static Uri buildFeatureRoomUri(SkuUnit2.CachedItem<?> unit, String url) {
        return buildTrackedUri(unit, url, "feature_room");
    }

    private static Uri buildTrackedUri(SkuUnit2.CachedItem<?> unit, String url, String sourceType) {

        String searchItemSkuStr = unit.getPurchaseInfo().getGuid();
        String newStr = url;

        // with the shop app installed, a product page url is marked to be opened by the shop app
        if (PackageUtils.isShopAppInstalled() && (url.contains("store.example") && url.contains("product"))) {
            newStr += "&openby=shop";
        }

        // The same three tags are set on every tracked URL, with SourceType fixed by the caller,
        // "feature_room" here.
        UriBuilder builder = new UriBuilder(newStr);
        builder.setQueryParameter("SourceType", sourceType);
        builder.setQueryParameter("SkuId", unit.getSkuGuid());
        builder.setQueryParameter("SkuItemGuid", searchItemSkuStr);
        return Uri.parse(builder.toUrlString());
    }

    private static Intent buildSponsorConsultIntent(Activity act, SkuUnit2.CachedItem<?> holder) {
        // Sponsor consult receives the item's try-it URL, not the more-info URI that failed the
        // scheme check.
        return new Intent(act, SponsorConsultActivity.class)
                .putExtra("URL_CONTENT", new SkuTemplateUtils.SkuTryItUrl(holder.getTryItUrl(), holder.getSkuGuid(), holder.getId(), holder.getId()));
    }

    /**
     * Null and empty-string URIs are both invalid; no scheme or syntax checks happen here.
     */
    private boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }
}
