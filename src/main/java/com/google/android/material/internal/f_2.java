package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.FontLoadCallback;
import com.google.android.material.resources.TextStyle;

/**
 * Holds the paint for one text appearance and caches its measured width. The delegate is held
 * weakly, so this object never keeps the view alive.
 */
public class f_2 {
  public interface b_2 {
    void a();
    int[] getState();
    boolean onStateChange(int[] iArr);
  }

  private TextStyle appearance;
  private final TextPaint textPaint;
  private float textWidth;
  private boolean textWidthDirty;
  private WeakReference viewRef;
  private final FontLoadCallback fontCallback =
      new FontLoadCallback() {
        @Override // FontLoadCallback
        public void onFontLoadFailed(int reason) {
          textWidthDirty = true;
          b_2 delegate = (b_2) viewRef.get();

          if (delegate != null) {
            delegate.a();
          }
        }

        @Override // FontLoadCallback
        public void onFontLoaded(Typeface tf, boolean isFallback) {
          // A fallback typeface leaves the cached width and the delegate untouched; only a real
          // font load or a failure marks the width dirty.
          if (isFallback) {
            return;
          }

          textWidthDirty = true;
          b_2 delegate = (b_2) viewRef.get();

          if (delegate != null) {
            delegate.a();
          }
        }
      };

  public f_2(b_2 delegate) {
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textWidthDirty = true;
    viewRef = new WeakReference<>(null);
    g(delegate);
  }

  private float c(CharSequence charSequence) {
    // Null text measures as 0.
    return charSequence == null ? 0.0f : textPaint.measureText(charSequence, 0, charSequence.length());
  }

  public TextStyle d() {
    return appearance;
  }

  public TextPaint e() {
    return textPaint;
  }

  /**
   * While the width is clean, the cached value is returned and the argument is ignored, so callers
   * must call i(true) when the text changes.
   */
  public float f(String str) {
    if (!textWidthDirty) {
      return textWidth;
    }

    float measureText = c(str);
    textWidth = measureText;
    textWidthDirty = false;

    return measureText;
  }

  public void g(b_2 delegate) {
    viewRef = new WeakReference<>(delegate);
  }

  public void h(TextStyle appearance, Context context) {
    // Passing the same instance does nothing. Passing null keeps the previous paint state but
    // still notifies the delegate.
    if (this.appearance != appearance) {
      this.appearance = appearance;

      if (appearance != null) {
        b_2 delegate;

        appearance.applyMeasureState(context, textPaint, fontCallback);
        delegate = (b_2) viewRef.get();

        if (delegate != null) {
          // This is set before applyDrawState runs, so the draw step sees the delegate's current
          // drawable state.
          textPaint.drawableState = delegate.getState();
        }

        appearance.applyDrawState(context, textPaint, fontCallback);
        textWidthDirty = true;
      }

      b_2 delegate = (b_2) viewRef.get();

      if (delegate != null) {
        delegate.a();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void i(boolean textWidthDirty) {
    this.textWidthDirty = textWidthDirty;
  }

  public void j(Context context) {
    appearance.applyDrawState(context, textPaint, fontCallback);
  }
}
