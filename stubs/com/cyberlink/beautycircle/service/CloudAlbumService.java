/* Stand-in for the maker's social-network library: the cloud album backup. The cloud album
 * needs the community service, so backup is off. */
package com.cyberlink.beautycircle.service;

import com.google.gson.Gson;

public final class CloudAlbumService {
    private CloudAlbumService() {
    }

    /** Files uploaded beside a photo: the original, the look file and the metadata JSON. */
    public static class ExtraUploadDesc {
        public String origPath;
        public String lookPath;
        public String metadata;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static boolean isBackupEnabled() {
        return false;
    }

    public static boolean isStorageFull() {
        return false;
    }
}
