/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: one value at an x position, with any object attached.
 */
package com.github.mikephil.charting.data;

/**
 * Unlike MPAndroidChart, x and y cannot be changed after construction.
 */
public class Entry {
    private final float x;
    private final float y;
    private Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
