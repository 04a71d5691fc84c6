/* Stand-in for the maker's social-network library: uploads a video to get a share link. There
 * is no upload service, so the upload fails. */
package com.cyberlink.beautycircle.service;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;

import io.reactivex.Single;

public final class VideoUploader {
    private VideoUploader() {
    }

    /** The share url of the uploaded video; always an error. */
    public static Single<String> upload(Uri uri, Activity activity) {
        return Single.error(new IOException("video upload service not available"));
    }
}
