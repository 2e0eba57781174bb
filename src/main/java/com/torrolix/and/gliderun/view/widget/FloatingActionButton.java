/*
 * Draws a circular action button, optionally with a text label in a rounded box to its left, and
 * slides it vertically out of and back into view. The constructor reads colors, shadow, icon and
 * label from styled attributes and sets hiddenY to the display height; onLayout records shownY on
 * the first layout. show and hide animate the y property between these two values, with the hidden
 * flag tracking the target, and attachToListView installs a ScrollListener that hides the button
 * on downward scrolls and shows it on upward ones.
 */
package com.torrolix.and.gliderun.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.view.util.ViewUtils;

public class FloatingActionButton extends View {
	private final WindowManager windowManager;
	private int color;
	private Bitmap icon;

	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Rect textBounds = new Rect();

	String text;
	private int textHeight;
	private int textWidth;
	private int textPadding = 8;

	private Rect textRect = new Rect();
	private RectF textRectF = new RectF();
	private int textColor;

	private boolean hidden = false;

	private float shownY = -1;
	private float hiddenY = -1;

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.GliderunFloatingActionButton);
		color = attr.getColor(0, Color.WHITE);
		textColor = attr.getColor(14, Color.WHITE);

		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(color);
		// setShadowLayer takes radius, x offset, y offset and color, so the defaults give a 10px
		// blur shifted 3.5px down in translucent black.
		backgroundPaint.setShadowLayer(
				attr.getFloat(12, 10f),
				attr.getFloat(10, 0f),
				attr.getFloat(11, 3.5f),
				attr.getInteger(9, Color.argb(100, 0, 0, 0))
		);
		setDrawable(attr.getDrawable(4));

		setWillNotDraw(false);

		// Software layer so that the paint's shadow layer gets drawn
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		textPaint.setTextSize(ViewUtils.dpToPx(12, getContext()));
		textPaint.setColor(textColor);
		setText(attr.getString(13));
		attr.recycle();

		windowManager = (WindowManager) context.getSystemService("window");

		Display display = windowManager.getDefaultDisplay();
		Point point = new Point();
		// API 13 added Display.getSize; older releases fall back to getHeight. Either way y is
		// later set to the full display height to push the button past the bottom edge.
		if (Build.VERSION.SDK_INT >= 13) {
			display.getSize(point);
			hiddenY = point.y;
		} else {
			int height = display.getHeight();
			hiddenY = height;
		}

	}

	public void setText(String text) {
		this.text = text;

		if (text != null) {
			this.textWidth = (int) this.textPaint.measureText(text);
			this.textHeight = (int) this.textPaint.getTextSize();
		}

		invalidate();
	}

	public final void show() {
		if (getVisibility() != View.VISIBLE) {
			// If the button was hidden while invisible, park it at hiddenY before showing it so
			// the animation starts from there.
			if (hidden) ViewHelper.setY(this, hiddenY);
			setVisibility(VISIBLE);
		}
		if (hidden) {
			// hidden is cleared before the animator is built, so the conditional target resolves
			// to shownY.
			hidden = false;
			ObjectAnimator animator = ObjectAnimator.ofFloat(this, "y", new float[]{hidden ? hiddenY : shownY}).setDuration(300L);
			animator.setInterpolator(interpolator);
			animator.start();
		}
	}

	public final void hide() {
		// An invisible button is made visible already parked at hiddenY, with no animation, so a
		// later show can slide it in.
		if (getVisibility() != View.VISIBLE) {
			ViewHelper.setY(this, hiddenY);
			setVisibility(VISIBLE);
			hidden = true;
		} else if (!hidden) {
			// Set before building the animator so the conditional target resolves to hiddenY.
			hidden = true;
			ObjectAnimator animator = ObjectAnimator.ofFloat(this, "y", new float[]{hidden ? hiddenY : shownY}).setDuration(300L);
			animator.setInterpolator(interpolator);
			animator.start();
		}
	}

	public final void attachToListView(AbsListView listView) {
		if (listView == null) {
			return;
		}

    	listView.setOnScrollListener(new ScrollListener(this));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		
		if (text == null) {
			// Round mode centers the circle with radius width / 2.6; a 100px-wide view gets a
			// radius of about 38.5px.
			final float cX = width / 2;
			final float cY = height / 2;
			final float radius = (float) (width / 2.6);
			canvas.drawCircle(cX, cY, radius, backgroundPaint);
			if (icon != null) {
				canvas.drawBitmap(icon, (width - icon.getWidth()) / 2, (height - icon.getHeight()) / 2, iconPaint);
			}
		} else {
			// Label mode moves the circle to the right edge, its center one half-height in from
			// it; with width 200 and height 60 that is (170, 30) with radius about 23.
			int cY = (height / 2);
			int cX = width - cY;
			final float radius = (float) (height / 2.6);
			canvas.drawCircle(cX, cY, radius, backgroundPaint);
			if (icon != null) {
				canvas.drawBitmap(icon, cX - icon.getWidth() / 2, (height - icon.getHeight()) / 2, iconPaint);
			}

			// Subtracting half of descent plus ascent (ascent is negative) moves the baseline so
			// the text is vertically centered on the canvas.
			final int textY = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

			textPaint.getTextBounds(text, 0, text.length(), textBounds);

			// The label box runs from x 0 to the text width plus padding on both sides, and
			// vertically covers the text size plus padding around the center line.
			textRect.set(0, cY - textHeight / 2 - textPadding, textWidth + textPadding * 2, cY + textHeight / 2 + textPadding);
			textRectF.set(textRect);

			canvas.drawRoundRect(textRectF, 1, 1, backgroundPaint);

			canvas.drawText(text, 0, text.length(), textPadding, textY, textPaint);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Captured only on the first layout, so later layout passes leave the shown position
		// unchanged; the proxy supplies y when the animation library reports it needs one.
		if (shownY == -1) {
			shownY = AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(this).getY() : getY();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int color;
		// Every action except UP and CANCEL, including DOWN and MOVE, darkens the fill. HSV value 1.0
		// becomes 0.8.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			color = this.color;
		} else {
			float[] hsv = new float[3];
			Color.colorToHSV(this.color, hsv);
			hsv[2] *= 0.8f; // value component
			color = Color.HSVToColor(hsv);
		}
		backgroundPaint.setColor(color);
		invalidate();
		return super.onTouchEvent(event);
	}

	public void setColor(int color) {
		this.color = color;
		backgroundPaint.setColor(this.color);
		invalidate();
	}

	public void setImageResource(int resId) {
		setDrawable(getContext().getResources().getDrawable(resId));
	}

	public void setDrawable(Drawable drawable) {
		if (drawable == null) {
			return;
		}
		
		Bitmap bitmap;
		if(drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Non-bitmap drawables are rendered once into a bitmap at their intrinsic size, which
			// must be positive or createBitmap throws.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		icon = bitmap;
		invalidate();
	}

	final class ScrollListener implements AbsListView.OnScrollListener {
		private final FloatingActionButton button;

		private int lastFirstVisibleItem;
		private int lastTop;
		/**
		 * False until the first onScroll call, so the first callback after attaching only records
		 * a baseline and never moves the button.
		 */
		private boolean scrolled;

		ScrollListener(FloatingActionButton button) {
			this.button = button;
		}

		@Override
		public final void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			View topChild = view.getChildAt(0);
			int top = topChild != null ? topChild.getTop() : 0;
			boolean goingDown;
			boolean changed;
			// Same top item: compare its pixel offset and ignore moves of 1px or less; lastTop 0
			// and top -5 give deltaY 5, going down, so the button hides.
			if (lastFirstVisibleItem == firstVisibleItem) {
				int deltaY = lastTop - top;
				goingDown = top < lastTop;
				changed = Math.abs(deltaY) > 1;
			} else {
				goingDown = firstVisibleItem > lastFirstVisibleItem;
				changed = true;
			}
			if (changed && scrolled) {
				if (goingDown) {
					button.hide();
				} else {
					button.show();
				}
			}

			lastFirstVisibleItem = firstVisibleItem;
			lastTop = top;
			scrolled = true;
		}
	}
}
