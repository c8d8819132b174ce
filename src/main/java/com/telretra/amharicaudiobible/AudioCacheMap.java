/*
 * Holds the cache state of tracks in an insertion-ordered map with a size limit, and reads and
 * writes that state as a tab-separated index file. The accessors that touch items are synchronized
 * on the map, so loaders, savers and the cache service can share one instance across threads.
 * Readers get a shared empty item for unknown keys, while setters create the item first through
 * obtain.
 */
package com.telretra.amharicaudiobible;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each track key (its uri) to a CacheItem. It keeps at most maxEntries items: when one more
 * comes in, the oldest goes and its downloaded file is deleted, which the delete listener hears of.
 * The index file is UTF-8 text with one line per item: key, status, pinned, position in ms and
 * file name, separated by tabs.
 */
class AudioCacheMap {
    interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With a limit of 0, every item put in is removed again at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The folder of the downloaded files, set by the cache service when it is created.
     */
    static String directory;

    public StatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int aMaxEntries, FileDeleteListener aListener) {
        deleteListener = aListener;
        // The map is in insertion order, so re-putting a key or reading it does not move it;
        // eviction always removes the item added first.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> aEldest) {
                // Called by LinkedHashMap after each put; with a limit of 3, the fourth new key
                // evicts the first one.
                if (size() <= aMaxEntries) {
                    return false;
                }
                // The eldest entry is still in the map here, so getFilePath finds its stored file
                // name.
                File aFile = new File(getFilePath(aEldest.getKey()));
                if (aFile.isFile()) {
                    boolean aDeleted = aFile.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(aEldest.getKey(), aFile.getPath(), aDeleted);
                    }
                }
                // The entry goes even when its file was missing or could not be deleted.
                return true;
            }
        };
    }

    /**
     * Creates and stores an item on first use, which can push out the oldest item.
     */
    private CacheItem obtain(String aKey) {
        CacheItem aItem = items.get(aKey);
        if (aItem == null) {
            aItem = new CacheItem();
            items.put(aKey, aItem);
        }
        return aItem;
    }

    /**
     * Takes in the other map's items; they replace items of the same key.
     */
    synchronized void merge(AudioCacheMap aOther) {
        // Keys new to this map are added after its own and may evict its oldest items; keys it
        // already has keep their place.
        items.putAll(aOther.items);
    }

    synchronized boolean contains(String aKey) {
        return items.containsKey(aKey);
    }

    synchronized CacheItem getItem(String aKey) {
        CacheItem aItem = items.get(aKey);
        // Unknown keys get CacheItem.empty() and nothing is added, so the getters never grow the
        // map.
        return (aItem != null ? aItem : CacheItem.empty());
    }

    synchronized CacheItem.CacheState getStatus(String aKey) {
        return getItem(aKey).status;
    }

    /**
     * A new status is passed on to the status listener.
     */
    synchronized void setStatus(String aKey, CacheItem.CacheState aStatus) {
        CacheItem aItem = obtain(aKey);
        // The listener fires only when the status really changes, never on a repeat of the same
        // status.
        if (aItem.status != aStatus) {
            aItem.status = aStatus;
            if (statusListener != null) {
                statusListener.onStatusChanged(aKey, aStatus);
            }
        }
    }

    synchronized boolean isDownloaded(String aKey) {
        // Reports the pinned flag, which setDownloaded and read set.
        return getItem(aKey).pinned;
    }

    synchronized void setDownloaded(String aKey, boolean aDownloaded) {
        obtain(aKey).pinned = aDownloaded;
    }

    synchronized int getProgress(String aKey) {
        return getItem(aKey).progress;
    }

    synchronized void setProgress(String aKey, int aPosition) {
        obtain(aKey).progress = aPosition;
    }

    synchronized void setProgress(String aKey, int aPosition, CacheItem.CacheState aStatus) {
        setProgress(aKey, aPosition);
        setStatus(aKey, aStatus);
    }

    String getDirectory() {
        return directory;
    }

    synchronized String getFileName(String aKey) {
        return getItem(aKey).fileName;
    }

    /**
     * Path of the key's file, "" when it has none. A name that is no key is taken as the name of
     * a file in the cache directory (CacheItem.fileName), so both give the same path.
     */
    synchronized String getFilePath(String aKeyOrFileName) {
        CacheItem aItem = items.get(aKeyOrFileName);
        String aName = (aItem != null ? aItem.fileName : aKeyOrFileName);
        // Example: with directory /data/cache and file name a.mp3 the path is /data/cache/a.mp3;
        // an empty name gives "".
        return (aName.length() > 0 ? new File(directory, aName).getPath() : "");
    }

    /**
     * A path in the cache directory for the key's file: a hash of the key, then the last segment
     * of the key, so two tracks never share a file.
     */
    String makeFilePath(String aKey) {
        String aName = aKey.substring(aKey.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(directory, Integer.toHexString(aKey.hashCode()) + "_" + aName).getPath();
    }

    /**
     * The file must be in the cache directory; only its name is kept.
     */
    synchronized void setFilePath(String aKey, String aPath) {
        // Stores only the name, so getFilePath rebuilds the path from the current directory.
        obtain(aKey).fileName = new File(aPath).getName();
    }

    synchronized void write(File aFile) throws IOException {
        try (Writer aWriter = new OutputStreamWriter(new FileOutputStream(aFile), "UTF-8")) {
            for (Map.Entry<String, CacheItem> aEntry : items.entrySet()) {
                CacheItem aItem = aEntry.getValue();
                // One line per item in map order, so the oldest item comes first and read rebuilds
                // the same order.
                aWriter.write(aEntry.getKey() + "\t" + aItem.status.name() + "\t" + aItem.pinned + "\t"
                        + aItem.progress + "\t" + aItem.fileName + "\n");
            }
        }
    }

    /**
     * Reads an index file written by write. A malformed line throws.
     */
    static AudioCacheMap read(File aFile) throws IOException {
        // The limit is the current cache size, so a file with more lines than that loses its first
        // items while being read, and their files are deleted.
        AudioCacheMap aMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try (BufferedReader aReader = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), "UTF-8"))) {
            String aLine;
            while ((aLine = aReader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so an item with no file name still
                // yields five fields.
                String[] aFields = aLine.split("\t", -1);
                CacheItem aItem = aMap.obtain(aFields[0]);
                // An unknown status name, a bad number or a line with fewer than five fields
                // throws a RuntimeException.
                aItem.status = CacheItem.CacheState.valueOf(aFields[1]);
                aItem.pinned = Boolean.parseBoolean(aFields[2]);
                aItem.progress = Integer.parseInt(aFields[3]);
                aItem.fileName = aFields[4];
            }
        }
        return aMap;
    }
}
