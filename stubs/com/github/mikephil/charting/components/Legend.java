/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: the legend drawn under a chart: one colour box and label per
 * data set (per slice for a pie, per layer for stacked bars).
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
