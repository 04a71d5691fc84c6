package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao.SkuMetadataDao;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SkuManager2's memory cache, one entry per language code. An entry holds the SKUs that are ready
 * to use, the ones marked deleted, and the downloads and processing streams still running.
 */
final class SkuCache {
    private final Lock lock = new ReentrantLock();
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    SkuCache(SkuManager2 manager) {
        // one cache per manager; entries are created on demand
    }

    /**
     * Guards checks that must see an entry unchanged (SkuManager2.checkLocalSku).
     */
    Lock getLock() {
        return lock;
    }

    /**
     * The entry of the language, created when missing.
     */
    Entry getEntry(String languageCode) {
        lock.lock();
        try {
            Entry entry = entries.get(languageCode);
            if (entry == null) {
                entry = new Entry(languageCode);
                entries.put(languageCode, entry);
            }
            return entry;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The entry of the language, or null when it was never loaded.
     */
    Entry findEntry(String languageCode) {
        return entries.get(languageCode);
    }

    void loadLanguages(Iterable<String> languageCodes) {
        for (String languageCode : languageCodes) {
            getEntry(languageCode);
        }
    }

    void removeGuids(Iterable<String> guids) {
        lock.lock();
        try {
            for (Entry entry : entries.values()) {
                for (String guid : guids) {
                    entry.forget(guid);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    void clear() {
        lock.lock();
        try {
            entries.clear();
        } finally {
            lock.unlock();
        }
    }

    final class Entry {
        private final String languageCode;
        private final Map<String, SkuInfo> ready = new ConcurrentHashMap<>();
        private final Set<String> deleted = ConcurrentHashMap.newKeySet();
        private final Set<String> generic = ConcurrentHashMap.newKeySet();
        private final Map<String, SkuDownloader> downloaders = new ConcurrentHashMap<>();
        private final Map<String, io.reactivex.Observable<Result<String>>> processing = new ConcurrentHashMap<>();

        private Entry(String languageCode) {
            this.languageCode = languageCode;
        }

        SkuInfo get(String guid) {
            return ready.get(guid);
        }

        Collection<SkuInfo> getAll() {
            return ImmutableList.copyOf(ready.values());
        }

        void put(SkuInfo skuInfo) {
            add(skuInfo);
        }

        void add(SkuInfo skuInfo) {
            String guid = skuInfo.getMetadata().getGuid();
            ready.put(guid, skuInfo);
            if (isMarkedDeleted(guid)) {
                deleted.add(guid);
            } else {
                deleted.remove(guid);
            }
        }

        boolean isReady(String guid) {
            return ready.containsKey(guid);
        }

        boolean isDeleted(String guid) {
            return deleted.contains(guid);
        }

        /**
         * True when the same version of the SKU (GUID and last modified time) is ready.
         */
        boolean checkReady(SkuMetadata metadata) {
            SkuInfo info = ready.get(metadata.getGuid());
            return info != null && SkuMetadata.isSame(info.getMetadata(), metadata);
        }

        Set<String> getReadyGuids() {
            return ImmutableSet.copyOf(ready.keySet());
        }

        void addGeneric(SkuMetadata metadata) {
            generic.add(metadata.getGuid());
        }

        boolean isDownloading(String guid) {
            return downloaders.containsKey(guid);
        }

        SkuDownloader getDownloader(String guid) {
            return downloaders.get(guid);
        }

        void putDownloader(String guid, SkuDownloader downloader) {
            downloaders.put(guid, downloader);
        }

        void removeDownloader(String guid) {
            downloaders.remove(guid);
        }

        io.reactivex.Observable<Result<String>> getProcessing(String guid) {
            return processing.get(guid);
        }

        void putProcessing(String guid, io.reactivex.Observable<Result<String>> result) {
            processing.put(guid, result);
        }

        void removeProcessing(String guid) {
            processing.remove(guid);
        }

        /**
         * Brings the entry in line with the given metadata. With updateDb the SKUs are dropped,
         * so they are prepared (parsed into the database) again; otherwise only a ready SKU of
         * another version is dropped and the deleted marks are read again from the cache table.
         */
        void sync(Collection<SkuMetadata> metadataList, boolean updateDb) {
            lock.lock();
            try {
                for (SkuMetadata metadata : metadataList) {
                    if (metadata == null) {
                        continue;
                    }
                    String guid = metadata.getGuid();
                    if (updateDb || !checkReady(metadata)) {
                        ready.remove(guid);
                        generic.remove(guid);
                    }
                    if (isMarkedDeleted(guid)) {
                        deleted.add(guid);
                    } else {
                        deleted.remove(guid);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Takes the deleted mark off the SKUs.
         */
        void restore(Collection<String> guids) {
            deleted.removeAll(guids);
        }

        /**
         * Reads the deleted marks again and drops the ready SKUs whose files are no longer
         * complete.
         */
        void refresh() {
            lock.lock();
            try {
                for (SkuInfo info : getAll()) {
                    SkuMetadata metadata = info.getMetadata();
                    String guid = metadata.getGuid();
                    if (!SkuDownloader.isComplete(metadata, languageCode)) {
                        ready.remove(guid);
                        generic.remove(guid);
                    }
                    if (isMarkedDeleted(guid)) {
                        deleted.add(guid);
                    } else {
                        deleted.remove(guid);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        private void forget(String guid) {
            ready.remove(guid);
            deleted.remove(guid);
            generic.remove(guid);
        }

        private boolean isMarkedDeleted(String guid) {
            SQLiteDatabase database = AppContext.getReadableDatabase();
            return database != null && SkuMetadataDao.isDeleted(database, guid);
        }
    }
}
