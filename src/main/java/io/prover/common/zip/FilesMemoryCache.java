/*
 * Hands out one FileMemoryCache per Uri from a process-wide singleton, so every reader of the same
 * file shares its cached bytes. The map holds only weak references, so a per-file cache lives only
 * as long as some caller keeps it. getCache rebuilds a collected cache, and on every fourth call
 * it prunes entries whose cache has been collected.
 */
package io.prover.common.zip;

import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FilesMemoryCache {
    /**
     * Per-file budget of 0x20000 bytes (128 KiB).
     */
    private final static int FILE_CACHE_SIZE = 0x20000;
    private static volatile FilesMemoryCache instance;
    private final HashMap<Uri, WeakReference<FileMemoryCache>> caches = new HashMap<>();
    private final AtomicInteger requestCounter = new AtomicInteger();

    public static FilesMemoryCache getInstance() {
        FilesMemoryCache localInstance = instance;
        if (localInstance == null) {
            // Double-checked locking: the volatile field makes the published instance visible, and
            // the second read under the lock keeps two threads from each creating one.
            synchronized (FileMemoryCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new FilesMemoryCache();
                }
            }
        }
        return localInstance;
    }

    public synchronized FileMemoryCache getCache(Uri uri){
        if (requestCounter.incrementAndGet() > 3){
            cleanupEmpty();
            requestCounter.set(0);
        }

        WeakReference<FileMemoryCache> fmc = caches.get(uri);
        if (fmc != null) {
            FileMemoryCache fileMemoryCache = fmc.get();
            if (fileMemoryCache != null)
                return fileMemoryCache;

            caches.remove(uri);
        }

        FileMemoryCache fileMemoryCache = new FileMemoryCache(FILE_CACHE_SIZE);
        caches.put(uri, new WeakReference<>(fileMemoryCache));
        return fileMemoryCache;
    }

    private void cleanupEmpty() {
        final Iterator<Map.Entry<Uri, WeakReference<FileMemoryCache>>> iterator = caches.entrySet().iterator();
        while (iterator.hasNext()){
            final Map.Entry<Uri, WeakReference<FileMemoryCache>> next = iterator.next();
            if (next.getValue() != null && next.getValue().get() == null){
                iterator.remove();
            }
        }
    }
}
