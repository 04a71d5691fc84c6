/*
 * Builds the request for result pages filtered by look action codes and parses the reply into
 * GetResultPagesResponse. The base address is not a fixed endpoint; it is read from
 * NetworkManager's URL table after waiting for its initialization.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

class ResultPagesRequests {
    static UriProvider resultPagesRequest(Iterable<String> actCodes) {

        return () -> buildResultPagesUri(actCodes);
    }

    private static UriBuilder buildResultPagesUri(Iterable<String> actCodes) {
        // Keeps this initial value whenever the URL table cannot be read.
        String cmsDomain = "";

        try {
            // Blocks the calling thread until NetworkManager initialization finishes, so that urls
            // is populated before it is read below.
            NetworkManager.init().get();

            // Both levels of the URL table can be null. In that case cmsDomain is left unchanged
            // rather than dereferenced.
            if (NetworkManager.urls != null
                    && NetworkManager.urls.post != null) {
                cmsDomain = NetworkManager.urls.post.listPostByLookAct;
            }
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
            // Failures are only logged at debug level, and building continues with whatever
            // cmsDomain holds.
            Log.d("GetResultPages", "", e);
        }

        UriBuilder builder = new UriBuilder(cmsDomain);

        // Each action code is appended as a repeated "actCode" parameter, in iteration order.
        for (String actCode : actCodes) {
            builder.appendQueryParameter("actCode", actCode);
        }

        return builder;
    }

    static ResponseConverter<GetResultPagesResponse> resultPagesLoader() {
        return text -> parseResultPages(text);
    }

    /**
     * Checked exceptions from the constructor are rethrown unchecked, because the converter lambda
     * cannot declare them.
     */
    private static GetResultPagesResponse parseResultPages(String text) {
        try {
            return new GetResultPagesResponse(text);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        }
    }
}
