/*
 * Defines an apply method that takes a color value and does nothing.
 */
package com.allaren.hairball.business.common;

public class Placeholder {

    public static void apply(int placeholderResColor) {
    }
}
