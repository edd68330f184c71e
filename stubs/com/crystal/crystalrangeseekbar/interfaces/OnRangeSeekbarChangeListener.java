// Stand-in for the Crystal range seek bar library (not served on Maven Central): told while a thumb moves.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
