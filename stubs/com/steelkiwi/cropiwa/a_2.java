/*
 * Stand-in for cropiwa's AspectRatio (com.steelkiwi.cropiwa, obfuscated in this tree as a_2; not
 * served on Maven Central): the crop frame's width-to-height ratio.
 */
package com.steelkiwi.cropiwa;

public class a_2 {

    final int width;
    final int height;

    public a_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    float ratio() {
        return height == 0 ? 1f : (float) width / height;
    }
}
