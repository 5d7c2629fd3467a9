/*
 * Holds a descending table of ten integer levels shared within the package.
 */
package com.bravetor.dial;

public class TimerLevels {

    /**
     * Values strictly decrease, from 720 at index 0 down to 1 at index 9.
     */
    final static int[] levels = new int[]{720, 360, 240, 120, 60, 30, 10, 5, 2, 1};
}
