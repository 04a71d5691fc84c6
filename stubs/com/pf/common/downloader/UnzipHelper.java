/* Stand-in for the maker's common library: com.pf.common.downloader.UnzipHelper, extracts zip
 * archives with java.util.zip (entries that would leave the target folder are refused). */
package com.pf.common.downloader;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UnzipHelper {
    private UnzipHelper() {
    }

    public static void unzip(File zipFile, File targetDir) throws IOException {
        String root = targetDir.getCanonicalPath() + File.separator;
        targetDir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /** When the download delivers its zip file, extracts it on executor into targetDir. */
    public static ListenableFuture<File> unzip(ListenableFuture<File> download, final File targetDir, final Executor executor) {
        return Futures.transformAsync(download, new AsyncFunction<File, File>() {
            @Override
            public ListenableFuture<File> apply(final File zip) throws Exception {
                unzip(zip, targetDir);
                return Futures.immediateFuture(targetDir);
            }
        }, executor);
    }
}
