/*
 * Downloads a brand watermark or logo image and emits the local file path as a Single. Each public
 * method wraps its escaped URL in a TimedEndpoint stamped with the current time and a fixed key
 * naming the asset kind. Both then share one validated download step that maps the downloaded File
 * to its path.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.google.common.net.UrlEscapers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.ThumbnailDownloadTasks;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.io.File;
import java.net.URI;

public final class BrandAssetLoader
{
    public static Single<String> fetchWatermark(final String url) {
        // The url is escaped first so that characters such as spaces do not make URI.create
        // throw. For example, "a b.png" becomes "a%20b.png".
        final YMKNetworkAPI.TimedEndpoint timedEndpoint = new YMKNetworkAPI.TimedEndpoint(System.currentTimeMillis(), "consultation_brand_watermark", URI.create(UrlEscapers.urlFragmentEscaper().escape(url)));
        return fetchAsset(timedEndpoint);
    }
    
    public static Single<String> fetchLogo(final String url) {
        // The same escaping as fetchWatermark applies; only the endpoint key differs.
        final YMKNetworkAPI.TimedEndpoint timedEndpoint = new YMKNetworkAPI.TimedEndpoint(System.currentTimeMillis(), "consultation_brand_logo", URI.create(UrlEscapers.urlFragmentEscaper().escape(url)));
        return fetchAsset(timedEndpoint);
    }
    
    // Downloads the asset and emits the local file path.
    private static Single<String> fetchAsset(final YMKNetworkAPI.TimedEndpoint timedEndpoint) {
        // Rx map only transforms a successful File. A download error passes through to the
        // subscriber unchanged.
        return new ThumbnailDownloadTasks.ValidatedThumbnailDownloadTask(timedEndpoint).fetch().map(new Function<File, String>() {
            @Override
            public String apply(final File file) throws Exception {
                return file.getPath();
            }
        });
    }
}
