/* Stand-in for the maker's common library: com.pf.common.network.DownloadKey, value keys that
 * running downloads are registered under (equal kind and id give equal keys). */
package com.pf.common.network;

import com.pf.common.network.key.NetworkKey;

public abstract class DownloadKey implements NetworkKey {
    private final String kind;
    private final String id;

    DownloadKey(String kind, Object id) {
        this.kind = kind;
        this.id = String.valueOf(id);
    }

    String id() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadKey)) {
            return false;
        }
        DownloadKey other = (DownloadKey) o;
        return kind.equals(other.kind) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return kind.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return kind + ":" + id;
    }

    /** A key by item guid. */
    public static class GuidKey extends DownloadKey {
        GuidKey(String guid) {
            super("guid", guid);
        }

        public static GuidKey of(String guid) {
            return new GuidKey(guid);
        }

        public String getGuid() {
            return id();
        }
    }

    /** A key by item guid (same keys as GuidKey). */
    public static final class Guid extends GuidKey {
        private Guid(String guid) {
            super(guid);
        }

        public static Guid of(String guid) {
            return new Guid(guid);
        }
    }

    /** A key by look id. */
    public static class LookKey extends DownloadKey {
        LookKey(Object lookId) {
            super("look", lookId);
        }

        public static LookKey create(Object lookId) {
            return new LookKey(lookId);
        }
    }

    /** A key by look id (same keys as LookKey). */
    public static final class Look extends LookKey {
        private Look(Object lookId) {
            super(lookId);
        }

        public static Look of(Object lookId) {
            return new Look(lookId);
        }
    }

    /** A key by any other id (URL, file name, download id). */
    public static final class Factory {
        private Factory() {
        }

        public static GuidKey forItem(String guid) {
            return GuidKey.of(guid);
        }

        public static LookKey forLook(Object lookId) {
            return LookKey.create(lookId);
        }

        public static DownloadKey create(Object id) {
            return new DownloadKey("id", id) {
            };
        }

        public static DownloadKey of(Object id) {
            return create(id);
        }
    }
}
