/*
 * Keeps a TextPaint styled by a TextAppearance and caches the measured width of text drawn with
 * it. A dirty flag governs the cache: appearance changes, font loads and font failures set it, and
 * the next getTextWidth call measures again. The owner is held weakly as a TextDrawableDelegate
 * and is told about size and state changes only while it is still reachable.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class f_2 {
  public interface TextDrawableDelegate {
    void onTextSizeChange();
    int[] getState();
    boolean onStateChange(int[] iArr);
  }

  private TextAppearance appearance;
  private final TextPaint textPaint;
  private float textWidth;
  private boolean textWidthDirty;
  private WeakReference viewRef;
  private final TextAppearanceFontCallback fontCallback =
      new TextAppearanceFontCallback() {
        @Override // TextAppearanceFontCallback
        public void onFontRetrievalFailed(int reason) {
          // A failure is handled like a font change: the width is remeasured on next use and the
          // delegate gets onTextSizeChange.
          textWidthDirty = true;
          TextDrawableDelegate delegate = (TextDrawableDelegate) viewRef.get();

          if (delegate != null) {
            delegate.onTextSizeChange();
          }
        }

        @Override // TextAppearanceFontCallback
        public void onFontRetrieved(Typeface tf, boolean isFallback) {
          // Fallback fonts are ignored; only a non-fallback font dirties the width and notifies
          // the delegate.
          if (isFallback) {
            return;
          }

          textWidthDirty = true;
          TextDrawableDelegate delegate = (TextDrawableDelegate) viewRef.get();

          if (delegate != null) {
            delegate.onTextSizeChange();
          }
        }
      };

  public f_2(TextDrawableDelegate delegate) {
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textWidthDirty = true;
    // Starts as an empty reference so viewRef is never null, then setDelegate replaces it.
    viewRef = new WeakReference<>(null);
    setDelegate(delegate);
  }

  private float calculateTextWidth(CharSequence charSequence) {
    // Null text measures as 0 instead of reaching measureText.
    return charSequence == null ? 0.0f : textPaint.measureText(charSequence, 0, charSequence.length());
  }

  public TextAppearance getTextAppearance() {
    return appearance;
  }

  public TextPaint getTextPaint() {
    return textPaint;
  }

  /**
   * While the width is clean, the cached value is returned and the argument is ignored, so callers
   * must call setTextWidthDirty(true) when the text changes.
   */
  public float getTextWidth(String str) {
    if (!textWidthDirty) {
      return textWidth;
    }

    float measureText = calculateTextWidth(str);
    textWidth = measureText;
    textWidthDirty = false;

    return measureText;
  }

  public void setDelegate(TextDrawableDelegate delegate) {
    viewRef = new WeakReference<>(delegate);
  }

  public void setTextAppearance(TextAppearance appearance, Context context) {
    // Passing the same appearance object again does nothing, not even a notification.
    if (this.appearance != appearance) {
      this.appearance = appearance;

      if (appearance != null) {
        TextDrawableDelegate delegate;

        // Measure state is applied before draw state, and the width is marked dirty only after
        // both, so the next measurement uses the new styling.
        appearance.updateMeasureState(context, textPaint, fontCallback);
        delegate = (TextDrawableDelegate) viewRef.get();

        if (delegate != null) {
          // This is set before updateDrawState runs, so the draw step sees the delegate's current
          // drawable state.
          textPaint.drawableState = delegate.getState();
        }

        appearance.updateDrawState(context, textPaint, fontCallback);
        textWidthDirty = true;
      }

      // The delegate is notified even when the appearance was set to null, though the paint then
      // keeps its earlier styling.
      TextDrawableDelegate delegate = (TextDrawableDelegate) viewRef.get();

      if (delegate != null) {
        delegate.onTextSizeChange();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void setTextWidthDirty(boolean textWidthDirty) {
    this.textWidthDirty = textWidthDirty;
  }

  public void updateTextPaintDrawState(Context context) {
    // Expects a non-null appearance to have been set through setTextAppearance first.
    appearance.updateDrawState(context, textPaint, fontCallback);
  }
}
