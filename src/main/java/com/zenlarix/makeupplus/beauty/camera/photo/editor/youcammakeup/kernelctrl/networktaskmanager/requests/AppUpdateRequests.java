/*
 * Builds the campaigns URL used to check for app updates, adding the shared language parameters,
 * the app version, the device's UMA unique ID and the caller's last-modified stamp.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.UMAUniqueID;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.UriBuilder;

public class AppUpdateRequests {
    /**
     * The URI is built right away instead of inside a RequestBuilder, so every value is read at
     * call time; lastModified is written in decimal, so 1700 becomes "1700".
     */
    public static UriBuilder appUpdateRequest(final long lastModified) {
        final UriBuilder uri = new UriBuilder(YMKNetworkAPI.getCampaignsUrl());
        YMKNetworkAPI.addParamsWithLang(uri);
        uri.appendQueryParameter("appversion", Value.getAppVersion());
        uri.appendQueryParameter("umaID", UMAUniqueID.getUniqueId(Globals.getInstance().getApplicationContext()));
        uri.appendQueryParameter("lastModified", Long.toString(lastModified));
        return uri;
    }
}
