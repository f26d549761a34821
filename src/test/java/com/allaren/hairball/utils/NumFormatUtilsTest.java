/*
 * Checks the rules by which NumFormatUtils turns counts and decimals into short display text.
 */
package com.allaren.hairball.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumFormatUtilsTest {

    @Test
    public void countsAboveNineThousandShowInTenThousands() {
        // A negative count shows as "0", and 9999 stays in full.
        assertEquals("0", NumFormatUtils.formatCount(-5));
        assertEquals("9999", NumFormatUtils.formatCount(9999));
        // 12345 is shown in tens of thousands with one decimal, 1.2 plus an upper-case W; the
        // compact form of a float uses a lower-case w.
        assertEquals("1.2W", NumFormatUtils.formatCount(12345));
        assertEquals("1.2w", NumFormatUtils.formatCompactCount(12345.678f));
        // Below that range the compact form keeps two decimals, while the trimmed form drops
        // trailing zeros, giving "0.5".
        assertEquals("999.50", NumFormatUtils.formatCompactCount(999.5f));
        assertEquals("0.5", NumFormatUtils.formatTrimmedDecimal(0.5f));
    }
}
