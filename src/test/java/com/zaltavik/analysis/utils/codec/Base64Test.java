/*
 * TWE= must decode to the two bytes M and a, while the same shape holding é, a character outside
 * the alphabet, must give null.
 */
package com.zaltavik.analysis.utils.codec;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class Base64Test {
    @Test
    public void onePadEndingDecodesTwoBytesAndRejectsAThirdCharOutsideTheAlphabet() {
        assertArrayEquals(new byte[]{'M', 'a'}, Base64.decode("TWE="));
        assertNull(Base64.decode("TW\u00e9="));
    }
}
