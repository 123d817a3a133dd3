/*
 * Stand-in for the LineColorPicker library (uz.shift.colorpicker), written for this app from its
 * callers: told of the newly picked colour.
 */
package uz.shift.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int color);
}
