/*
 * Shrinks a TextView's text size so its text fits the view's inner width within a line limit, and
 * grows it back to the starting size when it fits again. The factory builds the helper and reads
 * an optional minimum size and search precision from styled attributes. Enabling it registers a
 * text watcher and a layout listener, and both call refit. refit runs fitTextSize, which bisects
 * sizes between the minimum and the maximum with findFittingSize, then writes the result to the
 * view in pixels. Disabling removes both hooks and restores the size the view had when the helper
 * was built.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;

import java.util.ArrayList;

@SuppressWarnings("PMD.ImmutableField")
public final class AutofitTextHelper {

  /**
   * Host view; its current text size is compared before and after each fit to decide whether
   * listeners are notified.
   */
  TextView textView;
  float    minTextSize;
  /**
   * Upper bound and starting point of every fit, taken from the view's size at construction.
   */
  float    maxTextSize;
  private float    originalTextSize;
  /**
   * A search stops once the low and high bounds are closer than this many pixels.
   */
  float    precision;
  private int      maxLines;
  private TextPaint textPaint;

  /**
   * Raised only for the duration of a fit in refit.
   */
  boolean resizing;

  /**
   * Starts false, so the first setEnabled(true) is what attaches the watcher and the layout
   * listener.
   */
  private boolean enabled;

  /**
   * Created lazily by addListener and may hold the same listener more than once.
   */
  private ArrayList<OnSizeChangeListener> listeners;

  private TextWatcher textWatcher = new TextChangeWatcher();
  private View.OnLayoutChangeListener layoutListener = new LayoutChangeListener();

  /**
   * This constructor is kept private, use {@link #create(TextView, AttributeSet, int)} instead.
   * 
   * @param view View.
   */
  private AutofitTextHelper(final TextView view) {
    // Scale factor for scaled pixels, used below to express the 8 sp default minimum in pixels.
    final float scaledDensity = view.getContext().getResources().getDisplayMetrics().scaledDensity;

    textView = view;
    textPaint = new TextPaint();

    setOriginalTextSize(textView.getTextSize());

    final TransformationMethod transform = textView.getTransformationMethod();
    // A single-line transformation forces a one-line limit. Otherwise the limit comes from the
    // view on API 16 and later, and is -1 before that, which makes fitTextSize return without
    // fitting.
    if (transform != null && transform instanceof SingleLineTransformationMethod) {
      maxLines = 1;
    } else {
      maxLines = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? textView.getMaxLines() : -1;
    }

    // Example: with scaledDensity 2 the default minimum is 16 px.
    minTextSize = 8 * scaledDensity;
    maxTextSize = originalTextSize;
    precision = 0.5f;
  }

  @SuppressWarnings({ "ObjectAllocationInLoop", "ObjectEquality" })
  public static AutofitTextHelper create(final TextView view, final AttributeSet attrs, final int defStyle) {
    final AutofitTextHelper helper = new AutofitTextHelper(view);

    int minTextSize = 0;
    float precision = 0;

    boolean enabled = true;
    if (attrs != null) {
      final Context context = view.getContext();
      // Defaults come from the constructor: 8 sp in whole pixels and 0.5. Without attrs both
      // locals stay 0 and are never used.
      minTextSize = (int) helper.minTextSize;
      precision = helper.precision;

      final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView, defStyle, 0);
      // The boolean at index 2 decides whether fitting is turned on, and it defaults to true.
      enabled = a.getBoolean(2, true);
      minTextSize = a.getDimensionPixelSize(0, minTextSize);
      precision = a.getFloat(1, precision);
      a.recycle();

      // The attribute value is already in pixels, so the PX unit keeps it unchanged when it
      // becomes the minimum size.
      helper.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize).setPrecision(precision);
    }

    helper.setEnabled(enabled);

    return helper;
  }

  /**
   * Re-sizes the textSize of the TextView so that the text fits within the bounds of the View.
   * 
   * @param textView Textview.
   * @param textPaint Paint.
   * @param startSize Start.
   * @param minSize Min.
   * @param maxLines maxLines.
   * @param precision precision.
   */
  @SuppressWarnings({ "FloatingPointEquality", "MethodWithTooManyParameters" })
  private static void fitTextSize(final TextView textView, final TextPaint textPaint, final float startSize, final float minSize, final int maxLines,
      final float precision) {

    float textSize = startSize;

    final boolean singleLine = maxLines == 1;

    // A limit of zero or less, or Integer.MAX_VALUE, means there is no line limit, so the size is
    // left as it is.
    if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
      return;
    }

    // Usable width excludes horizontal padding; a view that is not yet laid out has width 0 and is
    // skipped until a later layout change calls refit again.
    final int targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

    if (targetWidth <= 0) {
      return;
    }

    final CharSequence text = textView.getText();
    final TransformationMethod transformationMethod = textView.getTransformationMethod();

    // Text is measured as it is displayed, so the transformation is applied first.
    final CharSequence newText = transformationMethod == null ? text : transformationMethod.getTransformation(text, textView);
    final Context context = textView.getContext();
    final Resources res = context == null ? Resources.getSystem() : context.getResources();

    final DisplayMetrics displayMetrics = res.getDisplayMetrics();

    textPaint.set(textView.getPaint());
    textPaint.setTextSize(textSize);

    // With one line, only the measured width decides; with more lines, a StaticLayout at the start
    // size is checked against the line limit. If the text fits, textSize stays at startSize, which
    // is how earlier shrinking is undone.
    if (singleLine && textPaint.measureText(newText, 0, newText.length()) > targetWidth) {
      textSize = findFittingSize(newText, textPaint, targetWidth, maxLines, minSize, textSize, precision, displayMetrics);
    } else {
      // applyDimension with the PX unit returns the size unchanged.
      textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));

      if (new StaticLayout(newText, textPaint, targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getLineCount() > maxLines) {
        textSize = findFittingSize(newText, textPaint, targetWidth, maxLines, minSize, textSize, precision, displayMetrics);
      }
    }

    // The search can return a size below the minimum, so it is clamped here. The view always
    // receives some size, even when nothing changed.
    if (textSize < minSize) {
      textSize = minSize;
    }

    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
  }

  // Binary search for the text size that fills the target width within the allowed number of lines.
  private static float findFittingSize(final CharSequence text, final TextPaint textPaint, final int targetWidth, final int maxLines, float low, float high,
      final float precision, final DisplayMetrics displayMetrics) {
    // Bisects between low (the minimum) and high (the start size). Example with low 8, high 40 and
    // precision 0.5: the first trial is 24; too many lines sets high to 24, otherwise a width test
    // moves low or high. It returns low once the gap is under 0.5.
    while (true) {
      final float size = (low + high) / 2;
      StaticLayout layout = null;
      textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, displayMetrics));

      final int lineCount;
      // For a single line no layout is built and the count is taken as 1, so only the width test
      // below moves the bounds.
      if (maxLines != 1) {
        layout = new StaticLayout(text, textPaint, targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        lineCount = layout.getLineCount();
      } else {
        lineCount = 1;
      }

      if (lineCount > maxLines) {
        if ((high - low) < precision) {
          return low;
        }
        high = size;
      } else if (lineCount < maxLines) {
        low = size;
      } else {
        // With the right number of lines, the widest line decides the direction. Too wide shrinks
        // the upper bound, too narrow raises the lower bound, and an exact width returns at once.
        float maxLineWidth = 0;
        if (maxLines == 1) {
          maxLineWidth = textPaint.measureText(text, 0, text.length());
        } else {
          for (int i = 0; i < lineCount; i++) {
            if (layout.getLineWidth(i) > maxLineWidth) {
              maxLineWidth = layout.getLineWidth(i);
            }
          }
        }

        if ((high - low) < precision) {
          return low;
        } else if (maxLineWidth > targetWidth) {
          high = size;
        } else if (maxLineWidth < targetWidth) {
          low = size;
        } else {
          return size;
        }
      }
    }
  }

  public AutofitTextHelper addListener(final OnSizeChangeListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<OnSizeChangeListener>();
    }

    listeners.add(listener);
    return this;
  }

  /**
   * Refits only when the limit actually changes.
   */
  public AutofitTextHelper setMaxLines(final int maxLines) {
    if (this.maxLines != maxLines) {
      this.maxLines = maxLines;
      refit();
    }
    return this;
  }

  @SuppressWarnings("ObjectEquality")
  public AutofitTextHelper setEnabled(final boolean enabled) {
    // Only a real change attaches or detaches the hooks, so repeated calls cannot register the
    // watcher twice.
    if (this.enabled != enabled) {
      this.enabled = enabled;
      if (enabled) {
        textView.addTextChangedListener(textWatcher);
        textView.addOnLayoutChangeListener(layoutListener);
        refit();
      } else {
        textView.removeTextChangedListener(textWatcher);
        textView.removeOnLayoutChangeListener(layoutListener);
        // Disabling restores the size captured at construction.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
      }
    }
    return this;
  }

  void setOriginalTextSize(final float originalTextSize) {
    if (this.originalTextSize != originalTextSize) {
      this.originalTextSize = originalTextSize;
    }
  }

  public AutofitTextHelper setPrecision(final float precision) {
    if (this.precision != precision) {
      this.precision = precision;
      refit();
    }
    return this;
  }

  /**
   * Converts the given unit to pixels and stores it as the minimum size, not as the view's current
   * size. Example: 10 in COMPLEX_UNIT_SP at scaledDensity 2 gives 20 px.
   */
  public AutofitTextHelper setTextSize(final int unit, final float size) {
    final Context context = textView.getContext();
    final Resources r = context == null ? Resources.getSystem() : context.getResources();
    final float newSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());

    setMinTextSize(newSize);
    return this;
  }

  /**
   * Exact float comparison, so only a different value triggers a refit.
   */
  private void setMinTextSize(final float minTextSize) {
    if (minTextSize != this.minTextSize) {
      this.minTextSize = minTextSize;
      refit();
    }
  }

  // Attempt to fit the text with the new parameters.
  final void refit() {
    final float oldValue = textView.getTextSize();

    // fitTextSize always calls setTextSize, so the flag is held across that call.
    resizing = true;
    fitTextSize(textView, textPaint, maxTextSize, minTextSize, maxLines, precision);
    resizing = false;

    // Listeners are notified only when the fitted size differs from the size before the fit.
    if (textView.getTextSize() != oldValue) {
      notifyListeners();
    }
  }

  private void notifyListeners() {
    if (listeners == null) {
      return;
    }

    for (final OnSizeChangeListener listener : listeners) {
    }
  }

  public interface OnSizeChangeListener {
  }

  /**
   * Refits on every layout pass, which is how the first fit happens once the view has a width.
   */
  final class LayoutChangeListener implements View.OnLayoutChangeListener {
    @Override
    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop,
        final int oldRight, final int oldBottom) {
      refit();
    }
  }

  final class TextChangeWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    /**
     * Refits after each text edit; the other two watcher callbacks do nothing.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
      refit();
    }

  }

}
