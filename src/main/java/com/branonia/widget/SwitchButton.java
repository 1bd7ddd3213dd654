/*
 * Draws a two-state switch from one checked flag and turns each click into a toggle through
 * performClick. Clicks and setChecked share one path that repaints and then notifies the listener.
 */
package com.branonia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb. A click toggles it. The listener
 * hears every change of state, whether from a click or from setChecked; setting the state it
 * already has does nothing.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    /**
     * Track colour when off; the on colour is read from the theme.
     */
    private static final int OFF_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final int onColor;
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The theme's accent is the "on" colour.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // The fallback colour applies when the theme has no colorAccent.
        onColor = a.getColor(0, 0xFF4CAF50);
        a.recycle();
        // Clickable, so taps reach performClick.
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // An equal state returns early, with no repaint and no callback.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // Toggles before calling super, so a click listener already sees the new state.
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28dp; resolveSize lets an exact or smaller size from the parent win.
        setMeasuredDimension(resolveSize((int) (48 * dp), widthMeasureSpec), resolveSize((int) (28 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Half the height as radius gives round ends; e.g. a 28 px track has radius 14, an inset
        // of about 2.33, and a thumb of radius about 11.67 centred one radius in from the side of
        // the current state.
        float radius = track.height() / 2;
        paint.setColor(checked ? onColor : OFF_COLOR);
        canvas.drawRoundRect(track, radius, radius, paint);
        float inset = radius / 6;
        float cx = checked ? track.right - radius : track.left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, track.centerY(), radius - inset, paint);
    }
}
