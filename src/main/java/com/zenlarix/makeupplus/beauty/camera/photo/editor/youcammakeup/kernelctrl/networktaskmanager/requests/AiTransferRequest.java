/*
 * Builds a multipart upload to the look-transfer endpoint and parses the reply into an
 * UploadResponse. The endpoint sits on the domain taken from the init response. aiTransferRequest
 * only captures its arguments in a RequestProvider. The URI, and so the domain, is worked out each
 * time get() runs, not when the provider is created. uploadResponseParser supplies the matching
 * converter, and any parse failure is thrown rather than returned.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.internal.ExceptionUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.UploadResponse;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriBuilder;

import java.util.Objects;

final class AiTransferRequest {
    private static UriBuilder buildAiTransferRequest(String cId, String rev, String classRev, NetworkFile.UploadFileInfo fileInfo) {
        // The URL stays empty if the init response or its domain is null, or if reading them
        // throws. The builder is still created with that empty address, and the exception is only
        // logged at debug level.
        String url = "";
        try {
            InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
            if (initResponse != null && initResponse.getDomain() != null) {
                url = YMKInitDomainHandler.getInitResponse().getDomain() + "/api/look-transfer";
            }
        } catch (Throwable e) {
            Log.d("AiTransferRequest", "", e);
        }
        UriBuilder uriBuilder = new UriBuilder(url);
        uriBuilder.setContentType("multipart/form-data");
        // Each text field is sent only when it is non-empty, so null and "" both leave the
        // parameter out. The image part is added unconditionally, so fileInfo must not be null.
        if (!TextUtils.isEmpty(cId)) {
            uriBuilder.addParam("c_id", cId);
        }
        if (!TextUtils.isEmpty(rev)) {
            uriBuilder.addParam("rev", rev);
        }
        if (!TextUtils.isEmpty(classRev)) {
            uriBuilder.addParam("classRev", classRev);
        }
        // The MIME type comes from the file type code, while the part name is fixed as image.
        uriBuilder.addFileParam("image", NetworkFile.getMimeType(fileInfo.fileType), fileInfo.fileName, fileInfo.data);
        return uriBuilder;
    }

    static RequestProvider aiTransferRequest(final String cId, final String rev, final String classRev, final NetworkFile.UploadFileInfo fileInfo) {
        return new RequestProvider() {
            @Override
            public final UriBuilder get() {
                return AiTransferRequest.buildAiTransferRequest(cId, rev, classRev, fileInfo);
            }
        };
    }

    /**
     * Any failure while building the response from the body is rethrown, so a converter built on
     * this never hands back a partly parsed object.
     */
    private static UploadResponse parseUploadResponse(String response) {
        try {
            return new UploadResponse(response);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.asUnchecked(e));
        }
    }

    static ResponseConverter<UploadResponse> uploadResponseParser() {
        return new ResponseConverter() {
            @Override
            public final Object convert(String response) {
                return AiTransferRequest.parseUploadResponse(response);
            }
        };
    }
}
