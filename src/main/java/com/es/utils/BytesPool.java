/*
 * Reuses byte arrays under the instance lock. acquire hands out the first pooled array at least
 * size long, or else allocates a new one. release appends an array unless that same array is
 * already pooled. Callers may get a longer array than they asked for, so they must track the
 * length they use.
 */
package com.es.utils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.LinkedList;

public class BytesPool {
    private LinkedList<byte[]> pool = new LinkedList<byte[]>();
    /**
     * Static, so it counts arrays allocated by every pool, and it rises only in dev builds.
     */
    private static int creation_count;

    /**
     * acquire size- or larger-byte[]
     */
    @NonNull
    public synchronized byte[] acquire(int size) {
        byte[] result;
        int index = -1;
        for (int i = 0, len = pool.size(); i < len; i++) {
            if (pool.get(i).length >= size) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            result = pool.remove(index);
        } else if (pool.isEmpty()) {
            result = new byte[size];
            if (BaseConfig.DEV_BUILD) {
                creation_count++;
                LogUtils.d("bytes creation: " + creation_count);
            }
        } else {
            // Example: pool [4-byte, 8-byte], acquire(16) drops the 4-byte head and allocates 16,
            // so each miss shrinks the pool by one.
            pool.remove(0); // drop the first, too small for size
            result = new byte[size];
        }
        return result;
    }

    public synchronized void release(@NonNull byte[] data) {
        // Arrays compare by identity, so releasing the same array twice stores it once.
        if (!pool.contains(data)) {
            pool.addLast(data);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }
}
