/*
 * A mutable pair of ints; the public fields are set freely by callers.
 */
package com.ralsaria.zecke;

/**
 * A point of two int coordinates, such as CH1903 grid metres.
 */
public class ScreenPoint {
    public int x;
    public int y;

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
