/* Stand-in for the maker's social-network library: sends feedback reports. */
package com.cyberlink.beautycircle.model.network;

import java.io.IOException;

import io.reactivex.Single;

public class FeedbackUploader {

    /** There is no feedback service, so the upload fails the way a failed request does. */
    public Single<Object> upload(String feedback) {
        return Single.error(new IOException("upload: feedback service not available"));
    }
}
