/*
 * Checks the reuse rules of two object pools: BytesPool, which hands out byte arrays, and
 * FormatterPool, which hands out FormatterWrapper objects. Each test asserts which released object
 * comes back from acquire and when a new one is made.
 */
package com.es.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PoolsTest {
    @Test
    public void bytesPoolReusesReleasedArrays() {
        BytesPool pool = new BytesPool();
        byte[] a = pool.acquire(10);
        assertEquals(10, a.length);
        pool.release(a);
        // Releasing the same array twice does not let it come back twice: one acquire returns it,
        // and the next acquire makes a new array.
        pool.release(a);
        // A released 10-byte array can serve a 5-byte request, so a pooled array may be longer
        // than what was asked for.
        assertSame(a, pool.acquire(5));
        byte[] b = pool.acquire(5);
        assertNotSame(a, b);
        assertEquals(5, b.length);
        pool.release(b);
        pool.release(a);
        // With b (5 bytes) and a (10 bytes) both released, a request for 8 gets a, because b is
        // too short.
        assertSame(a, pool.acquire(8));
        // No released array holds 20 bytes, so a new one is made with the exact length.
        byte[] c = pool.acquire(20);
        assertNotSame(b, c);
        assertEquals(20, c.length);
        // After these requests, the released 5-byte b is not handed out again.
        assertNotSame(b, pool.acquire(5));
    }

    @Test
    public void formatterPoolReusesWrappersThatFormat() {
        FormatterPool pool = new FormatterPool();
        FormatterWrapper f = pool.acquire();
        assertEquals("3-x", f.format("%d-%s", 3, "x"));
        assertEquals("y", f.format("%s", "y"));
        // A format it cannot apply, such as the unknown %q or %d given a string, comes back as the
        // format text itself instead of throwing.
        assertEquals("%q", f.format("%q"));
        assertEquals("%d", f.format("%d", "x"));
        pool.release(f);
        // As with bytes, a double release is counted once: the next acquire returns f and the one
        // after makes a new wrapper.
        pool.release(f);
        assertSame(f, pool.acquire());
        assertNotSame(f, pool.acquire());
    }
}
