/* Stand-in for the maker's social-network library: file upload to the community server. Files
 * are prepared locally; there is no server, so every upload fails. */
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class NetworkFile {
    private NetworkFile() {
    }

    public enum FileType {
        TTL1,
        TTL3,
        TTL7,
        TTL30,
        Share,
        LookEffect
    }

    /** A file ready to go up: its path, name, type and bytes. */
    public static class UploadFileInfo {
        public String path;
        public String fileName;
        public FileType fileType;
        public byte[] data;
        public FileMetadata metadata;
    }

    public static class FileInfo extends UploadFileInfo {
    }

    public static class PendingFile extends UploadFileInfo {
    }

    public static class UploadParam extends UploadFileInfo {
    }

    public static class UploadFile extends UploadParam {
    }

    public static class UploadInfo extends UploadFileInfo {
    }

    public static class AiTransferFile extends UploadFileInfo {
    }

    /** What the server answers for an upload. */
    public static class UploadFileResult {
        public Long fileId;
        public android.net.Uri originalUrl;
    }

    /** The MIME type of a file of the given type. */
    public static String getMimeType(FileType type) {
        return type == FileType.Share ? "application/zip" : "image/jpeg";
    }

    private static <T extends UploadFileInfo> T fill(T info, String path, FileMetadata metadata) {
        File file = new File(path);
        info.path = path;
        info.fileName = file.getName();
        info.metadata = metadata;
        try {
            info.data = Files.readAllBytes(file.toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return info;
    }

    /** Reads the file; null when it cannot be read. */
    public static UploadFile prepareUpload(String path, FileMetadata metadata) {
        return path == null ? null : fill(new UploadFile(), path, metadata);
    }

    public static UploadInfo prepareUploadFile(String path, FileMetadata metadata) {
        return path == null ? null : fill(new UploadInfo(), path, metadata);
    }

    public static PendingFile prepareFile(String path, FileMetadata metadata) {
        return path == null ? null : fill(new PendingFile(), path, metadata);
    }

    public static FileInfo createFile(String path, FileMetadata metadata) {
        return path == null ? null : fill(new FileInfo(), path, metadata);
    }

    public static PromisedTask<?, ?, UploadFileResult> upload(String token, FileType type, UploadFileInfo file) {
        return unavailable("upload");
    }

    public static PromisedTask<?, ?, UploadFileResult> uploadFile(String token, FileType type, UploadFileInfo file) {
        return unavailable("uploadFile");
    }

    /** The community service is not available: the task fails the way a failed request does. */
    private static <T> PromisedTask<?, ?, T> unavailable(final String call) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void v) {
                cancel(new PromisedTask.TaskError(new IOException(call + ": community service not available")));
                return null;
            }
        }.execute(null);
    }
}
