/*
 * Process-wide registry that hands out one FileMemoryCache per Uri, so every ZipMediaDataSource
 * opened on the same Uri shares cached bytes. Entries are held weakly: a cache lives only while
 * some caller keeps a strong reference, and cleared references are dropped on lookup or in a
 * periodic sweep.
 */
package io.prover.common.v1.zip;

import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FilesMemoryCache {
    private final  HashMap<Uri, WeakReference<FileMemoryCache>> caches = new HashMap<>();
    /**
     * 128 KiB (131072 bytes) cap for each file cache.
     */
    private final static int FILE_CACHE_SIZE = 1024 * 128;
    private static volatile FilesMemoryCache instance;

    private final AtomicInteger requestCounter = new AtomicInteger();

    public static FilesMemoryCache getInstance(){
        FilesMemoryCache localInstance = instance;
        if (localInstance == null) {
            synchronized (FileMemoryCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new FilesMemoryCache();
                }
            }
        }
        return localInstance;
    }

    public synchronized FileMemoryCache getCache(Uri id){
        // The counter reaches 4 on every fourth call, which triggers a sweep of cleared entries
        // and resets it to 0.
        if (requestCounter.incrementAndGet() > 3){
            cleanupEmpty();
            requestCounter.set(0);
        }
        WeakReference<FileMemoryCache> c = caches.get(id);
        if (c != null) {
            FileMemoryCache cache = c.get();
            if (cache != null) return cache;
            else caches.remove(id);
        }
        FileMemoryCache cache = new FileMemoryCache(FILE_CACHE_SIZE);
        // Only the weak reference is stored, so the caller must keep the returned cache.
        caches.put(id, new WeakReference<>(cache));
        return cache;
    }

    private void cleanupEmpty(){
        Iterator<Map.Entry<Uri, WeakReference<FileMemoryCache>>> entryIterator = caches.entrySet().iterator();
        while (entryIterator.hasNext()){
            Map.Entry<Uri, WeakReference<FileMemoryCache>> entry = entryIterator.next();
            if (entry.getValue() != null && entry.getValue().get() == null) entryIterator.remove();
        }
    }

}
