/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), written for this app from its
 * callers: what a chart calls to show a marker at a highlighted value.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Unlike MPAndroidChart's IMarker, this stub's interface has no getOffset().
 */
public interface IMarker {
    /** The marker's offset from the point it is drawn at. */
    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);

    /** Updates the content for the highlighted entry before it is drawn. */
    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}
