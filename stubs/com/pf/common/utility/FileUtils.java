/* Stand-in for the maker's common library: file delete helper. */
package com.pf.common.utility;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at the path.
     */
    public static boolean delete(File file) {
        return FileHelper.delete(file);
    }
}
