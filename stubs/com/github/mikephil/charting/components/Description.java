/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: the chart's description text (this app only switches it off).
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
