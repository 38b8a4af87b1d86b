/*
 * Lends out FormatterWrapper objects, making a new one when the pool is empty and otherwise taking
 * the oldest released one. release adds an object back unless it is already present.
 */
package com.es.utils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FormatterPool {
    private List<FormatterWrapper> pool = new ArrayList<FormatterWrapper>();

    @NonNull
    public synchronized FormatterWrapper acquire() {
        if (pool.isEmpty()) {
            return new FormatterWrapper();
        } else {
            return pool.remove(0);
        }
    }

    public synchronized void release(FormatterWrapper obj) {
        if (!pool.contains(obj)) {
            pool.add(obj);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }
}
