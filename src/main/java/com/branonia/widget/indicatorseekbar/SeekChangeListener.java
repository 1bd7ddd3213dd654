/*
 * Receives IndicatorSeekBar progress changes and the start and end of touch drags.
 */
package com.branonia.widget.indicatorseekbar;

/**
 * Callbacks of IndicatorSeekBar.
 */
public interface SeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
