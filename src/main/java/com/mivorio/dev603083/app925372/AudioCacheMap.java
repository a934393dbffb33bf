package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by source URL. The service, the screens' sync tasks and
 * the loader, saver and updater threads all use it, so every access holds its lock; the
 * listeners are called after the lock is released.
 */
public class AudioCacheMap {
    /** Shared empty map; listeners are never attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Told when the map deletes the file of a path that an entry gave up. */
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /** The cache file the screens share; the cache service registers its map under this name. */
    static final String SHARED_FILE = "audio_cache.dat";

    /** Where downloaded files go; AudioCacheService sets it from its context. */
    private static String directory;

    private final Map<String, CacheItem> items = new HashMap<>();
    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String dir) {
        directory = dir;
    }

    public static String getDirectory() {
        return directory;
    }

    /** The shared cache file's entry for a url, or the empty entry. */
    static CacheItem sharedItem(String url) {
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(SHARED_FILE);
        // Until the shared map is registered, every url reads as the empty entry.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    /** A path in the directory that no other download uses, ending in the name the URL gives. */
    public String newFilePath(String url) {
        return new File(directory, UUID.randomUUID() + "_" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    /** The entry for the key, made when missing; the lock must be held. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null)
            items.put(key, item = new CacheItem());
        return item;
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        // An unknown key gives CacheItem.empty() and, unlike the setters, makes no entry.
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** True when the entry's file is downloaded and may be used. */
    public boolean isCached(String key) {
        // Both fields come from the same copy, so they belong to one moment.
        CacheItem item = getItem(key);
        // available alone is not enough: an entry with an empty path has no file to use.
        return item.available && item.path.length() > 0;
    }

    public String getCachePath(String key) {
        return getItem(key).path;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Only a real change is reported; setting the same state again tells no one.
            changed = item.state != state;
            item.state = state;
        }
        // Called outside the lock, so a listener can call back into the map without deadlocking.
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** A file left at the replaced path is deleted, and the delete listener is told. */
    public void setPath(String key, String path) {
        String old;
        synchronized (this) {
            CacheItem item = entry(key);
            old = item.path;
            item.path = path;
        }
        // The old path is read under the lock, but the file is deleted outside it, so disk work
        // does not hold up other users of the map.
        File oldFile = new File(old);
        // An empty old path means there is no file; the same path means the file is now the new
        // one, so it is kept.
        if (old.length() > 0 && !old.equals(path) && oldFile.exists()) {
            boolean success = oldFile.delete();
            DeleteListener listener = deleteListener;
            // The key goes in as fromUri, and the listener learns whether the delete succeeded.
            if (listener != null)
                listener.onDelete(key, old, success);
        }
    }

    /**
     * The entries are gathered under the lock, so callers can iterate the result without holding
     * it.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            copy.put(e.getKey(), new CacheItem(e.getValue()));
        return copy;
    }

    /** Takes in the other map's entries, which replace this map's entries for the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is released before this one is taken, so two maps merging into each
        // other cannot deadlock.
        Map<String, CacheItem> copy = other.copyItems();
        synchronized (this) {
            // Keys found only in this map stay. No status listener is told about the merged
            // states.
            items.putAll(copy);
        }
    }

    /**
     * Adds the entries of a file written by save(), one a line: state, available, progress, path
     * and key, tab-separated. A missing file throws FileNotFoundException; a cancel stops the
     * reading.
     */
    public void load(Context context, String filename, CancelSignal cancel) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            // A cancel is checked before each line; entries read up to that point stay in the map.
            for (String line; (line = in.readLine()) != null && !cancel.isCancelled(); ) {
                String[] f = line.split("\t", 5);
                if (f.length < 5)
                    throw new IOException("Bad line in " + filename + ": " + line);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(f[0]);
                // parseBoolean gives true only for "true", ignoring case, and false for anything
                // else.
                item.available = Boolean.parseBoolean(f[1]);
                item.progress = Integer.parseInt(f[2]);
                item.path = f[3];
                synchronized (this) {
                    // If a key appears on more than one line, the later line replaces the earlier
                    // one.
                    items.put(f[4], item);
                }
            }
        }
    }

    /** Writes the entries as load() reads them; a save cancelled before it writes leaves the file. */
    public void save(Context context, String filename, CancelSignal cancel) throws IOException {
        // The file is written from a copy, so the lock is not held during file I/O.
        Map<String, CacheItem> copy = copyItems();
        // Checked only here; once writing starts, it runs to the end.
        if (cancel.isCancelled())
            return;
        // MODE_PRIVATE replaces the whole file, so it ends up holding exactly the copied entries.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem item = e.getValue();
                // The field order must match load(); the key goes last so that load's split limit
                // keeps any tab in it.
                out.write(item.state + "\t" + item.available + "\t" + item.progress + "\t" + item.path + "\t" + e.getKey() + "\n");
            }
        }
    }
}
