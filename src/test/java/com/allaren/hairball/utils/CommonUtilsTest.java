/*
 * Checks how getCroppedThumbnailUrl writes the target size into the file name before the extension
 * and the quality as a query parameter.
 */
package com.allaren.hairball.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void croppedThumbnailShrinksByTheLargerRatio() {
        String url = "https://img.alpha.example/a.jpg";
        // 300x250 into 200x200 gives ratios 1.5 and 1.25; dividing by the larger 1.5 gives 200 and
        // 166.67, truncated to 166.
        assertEquals("https://img.alpha.example/a=200x166)_.jpg?quality=80",
                CommonUtils.getCroppedThumbnailUrl(url, 300, 250, 200, 200, 80));
        // a very wide, short picture keeps at least one pixel of height
        assertEquals("https://img.alpha.example/a=C200x1+0+99.jpg?quality=80",
                CommonUtils.getCroppedThumbnailUrl(url, 10000, 40, 200, 200, 80));
    }
}
