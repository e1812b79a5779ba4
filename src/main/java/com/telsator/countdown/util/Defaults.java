/*
 * Holds mutable static defaults for size, ARGB color and frame visibility.
 */
package com.telsator.countdown.util;

/**
 * Default values.
 */

public final class Defaults
{
    public static int defaultSize = 8;
    public static int defaultColor = 0xffdddddd;       // AARRGGBB
    public static boolean showFrame = true;
}
