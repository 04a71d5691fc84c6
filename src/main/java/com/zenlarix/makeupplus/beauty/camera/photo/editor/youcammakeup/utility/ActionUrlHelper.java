package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.Log;
import com.pf.ymk.model.MakeupMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.IntentHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.VideoConsultationCallFromBCActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ActionSelectActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BarcodeCamActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.BrandWallActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExtraDownloadActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.HairCameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.PromotionWebViewerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.WebViewerExActivity;

import java.util.List;

/**
 * Routes action urls (deep links, "ymk://host/path?query", and the same links on the web under
 * WEB_PREFIX) to the screens they name. Hosts come from the host_* strings; the "action" host takes
 * the feature as its first path segment.
 */
public final class ActionUrlHelper {

    private static final String TAG = "ActionUrlHelper";

    /** The app's own scheme (the appscheme string). */
    public static final String SCHEME = "ymk";

    /** Web links that stand for an action url: WEB_PREFIX + "host/path?query". */
    static final String WEB_PREFIX = "https://m.lookshare.example/ap/ymk/";

    /** An outside address travels as the RedirectUrl of the redirect host: URL_PREFIX + encoded url. */
    public static final String URL_PREFIX = SCHEME + "://redirect?RedirectUrl=";

    private static final String HOST_ACTION_MAKEUPCAM = "action_makeupcam";
    private static final String HOST_ACTION_TRYMAKEUPCAMLOOKS = "action_trymakeupcamlooks";
    private static final String HOST_ACTION_GET_SHARE_LOOK = "action_getShareLook";
    private static final String HOST_ACTION_CONSULT = "action_consult";
    private static final String HOST_EXTRA = "extra";
    private static final String SEGMENT_TRY_MK_COLLECTION = "tryMKCollection";
    private static final String SEGMENT_HAIRCAM = "haircam";
    private static final String SEGMENT_SHOPMAKEUPCAM = "shopmakeupcam";
    private static final String SEGMENT_PROMOTION = "promotion";
    private static final String SEGMENT_NATURAL_LOOKS = "NATURAL_LOOKS";
    static final String SEGMENT_BRAND_WALL = "brandwall";

    /** What a link needs from the device, for banners that open it. */
    public enum ActionType {
        NONE, CAMERA, VIDEO, PARSE_FAILED
    }

    /** The link asks for a newer app than this one; the user is offered the update. */
    public static class IllegalVersionException extends RuntimeException {
        public IllegalVersionException(String message) {
            super(message);
        }
    }

    private ActionUrlHelper() {
    }

    private static String str(int id) {
        return Globals.getAppContext().getString(id);
    }

    public static boolean isSupportedScheme(String scheme) {
        return SCHEME.equalsIgnoreCase(scheme);
    }

    /** An app link: the app scheme, or the web form of one. */
    public static boolean isActionUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith(WEB_PREFIX) || isSupportedScheme(Uri.parse(url).getScheme());
    }

    /** An address for a browser or web view (http or https) that is not an app link. */
    public static boolean isExternalUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith(WEB_PREFIX)) {
            return false;
        }
        final String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The web form of an action url becomes the app form; any other uri is returned as it is. */
    public static Uri resolveActionUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        final String url = uri.toString();
        if (url.startsWith(WEB_PREFIX)) {
            return Uri.parse(SCHEME + "://" + url.substring(WEB_PREFIX.length()));
        }
        return uri;
    }

    /** Adds query text ("a=b") to a url, after "?" or "&". */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(query)) {
            return url;
        }
        final int hash = url.indexOf('#');
        final String base = hash >= 0 ? url.substring(0, hash) : url;
        final String fragment = hash >= 0 ? url.substring(hash) : "";
        final String sep = base.contains("?") ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?";
        return base + sep + query + fragment;
    }

    /** A promotion page: ymk://action/promotion?Guid=... */
    public static boolean isPromotionPageUrl(String url) {
        if (!isActionUrl(url)) {
            return false;
        }
        final Uri uri = resolveActionUri(Uri.parse(url));
        final List<String> segments = uri.getPathSegments();
        return str(R.string.action).equals(uri.getHost()) && !segments.isEmpty()
                && SEGMENT_PROMOTION.equalsIgnoreCase(segments.get(0))
                && !TextUtils.isEmpty(uri.getQueryParameter("Guid"));
    }

    public static String getPromotionPageGuid(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return resolveActionUri(Uri.parse(url)).getQueryParameter("Guid");
    }

    public static ActionType getActionType(String url) {
        if (TextUtils.isEmpty(url)) {
            return ActionType.NONE;
        }
        final Uri uri;
        try {
            uri = resolveActionUri(Uri.parse(url));
        } catch (Throwable e) {
            return ActionType.PARSE_FAILED;
        }
        if (uri == null || TextUtils.isEmpty(uri.getScheme())) {
            return ActionType.PARSE_FAILED;
        }
        if (!isSupportedScheme(uri.getScheme())) {
            return ActionType.NONE;
        }
        final String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return ActionType.PARSE_FAILED;
        }
        if (host.equals(str(R.string.host_consultation)) || host.equals(HOST_ACTION_CONSULT)) {
            return ActionType.VIDEO;
        }
        return isCameraLink(uri) ? ActionType.CAMERA : ActionType.NONE;
    }

    private static String firstSegment(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? "" : segments.get(0);
    }

    private static boolean isCameraLink(Uri uri) {
        final String host = uri.getHost();
        final String first = firstSegment(uri);
        if (host.equals(str(R.string.host_makeupcam)) || host.equals(HOST_ACTION_MAKEUPCAM)
                || host.equals(str(R.string.host_trymakeupcamlooks)) || host.equals(HOST_ACTION_TRYMAKEUPCAMLOOKS)
                || host.equals(HOST_ACTION_GET_SHARE_LOOK)) {
            return true;
        }
        return host.equals(str(R.string.action))
                && (first.equalsIgnoreCase(str(R.string.a_trymakeupcamlooks)) || first.equalsIgnoreCase(SEGMENT_HAIRCAM)
                || first.equalsIgnoreCase(SEGMENT_SHOPMAKEUPCAM) || first.equalsIgnoreCase(str(R.string.barcode_v2)));
    }

    /**
     * Opens the screen the action url names. The extras of the given intent go along. Throws
     * IllegalArgumentException for a link the app does not know, IllegalVersionException for one
     * that needs a newer app.
     */
    public static void startActivityByActionUrl(String url, Activity activity, Intent intent) {
        if (TextUtils.isEmpty(url) || activity == null) {
            throw new IllegalArgumentException("empty action url");
        }
        final Intent source = intent != null ? intent : new Intent();
        final Uri uri = resolveActionUri(Uri.parse(url));
        if (isExternalUrl(uri.toString())) {
            activity.startActivity(withExtras(new Intent(activity, WebViewerExActivity.class), source).putExtra("RedirectUrl", uri.toString()));
            return;
        }
        if (!isSupportedScheme(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            throw new IllegalArgumentException("unsupported action url: " + url);
        }
        final String host = uri.getHost();
        final String first = firstSegment(uri);
        final boolean isAction = host.equals(str(R.string.action));

        if (host.equals(str(R.string.host_consultation))) {
            // The launcher checks requiredAppVer itself and applies the brand.
            final Intent launcher = withExtras(new Intent(activity, LauncherActivity.class), source);
            copyQuery(uri, launcher, "BrandId", "Server", "requiredAppVer");
            if (uri.getQueryParameter("Activate") != null) {
                launcher.putExtra("Activate", Boolean.parseBoolean(uri.getQueryParameter("Activate")));
            }
            launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(launcher);
            return;
        }
        checkRequiredVersion(activity, uri);

        if (host.equals(str(R.string.host_launcher))) {
            activity.startActivity(withData(new Intent(activity, LauncherActivity.class), uri, source)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if (host.equals(str(R.string.host_redirect))) {
            final String redirect = uri.getQueryParameter("RedirectUrl");
            if (TextUtils.isEmpty(redirect)) {
                throw new IllegalArgumentException("redirect without RedirectUrl: " + url);
            }
            activity.startActivity(withExtras(new Intent(activity, WebViewerExActivity.class), source).putExtra("RedirectUrl", redirect));
        } else if (host.equals(str(R.string.host_iap_page))) {
            final String redirect = uri.getQueryParameter("RedirectUrl");
            activity.startActivity(withExtras(IntentHelper.createWebViewIntent(activity, redirect != null ? redirect : storePageUrl(uri)), source));
        } else if (host.equals(HOST_ACTION_CONSULT)) {
            // A call asks for an advisor or a brand by name, at a fee per minute in whole numbers.
            final String fee = uri.getQueryParameter("FeePerMin");
            if ((TextUtils.isEmpty(uri.getQueryParameter("BAId")) && TextUtils.isEmpty(uri.getQueryParameter("BrandName")))
                    || (fee != null && !fee.matches("\\d+"))) {
                throw new IllegalArgumentException("call request without a brand or with a bad fee: " + url);
            }
            activity.startActivity(withData(new Intent(activity, VideoConsultationCallFromBCActivity.class), uri, source));
        } else if (host.equals(HOST_EXTRA) && SEGMENT_NATURAL_LOOKS.equalsIgnoreCase(first)) {
            // The download page reads the category id as a number under its own key.
            final Intent extraDownload = withData(new Intent(activity, ExtraDownloadActivity.class), uri, source);
            final String categoryId = uri.getQueryParameter("categoryId");
            if (!TextUtils.isEmpty(categoryId)) {
                extraDownload.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", Long.parseLong(categoryId));
            }
            activity.startActivity(extraDownload);
        } else if (isAction && SEGMENT_BRAND_WALL.equalsIgnoreCase(first)) {
            activity.startActivity(withExtras(new Intent(activity, BrandWallActivity.class), source).putExtra("RedirectUrl", LauncherUtility.getBrandWallPage()));
        } else if (isAction && SEGMENT_PROMOTION.equalsIgnoreCase(first)) {
            activity.startActivity(withExtras(new Intent(activity, PromotionWebViewerActivity.class), source)
                    .putExtra("RedirectUrl", uri.toString()).putExtra("HideTopBar", true));
        } else if (isAction && (SEGMENT_TRY_MK_COLLECTION.equalsIgnoreCase(first) || first.equals(str(R.string.tryMakeupCollection)))) {
            final String editMode = uri.getQueryParameter("editMode");
            if ("Edit".equals(editMode) || "Live".equals(editMode)) {
                openTryMakeupCollection(activity, uri, editMode, source);
            } else {
                openActionSelect(activity, uri, source);
            }
        } else if (isAction && first.equalsIgnoreCase(str(R.string.a_trysku))) {
            openActionSelect(activity, uri, source);
        } else if (host.equals(str(R.string.host_trylooks)) || host.equals(str(R.string.host_pickphoto))
                || isAction && (first.equalsIgnoreCase(str(R.string.a_trylooks)) || first.equalsIgnoreCase(str(R.string.a_pickphoto)))) {
            openLibraryPicker(activity, uri, source);
        } else if (isAction && first.equalsIgnoreCase(SEGMENT_HAIRCAM)) {
            activity.startActivity(withData(new Intent(activity, HairCameraActivity.class), uri, source));
        } else if (isAction && first.equalsIgnoreCase(str(R.string.barcode_v2))) {
            activity.startActivity(withData(new Intent(activity, BarcodeCamActivity.class), uri, source));
        } else if (isCameraLink(uri)) {
            openCamera(activity, uri, source);
        } else {
            throw new IllegalArgumentException("unsupported action url: " + url);
        }
    }

    private static void checkRequiredVersion(Context context, Uri uri) {
        final String required = uri.getQueryParameter("requiredAppVer");
        if (TextUtils.isEmpty(required)) {
            return;
        }
        String current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            return;
        }
        if (!TextUtils.isEmpty(current) && VersionUtils.isUpdateNeeded(current, required)) {
            throw new IllegalVersionException("requires app version " + required + ", this is " + current);
        }
    }

    private static Intent withExtras(Intent target, Intent source) {
        if (source != null && source.getExtras() != null) {
            target.putExtras(source.getExtras());
        }
        return target;
    }

    private static Intent withData(Intent target, Uri uri, Intent source) {
        withExtras(target, source).setData(uri);
        for (String name : uri.getQueryParameterNames()) {
            final String value = uri.getQueryParameter(name);
            if (value != null) {
                target.putExtra(name, value);
            }
        }
        return target;
    }

    private static void copyQuery(Uri uri, Intent target, String... names) {
        for (String name : names) {
            final String value = uri.getQueryParameter(name);
            if (value != null) {
                target.putExtra(name, value);
            }
        }
    }

    /** Asks whether to try the link on a photo or in the camera. */
    private static void openActionSelect(Activity activity, Uri uri, Intent source) {
        activity.startActivity(new Intent(activity, ActionSelectActivity.class)
                .putExtra("RedirectUrl", uri.toString())
                .putExtra("OldIntent", source));
    }

    /**
     * The store page an iap_page link without a RedirectUrl names: the store's sub-page given as
     * its path (ymk://iap_page/hd), or the store's main page; SourceType goes along as the source.
     */
    private static String storePageUrl(Uri uri) {
        final String sourceType = uri.getQueryParameter("SourceType");
        final String path = firstSegment(uri);
        return TextUtils.isEmpty(path) ? IAPWebStoreHelper.buildStoreUrl(sourceType)
                : IAPWebStoreHelper.buildStoreUrl(path, TextUtils.isEmpty(sourceType) ? uri.getHost() : sourceType);
    }

    /**
     * Opens the makeup collection page; a look picked there opens in the editor or the camera (mode "Edit" or "Live").
     * The page is the store's page of the collection; the link itself goes along for the look picked there.
     */
    public static void openTryMakeupCollection(Activity activity, Uri uri, String editMode, Intent oldIntent) {
        final String guid = uri.getQueryParameter("guid");
        final String page = TextUtils.isEmpty(guid) ? IAPWebStoreHelper.buildCollectionUrl(null)
                : IAPWebStoreHelper.buildDeeplinkUrl("MakeupCollection", guid);
        final Intent intent = withExtras(IntentHelper.createWebViewIntent(activity, page), oldIntent);
        intent.putExtra("TRY_MAKEUP_COLLECTION", uri.toString());
        intent.putExtra("editMode", editMode);
        if (!TextUtils.isEmpty(guid)) {
            intent.putExtra("guid", guid);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the photo picker for the link; the edit screen follows once a photo is chosen, with
     * what the link names for the editor to apply, as the brand's capture button hands it on: the
     * SKU's try-it link (trysku, SkuType in the path and SkuGuid), or the look (trylooks, Guid),
     * which is resolved (downloaded when needed) first.
     */
    public static void openLibraryPicker(Activity activity, Uri uri, Intent oldIntent) {
        final Intent intent = withData(IntentHelper.createLibraryPickerIntent(activity, oldIntent, null), uri, null);
        final String first = firstSegment(uri);
        final boolean isAction = str(R.string.action).equals(uri.getHost());
        final String guid = uri.getQueryParameter("Guid");
        final String skuGuid = uri.getQueryParameter("SkuGuid");
        if (!TextUtils.isEmpty(skuGuid)) {
            // action/trysku/<SkuType>?SkuGuid=..., or the SkuType given in the query. The try-it
            // link is made at once: the photo-or-camera choice that asks closes right after.
            final List<String> segments = uri.getPathSegments();
            final String pathType = isAction ? (segments.size() > 1 ? segments.get(1) : "") : first;
            final String type = TextUtils.isEmpty(pathType) ? uri.getQueryParameter("SkuType") : pathType;
            if (!TextUtils.isEmpty(type)) {
                final String item = uri.getQueryParameter("SkuItemGuid");
                final String subitem = uri.getQueryParameter("SkuSubitemGuid");
                intent.putExtra("SkuType", type);
                StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
                intent.putExtra("EXTRA_KEY_SKU_TRY_IT_URL", new SkuTemplateUtils.SkuTryItUrl(type, skuGuid,
                        SkuTemplateUtils.getTryItUrl(type, item, subitem), SkuTemplateUtils.getShopUrl(type, item, subitem)));
            }
        } else if (!TextUtils.isEmpty(guid) && (str(R.string.host_trylooks).equals(uri.getHost())
                || isAction && first.equalsIgnoreCase(str(R.string.a_trylooks)))) {
            intent.putExtra("Type", "Look").putExtra("Guid", guid);
            CameraRedirectPageUnit.openWithDeepLink(activity, intent);
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the makeup camera for the link, with what it names: the SkuType of makeupcam links
     * (makeupcam/lipstick) and trysku links, shop mode and its SkuType for action/shopmakeupcam/...,
     * the look of look links (Guid, or the guid of shared looks).
     */
    public static void openCamera(Activity activity, Uri uri, Intent oldIntent) {
        final Intent intent = withData(new Intent(activity, CameraActivity.class), uri, oldIntent);
        final String host = uri.getHost();
        final List<String> segments = uri.getPathSegments();
        final String first = firstSegment(uri);
        if (host.equals(str(R.string.host_makeupcam)) || host.equals(HOST_ACTION_MAKEUPCAM)) {
            if (!first.isEmpty() && !"look".equalsIgnoreCase(first)) {
                intent.putExtra("SkuType", first);
            }
        } else if (host.equals(str(R.string.action)) && first.equalsIgnoreCase(SEGMENT_SHOPMAKEUPCAM)) {
            intent.putExtra("ShopCameraMode", true);
            if (segments.size() > 1 && !"look".equalsIgnoreCase(segments.get(1))) {
                intent.putExtra("SkuType", segments.get(1));
            }
        } else if (host.equals(str(R.string.action)) && first.equalsIgnoreCase(str(R.string.a_trysku)) && segments.size() > 1) {
            // The camera choice of action/trysku/<SkuType>?SkuGuid=...
            intent.putExtra("SkuType", segments.get(1));
        }
        // Shared looks write the look's guid in lower case.
        final String guid = uri.getQueryParameter(host.equals(HOST_ACTION_GET_SHARE_LOOK) ? "guid" : "Guid");
        if (!TextUtils.isEmpty(guid) && TextUtils.isEmpty(uri.getQueryParameter("SkuGuid"))) {
            intent.putExtra("Type", "Look").putExtra("Guid", guid);
        }
        activity.startActivity(intent);
    }

    /** Opens the photo picker, then the editor, for a look of a collection. */
    public static void startEditActivity(Activity activity, Uri uri, Intent intent) {
        openLibraryPicker(activity, uri, intent);
    }

    /** Opens the camera for a look of a collection. */
    public static void startLiveActivity(Activity activity, Uri uri, Intent intent) {
        openCamera(activity, uri, intent);
    }

    /** A plain message with one button; the listener decides what the button does. */
    public static void showErrorDialog(Activity activity, int messageId, DialogInterface.OnClickListener listener) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }
}
