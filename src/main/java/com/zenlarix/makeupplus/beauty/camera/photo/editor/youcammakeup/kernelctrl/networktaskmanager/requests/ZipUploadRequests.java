package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UriBuilder;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Uploads a zipped look with its name and guid to the look update endpoint, as a multipart
 * request signed in by the secret id.
 */
public final class ZipUploadRequests {
    static RequestBuilder zipUploadRequest(final String secretId, final File zipFile, final String title, final String guid) {
        // The zip is read when get() runs, so the file must still exist when the request is sent.
        return () -> {
            final UriBuilder builder = new UriBuilder(YMKNetworkAPI.updateLookUrl());
            builder.setContentType("multipart/form-data");
            builder.addParam("secretId", secretId);
            builder.addParam("name", title);
            builder.addParam("guid", guid);
            try {
                builder.addFileParam("file", "application/zip", zipFile.getName(), FileUtils.readFileToByteArray(zipFile));
            } catch (IOException e) {
                throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
            }
            return builder;
        };
    }

    static ResponseConverter<JsonBaseResponse> zipUploadResponseParser() {
        return new ResponseConverter<JsonBaseResponse>() {
            @Override
            public JsonBaseResponse convert(String response) {
                try {
                    return new JsonBaseResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.wrap(e));
                }
            }
        };
    }
}
