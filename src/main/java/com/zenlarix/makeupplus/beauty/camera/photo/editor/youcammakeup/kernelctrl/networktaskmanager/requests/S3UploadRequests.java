package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UriProvider;

import java.io.File;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Uploads to the outside storage server. Every upload there must be signed with the server's
 * secret key, which this app does not hold, so signing (and with it every upload request) is
 * refused with an UploadRefusedException.
 */
public final class S3UploadRequests {
    private static final SecureRandom random = new SecureRandom();

    private S3UploadRequests() {
    }

    /** A random 128-bit value in hex, sent once with the signature made from it. */
    public static String generateNonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }

    /**
     * The signature of an upload of the named file. It needs the storage server's secret key,
     * which is not available: always refused.
     */
    public static String computeSignature(String name, String nonce, String region, String ttl) {
        throw new UploadRefusedException(name);
    }

    /**
     * The upload of file. The request is refused when it is built, since it cannot be signed.
     */
    public static UriProvider s3UploadRequest(final File file, final boolean secure, final String prefix, final String suffix) {
        return () -> {
            throw new UploadRefusedException(file.getName());
        };
    }

    public static ResponseConverter<BrandResponseMapper> s3UploadParser() {
        return new ResponseConverter.GsonConverter<>(GsonResponse.GSON, new TypeToken<BrandResponseMapper>() {
        });
    }

    /** The storage server cannot be used: there is no key to sign uploads with. */
    public static final class UploadRefusedException extends RuntimeException {
        UploadRefusedException(String name) {
            super("upload of " + name + " refused: no signing key for the storage server");
        }
    }
}
