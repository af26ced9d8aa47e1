package com.bralatro.megafon.ui.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.bralatro.megafon.R;

/**
 * An extension of the progress bar that adds a draggable thumb and an optional
 * secondary thumb, each of which can show text. The user can drag the thumb or
 * use the arrow keys to set the current progress level. An orientation of 1 is
 * vertical, anything else is horizontal.
 */
public abstract class VerticalAbsSeekBar extends VerticalProgressBar {

    /**
     * Full opacity. Disabled-state alpha is scaled from this value.
     */
    private static final int NO_ALPHA = 0xFF;
    /**
     * This is added to touch-derived progress only when the touch falls inside the padded track.
     */
    float mTouchProgressOffset;
    //touch slop
    private int mScaledTouchSlop;
    /**
     * The share of full opacity that a disabled bar keeps: half, as the platform's seek bar.
     */
    private float mDisabledAlpha = 0.5f;
    private float mTouchDownX;
    private float mTouchDownY;
    private boolean mIsDragging;
    private Drawable mThumb;
    private String mSecondaryThumbText = null;
    private float mSecondaryThumbTextYOffset = 0f;
    private Paint mSecondaryThumbTextPaint = null;
    private Paint mSecondaryThumbTextSmallPaint = null;
    private Paint mSecondaryThumbTextBackgroundPaint = null;
    private String mThumbText = null;
    private float mThumbTextYOffset = 0f;
    private Paint mThumbTextPaint = null;
    private Paint mThumbTextSmallPaint = null;
    private Paint mThumbTextBackgroundPaint = null;
    private Drawable mSecondaryThumb;
    private int mThumbOffset;
    private int mSecondaryThumbOffset;
    /**
     * When false, onTouchEvent ignores every touch.
     */
    boolean mIsUserSeekable = true;
    private int mKeyProgressIncrement = 1;

    public VerticalAbsSeekBar(Context context) {
        super(context);
    }

    public VerticalAbsSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalAbsSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar, 0, 0);
        Drawable thumb = null;
        // An exception at any step skips the remaining attributes, while values already applied
        // stay applied.
        try {
            thumb = a.getDrawable(R.styleable.VerticalSeekBar_android_thumb);
            setThumb(thumb);
            thumb = a.getDrawable(R.styleable.VerticalSeekBar_secondaryThumb);
            setSecondaryThumb(thumb);
            String thumbText = a.getString(R.styleable.VerticalSeekBar_thumbText);
            setThumbText(thumbText);

            // Read thumb text offset from XML
            float thumbOffset = a.getDimension(R.styleable.VerticalSeekBar_thumbTextYOffset, 0);
            setThumbTextYOffset(thumbOffset);

            // Create thumb text paint
            final int thumbTextColor = a.getColor(
                    R.styleable.VerticalSeekBar_thumbTextColor,
                    Color.BLACK);
            // If the attribute is absent, getDimension returns the default unchanged, so 20 and 16
            // are raw pixels, not scaled units.
            final float thumbTextSize = a.getDimension(
                    R.styleable.VerticalSeekBar_thumbTextSize,
                    20);
            final float thumbTextSmallSize = a.getDimension(
                    R.styleable.VerticalSeekBar_thumbTextSmallSize,
                    16);

            Paint thumbPaint = new Paint();
            thumbPaint.setColor(thumbTextColor);
            thumbPaint.setTextSize(thumbTextSize);
            thumbPaint.setAntiAlias(true);

            Paint thumbPaintSmall = new Paint();
            thumbPaintSmall.setColor(thumbTextColor);
            thumbPaintSmall.setTextSize(thumbTextSmallSize);
            thumbPaintSmall.setAntiAlias(true);

            setThumbTextPaint(thumbPaint, thumbPaintSmall);

            // Create thumb text background paint
            final int thumbTextBackgroundPaintColor = a.getColor(
                    R.styleable.VerticalSeekBar_thumbTextBackgroundColor,
                    Color.TRANSPARENT);

            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(thumbTextBackgroundPaintColor);
            backgroundPaint.setAntiAlias(true);

            setThumbTextBackgroundPaint(backgroundPaint);


            String secondaryThumbText =
                    a.getString(R.styleable.VerticalSeekBar_secondaryThumbText);
            setSecondaryThumbText(secondaryThumbText);

            // Read thumb text offset from XML
            float secondaryThumbOffset =
                    a.getDimension(R.styleable.VerticalSeekBar_secondaryThumbTextYOffset, 0);
            setSecondaryThumbTextYOffset(secondaryThumbOffset);

            // Create thumb text paint
            final int secondaryThumbTextColor = a.getColor(
                    R.styleable.VerticalSeekBar_secondaryThumbTextColor,
                    Color.BLACK);
            final float secondaryThumbTextSize = a.getDimension(
                    R.styleable.VerticalSeekBar_secondaryThumbTextSize,
                    20);
            final float secondaryThumbTextSmallSize = a.getDimension(
                    R.styleable.VerticalSeekBar_secondaryThumbTextSmallSize,
                    16);

            Paint secondaryThumbPaint = new Paint();
            secondaryThumbPaint.setColor(secondaryThumbTextColor);
            secondaryThumbPaint.setTextSize(secondaryThumbTextSize);
            secondaryThumbPaint.setAntiAlias(true);

            Paint secondaryThumbPaintSmall = new Paint();
            secondaryThumbPaintSmall.setColor(secondaryThumbTextColor);
            secondaryThumbPaintSmall.setTextSize(secondaryThumbTextSmallSize);
            secondaryThumbPaintSmall.setAntiAlias(true);

            setSecondaryThumbTextPaint(secondaryThumbPaint, secondaryThumbPaintSmall);

            // Create thumb text background paint
            final int secondaryThumbTextBackgroundPaintColor = a.getColor(
                    R.styleable.VerticalSeekBar_secondaryThumbTextBackgroundColor,
                    Color.TRANSPARENT);

            Paint secondaryBackgroundPaint = new Paint();
            secondaryBackgroundPaint.setColor(secondaryThumbTextBackgroundPaintColor);
            secondaryBackgroundPaint.setAntiAlias(true);

            setSecondaryThumbTextBackgroundPaint(secondaryBackgroundPaint);
        } catch (Exception ex) {

        } finally {
            // The recycle is in finally, so the TypedArray is released even when reading fails.
            a.recycle();
        }

        final ViewConfiguration configuration =
                ViewConfiguration.get(context);
        // The slop decides when a move counts as a drag after a down event inside a scrolling
        // container.
        mScaledTouchSlop = configuration.getScaledTouchSlop();
    }

    public void setSecondaryThumbText(String text) {
        mSecondaryThumbText = text;
        invalidate();
    }

    public void setSecondaryThumbTextPaint(Paint paint, Paint smallPaint) {
        mSecondaryThumbTextPaint = paint;
        mSecondaryThumbTextSmallPaint = smallPaint;
        invalidate();
    }

    public void setSecondaryThumbTextBackgroundPaint(Paint paint) {
        mSecondaryThumbTextBackgroundPaint = paint;
        invalidate();
    }

    public void setSecondaryThumbTextYOffset(float offset) {
        mSecondaryThumbTextYOffset = offset;
        invalidate();
    }

    public Paint getSecondaryThumbTextPaint() {
        return mSecondaryThumbTextPaint;
    }

    public void setThumbText(String text) {
        mThumbText = text;
        invalidate();
    }

    public void setThumbTextPaint(Paint paint, Paint smallPaint) {
        mThumbTextPaint = paint;
        mThumbTextSmallPaint = smallPaint;
        invalidate();
    }

    public void setThumbTextBackgroundPaint(Paint backgroundPaint) {
        mThumbTextBackgroundPaint = backgroundPaint;
        invalidate();
    }

    public void setThumbTextYOffset(float offset) {
        mThumbTextYOffset = offset;
        invalidate();
    }

    public Paint getThumbTextPaint() {
        return mThumbTextPaint;
    }

    /**
     * Sets the thumb that will be drawn at the end of the progress meter within the SeekBar.
     * <p/>
     * If the thumb is a valid drawable (i.e. not null), half its height (vertical)
     * or width (horizontal) will be used as the new thumb offset.
     *
     * @param thumb Drawable representing the thumb
     */
    public void setThumb(Drawable thumb) {
        boolean needUpdate;
        // This way, calling setThumb again with the same bitmap will result in
        // it recalcuating mThumbOffset (if for example it the bounds of the
        // drawable changed)
        if (mThumb != null && thumb != mThumb) {
            // Detaching the callback stops the replaced drawable from invalidating this view.
            mThumb.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }
        if (thumb != null) {
            thumb.setCallback(this);
            if (getOrientation() == 1) {
                // Half the thumb's size along the track. For example, a 40 px tall thumb gives 20.
                // onDraw translates back by this amount so the thumb's centre, not its edge, marks
                // the progress.
                mThumbOffset = thumb.getIntrinsicHeight() / 2;
            } else {
                mThumbOffset = thumb.getIntrinsicWidth() / 2;
            }
            // mThumb still holds the old drawable here, so this size comparison has to run before
            // the assignment below. Only a size change needs a new layout, because onMeasure sizes
            // the view from the thumb height.
            if (needUpdate &&
                    (thumb.getIntrinsicWidth() != mThumb.getIntrinsicWidth() ||
                            thumb.getIntrinsicHeight() != mThumb.getIntrinsicHeight())) {
                requestLayout();
            }
        }
        mThumb = thumb;
        invalidate();
        if (needUpdate) {
            // This has to come after mThumb is assigned, because updateThumbPos reads mThumb. It
            // runs only when a different thumb replaces an existing one; the first thumb is placed
            // later by onSizeChanged or a progress refresh.
            updateThumbPos(getWidth(), getHeight());
            if (thumb != null && thumb.isStateful()) {
                // Note that if the states are different this won't work.
                // For now, let's consider that an app bug.
                int[] state = getDrawableState();
                thumb.setState(state);
            }
        }
    }

    /**
     * Sets the secondary thumb that will be drawn at the end of the secondary progress meter within the SeekBar.
     * <p/>
     * If the secondary thumb is a valid drawable (i.e. not null), half its height (vertical)
     * or width (horizontal) will be used as the new secondary thumb offset.
     *
     * @param thumb Drawable representing the secondary thumb
     */
    public void setSecondaryThumb(Drawable thumb) {
        boolean needUpdate;
        // This way, calling setSecondaryThumb again with the same bitmap will result in
        // it recalcuating mSecondaryThumbOffset (if for example it the bounds of the
        // drawable changed)
        if (mSecondaryThumb != null && thumb != mSecondaryThumb) {
            mSecondaryThumb.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }
        if (thumb != null) {
            thumb.setCallback(this);
            if (getOrientation() == 1) {
                mSecondaryThumbOffset = thumb.getIntrinsicHeight() / 2;
            } else {
                mSecondaryThumbOffset = thumb.getIntrinsicWidth() / 2;
            }
            if (needUpdate &&
                    (thumb.getIntrinsicWidth() != mSecondaryThumb.getIntrinsicWidth() ||
                            thumb.getIntrinsicHeight() != mSecondaryThumb.getIntrinsicHeight())) {
                requestLayout();
            }
        }
        mSecondaryThumb = thumb;
        invalidate();
        if (needUpdate) {
            // This has to come after mSecondaryThumb is assigned, because updateSecondaryThumbPos
            // reads that field. It runs only when a different thumb replaces an existing one.
            updateSecondaryThumbPos(getWidth(), getHeight());
            if (thumb != null && thumb.isStateful()) {
                // Note that if the states are different this won't work.
                // For now, let's consider that an app bug.
                int[] state = getDrawableState();
                thumb.setState(state);
            }
        }
    }

    /**
     * @param increment The new key progress increment; negative values are made positive.
     * @see #getKeyProgressIncrement()
     */
    public void setKeyProgressIncrement(int increment) {
        // Zero is kept as is. Integer.MIN_VALUE stays negative, because its negation overflows
        // back to itself.
        mKeyProgressIncrement = increment < 0 ? -increment : increment;
    }

    /**
     * @return The current key progress increment.
     * @see #setKeyProgressIncrement(int)
     */
    public int getKeyProgressIncrement() {
        return mKeyProgressIncrement;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // If the increment is zero or the range holds more than 20 steps, the increment becomes
        // about a twentieth of max, and at least 1. For example, max 100 with increment 1 gives
        // 100 steps, so the increment becomes 5. Max 30 gives round(1.5) = 2. Max 10 with
        // increment 1 keeps 1. The zero check also keeps the division from dividing by zero.
        if ((mKeyProgressIncrement == 0) || (getMax() / mKeyProgressIncrement > 20)) {
            setKeyProgressIncrement(Math.max(1, Math.round((float) getMax() / 20)));
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mThumb || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mThumb != null) {
            mThumb.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        int[] state = getDrawableState();

        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            // A disabled bar scales full opacity by mDisabledAlpha. For example, 0.5 gives alpha
            // 127.
            progressDrawable.setAlpha(isEnabled() ? NO_ALPHA : (int) (NO_ALPHA * mDisabledAlpha));
        }

        if (mThumb != null && mThumb.isStateful()) {
            mThumb.setState(state);
        }
    }

    @Override
    void onProgressRefresh(float scale, boolean fromUser) {
        super.onProgressRefresh(scale, fromUser);
        Drawable thumb = mThumb;
        if (thumb != null) {
            // Integer.MIN_VALUE keeps the cross-axis bounds set by updateThumbPos, so a progress
            // change moves the thumb only along the track.
            setThumbPos(getWidth(), getHeight(), thumb, scale, Integer.MIN_VALUE);
            /*
             * Since we draw translated, the drawable's bounds that it signals
             * for invalidation won't be the actual bounds we want invalidated,
             * so just invalidate this whole view.
             */
            invalidate();
        }
    }

    @Override
    void onSecondaryProgressRefresh(float scale, boolean fromUser) {
        super.onSecondaryProgressRefresh(scale, fromUser);
        Drawable thumb = mSecondaryThumb;
        if (thumb != null) {
            setSecondaryThumbPos(getWidth(), getHeight(), thumb, scale, Integer.MIN_VALUE);
            /*
             * Since we draw translated, the drawable's bounds that it signals
             * for invalidation won't be the actual bounds we want invalidated,
             * so just invalidate this whole view.
             */
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Track length and the cross-axis centring both depend on the view size, so both thumbs
        // are placed again here.
        updateThumbPos(w, h);
        updateSecondaryThumbPos(w, h);
    }

    private void updateThumbPos(int w, int h) {
        Drawable dw = getCurrentDrawable();
        Drawable thumb = mThumb;
        if (getOrientation() == 1) {
            final int thumbWidth =
                    thumb == null ? 0 : thumb.getIntrinsicWidth();
            // The track's cross size is capped by mMaxWidth, so a wide view still gets a narrow
            // track.
            final int trackWidth = Math.min(mMaxWidth, w - mPaddingLeft - mPaddingRight);
            final int max = getMax();
            // With max 0 the scale is 0, so the division is never by zero.
            float scale = max > 0 ? (float) getProgress() / (float) max : 0;
            // When the thumb is at least as wide as the track, the thumb sits at cross offset 0
            // and the track is inset on both sides by half the difference. For example, a 30 px
            // thumb on a 10 px track gives a 10 px inset on each side. Otherwise the track fills
            // the width and the thumb is centred: a 20 px thumb on a 40 px track is placed at 10.
            if (thumbWidth >= trackWidth) {
                if (thumb != null) {
                    setThumbPos(w, h, thumb, scale, 0);
                }
                int trackOffset = (thumbWidth - trackWidth) / 2;
                if (dw != null) {
                    dw.setBounds(trackOffset, 0, w - mPaddingRight - trackOffset - mPaddingLeft,
                            h - mPaddingBottom - mPaddingTop);
                }
            } else {
                if (dw != null) {
                    dw.setBounds(0, 0, w - mPaddingRight - mPaddingLeft, h - mPaddingBottom - mPaddingTop);
                }
                int thumbOffset = (trackWidth - thumbWidth) / 2;
                if (thumb != null) {
                    setThumbPos(w, h, thumb, scale, thumbOffset);
                }
            }
        } else {
            final int thumbHeight =
                    thumb == null ? 0 : thumb.getIntrinsicHeight();
            final int trackHeight = Math.min(mMaxHeight, h - mPaddingTop - mPaddingBottom);
            final int max = getMax();
            float scale = max > 0 ? (float) getProgress() / (float) max : 0;
            if (thumbHeight >= trackHeight) {
                if (thumb != null) {
                    setThumbPos(w, h, thumb, scale, 0);
                }
                int trackOffset = (thumbHeight - trackHeight) / 2;
                if (dw != null) {
                    dw.setBounds(0, trackOffset, w - mPaddingRight - mPaddingLeft,
                            h - mPaddingBottom - trackOffset - mPaddingTop);
                }
            } else {
                if (dw != null) {
                    dw.setBounds(0, 0, w - mPaddingRight - mPaddingLeft, h - mPaddingBottom - mPaddingTop);
                }
                int thumbOffset = (trackHeight - thumbHeight) / 2;
                if (thumb != null) {
                    setThumbPos(w, h, thumb, scale, thumbOffset);
                }
            }
        }
    }

    /**
     * This method only places the secondary thumb; the progress drawable's bounds are set in
     * updateThumbPos alone.
     */
    private void updateSecondaryThumbPos(int w, int h) {
        Drawable thumb = mSecondaryThumb;
        if (getOrientation() == 1) {
            final int thumbWidth =
                    thumb == null ? 0 : thumb.getIntrinsicWidth();
            final int trackWidth = Math.min(mMaxWidth, w - mPaddingLeft - mPaddingRight);
            final int max = getMax();
            float scale = max > 0 ? (float) getSecondaryProgress() / (float) max : 0;
            if (thumbWidth >= trackWidth) {
                if (thumb != null) {
                    setSecondaryThumbPos(w, h, thumb, scale, 0);
                }
            } else {
                int thumbOffset = (trackWidth - thumbWidth) / 2;
                if (thumb != null) {
                    setSecondaryThumbPos(w, h, thumb, scale, thumbOffset);
                }
            }
        } else {
            final int thumbHeight =
                    thumb == null ? 0 : thumb.getIntrinsicHeight();
            final int trackHeight = Math.min(mMaxHeight, h - mPaddingTop - mPaddingBottom);
            final int max = getMax();
            float scale = max > 0 ? (float) getSecondaryProgress() / (float) max : 0;
            if (thumbHeight >= trackHeight) {
                if (thumb != null) {
                    setSecondaryThumbPos(w, h, thumb, scale, 0);
                }
            } else {
                int thumbOffset = (trackHeight - thumbHeight) / 2;
                if (thumb != null) {
                    setSecondaryThumbPos(w, h, thumb, scale, thumbOffset);
                }
            }
        }

    }

    /**
     * Places the thumb along the track. An offset of Integer.MIN_VALUE keeps
     * the thumb's current cross-axis bounds.
     */
    private void setThumbPos(int w, int h, Drawable thumb, float scale, int offset) {
        int top, bottom;
        int left, right;
        int available = w;
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();

        if (getOrientation() == 1) {
            available = h;
        }

        if (getOrientation() == 1) {
            available -= mPaddingTop;
            // Canvas will be translated, so 0 is top
            available -= mPaddingBottom;

            // Vertically the scale is inverted, so progress 0 lands at the bottom. For example,
            // with 200 px available and scale 0.25, the thumb top is at 150. onDraw then shifts
            // the thumb up by mThumbOffset so its centre sits on this point.
            int thumbPos = (int) ((1.0f - scale) * available);

            if (offset == Integer.MIN_VALUE) {
                Rect oldBounds = thumb.getBounds();
                left = oldBounds.left;
                right = oldBounds.right;
            } else {
                left = offset;
                right = left + thumbWidth;
            }

            top = thumbPos;
            bottom = thumbPos + thumbHeight;

            thumb.setBounds(left, top, right, bottom);
        } else {
            available -= mPaddingLeft;
            // Canvas will be translated, so 0 is left
            available -= mPaddingRight;

            // Horizontally progress runs from the left edge. For example, 0.25 of 200 px available
            // puts the thumb's left edge at 50. onDraw shifts it left by the offset.
            int thumbPos = (int) (scale * available);

            if (offset == Integer.MIN_VALUE) {
                Rect oldBounds = thumb.getBounds();
                top = oldBounds.top;
                bottom = oldBounds.bottom;
            } else {
                top = offset;
                bottom = top + thumbHeight;
            }

            left = thumbPos;
            right = left + thumbWidth;

            thumb.setBounds(left, top, right, bottom);
        }
    }

    /**
     * Places the secondary thumb along the track. An offset of Integer.MIN_VALUE
     * keeps the thumb's current cross-axis bounds.
     */
    private void setSecondaryThumbPos(int w, int h, Drawable thumb, float scale, int offset) {
        int top, bottom;
        int left, right;
        int available = w;
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();

        if (getOrientation() == 1) {
            available = h;
        }

        if (getOrientation() == 1) {
            available -= mPaddingTop;
            // Canvas will be translated, so 0 is top
            available -= mPaddingBottom;

            int thumbPos = (int) ((1.0f - scale) * available);

            if (offset == Integer.MIN_VALUE) {
                Rect oldBounds = thumb.getBounds();
                left = oldBounds.left;
                right = oldBounds.right;
            } else {
                left = offset;
                right = left + thumbWidth;
            }

            top = thumbPos;
            bottom = thumbPos + thumbHeight;

            thumb.setBounds(left, top, right, bottom);
        } else {
            available -= mPaddingLeft;
            // Canvas will be translated, so 0 is left
            available -= mPaddingRight;

            int thumbPos = (int) (scale * available);

            if (offset == Integer.MIN_VALUE) {
                Rect oldBounds = thumb.getBounds();
                top = oldBounds.top;
                bottom = oldBounds.bottom;
            } else {
                top = offset;
                bottom = top + thumbHeight;
            }

            left = thumbPos;
            right = left + thumbWidth;

            thumb.setBounds(left, top, right, bottom);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable thumb = mThumb;
        if (thumb != null) {
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            if (getOrientation() == 1) {
                canvas.save();
                // In the vertical orientation only the main thumb is drawn; the secondary thumb
                // and both texts are drawn only in the horizontal branch below.
                canvas.translate(mPaddingLeft, mPaddingTop - mThumbOffset);
                mThumb.draw(canvas);
                canvas.restore();
            } else {

                // The secondary thumb is drawn first, so the main thumb and its text paint over it
                // where they overlap.
                if (mSecondaryThumb != null) {
                    canvas.save();
                    // Draw the secondary thumb
                    canvas.translate(mPaddingLeft - mSecondaryThumbOffset, mPaddingTop);
                    mSecondaryThumb.draw(canvas);

                    // Draw the secondary thumb's text
                    if (mSecondaryThumbText != null && mSecondaryThumbText.length() > 0 && mSecondaryThumbTextPaint != null) {
                        android.graphics.Paint.FontMetrics fontMetrics = mSecondaryThumbTextPaint.getFontMetrics();

                        // Calculate the y coordinate to draw the text along
                        float y = mSecondaryThumb.getBounds().top + (mSecondaryThumb.getBounds().height() / 2);
                        // The y value is the text baseline: the thumb's vertical middle in the
                        // translated canvas, moved by the configured offset.
                        y += mSecondaryThumbTextYOffset;

                        // Each following line moves down by the ascent of the large paint, even
                        // for lines drawn with the small paint.
                        float lineSpacing = Math.abs(fontMetrics.ascent);
                        float leftOffset = 0;
                        float backgroundWidthOffset = 4;
                        float backgroundHeightOffset = 4;
                        float backgroundCurve = 4;

                        RectF backgroundRectF = new RectF(leftOffset, leftOffset, leftOffset, leftOffset);

                        // String.split drops trailing empty strings. "a\n" draws one line, and a
                        // text of only "\n" draws nothing.
                        String[] lines = mSecondaryThumbText.split("\n");

                        for (int i = 0; i < lines.length; i++) {

                            // The first line uses the large paint; every later line uses the small
                            // paint.
                            if (i == 0) {
                                // Calculate the x coordinate to draw the text accross
                                float textWidth = mSecondaryThumbTextPaint.measureText(lines[i]);
                                float x = mSecondaryThumb.getBounds().left + (mSecondaryThumb.getBounds().width() / 2) - (textWidth / 2);

                                // Draw background
                                backgroundRectF.set(x - backgroundWidthOffset, y - lineSpacing - backgroundHeightOffset, x + backgroundWidthOffset + textWidth, y + backgroundCurve * 2);
                                // The background spans 4 px either side of the text, from 4 px
                                // above the ascent to 8 px below the baseline. For example, with x
                                // 100, y 60, width 50 and ascent 20 it covers (96, 36)–(154, 68).
                                // It is drawn before the text so the text stays on top.
                                canvas.drawRect(backgroundRectF, mSecondaryThumbTextBackgroundPaint);

                                // Draw the text to the canvas
                                canvas.drawText(lines[i], x, y, mSecondaryThumbTextPaint);


                                if (i < lines.length - 1) {
                                    // Move the y coordinate down so that the next line doesn't overwrite the previous one
                                    y += lineSpacing;
                                }
                            } else {
                                // Calculate the x coordinate to draw the text accross
                                float textWidth = mSecondaryThumbTextSmallPaint.measureText(lines[i]);
                                float x = mSecondaryThumb.getBounds().left + (mSecondaryThumb.getBounds().width() / 2) - (textWidth / 2);

                                // Draw background
                                backgroundRectF.set(x - backgroundWidthOffset, y - lineSpacing - backgroundHeightOffset, x + backgroundWidthOffset + textWidth, y + backgroundCurve * 2);
                                canvas.drawRect(backgroundRectF, mSecondaryThumbTextBackgroundPaint);

                                // Draw the text to the canvas
                                canvas.drawText(lines[i], x, y, mSecondaryThumbTextSmallPaint);

                                if (i < lines.length - 1) {
                                    // Move the y coordinate down so that the next line doesn't overwrite the previous one
                                    y += lineSpacing;
                                }
                            }
                        }

                    }

                    canvas.restore();
                }


                canvas.save();
                // Draw the thumb (x, y) is the top left corner
                canvas.translate(mPaddingLeft - mThumbOffset, mPaddingTop);
                mThumb.draw(canvas);

                // Draw the thumb's text
                if (mThumbText != null && mThumbText.length() > 0 && mThumbTextPaint != null) {
                    // Calculate the height of the drawn text
                    float lineSpacing = Math.abs(mThumbTextPaint.getFontMetrics().ascent);

                    // Calculate the y coordinate to draw the text along
                    float y = mThumb.getBounds().top + (mThumb.getBounds().height() / 2);
                    // The main thumb's text starts at the thumb's vertical middle plus its own
                    // offset, using the same baseline rules as the secondary text.
                    y += mThumbTextYOffset;

                    float leftOffset = 0;
                    float backgroundWidthOffset = 4;
                    float backgroundHeightOffset = 4;
                    float backgroundCurve = 4;

                    RectF backgroundRectF = new RectF(leftOffset, leftOffset, leftOffset, leftOffset);

                    String[] lines = mThumbText.split("\n");

                    for (int i = 0; i < lines.length; i++) {
                        if (i == 0) {
                            // Calculate the x coordinate to draw the text accross
                            float textWidth = mThumbTextPaint.measureText(lines[i]);
                            float x = mThumb.getBounds().left + (mThumb.getBounds().width() / 2) - (textWidth / 2);

                            // Draw background
                            backgroundRectF.set(x - backgroundWidthOffset, y - lineSpacing - backgroundHeightOffset, x + backgroundWidthOffset + textWidth, y + backgroundCurve * 2);
                            canvas.drawRect(backgroundRectF, mThumbTextBackgroundPaint);

                            // Draw the text to the canvas
                            canvas.drawText(lines[i], x, y, mThumbTextPaint);

                            if (i < lines.length - 1) {
                                // Move the y coordinate down so that the next line doesn't overwrite the previous one
                                y += lineSpacing;
                            }
                        } else {
                            // Calculate the x coordinate to draw the text accross
                            float textWidth = mThumbTextSmallPaint.measureText(lines[i]);
                            float x = mThumb.getBounds().left + (mThumb.getBounds().width() / 2) - (textWidth / 2);

                            // Draw background
                            backgroundRectF.set(x - backgroundWidthOffset, y - lineSpacing - backgroundHeightOffset, x + backgroundWidthOffset + textWidth, y + backgroundCurve * 2);
                            canvas.drawRect(backgroundRectF, mThumbTextBackgroundPaint);

                            canvas.drawText(lines[i], x, y, mThumbTextSmallPaint);

                            if (i < lines.length - 1) {
                                // Move the y coordinate down so that the next line doesn't overwrite the previous one
                                y += lineSpacing;
                            }
                        }
                    }
                }

                canvas.restore();

            }
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable d = getCurrentDrawable();

        // The measured height grows to fit the thumb; the width does not, in either orientation.
        int thumbHeight = mThumb == null ? 0 : mThumb.getIntrinsicHeight();

        int dw = 0;
        int dh = 0;
        if (d != null) {
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, d.getIntrinsicWidth()));
            // The track height is clamped to [mMinHeight, mMaxHeight] and then raised to the thumb
            // height. For example, intrinsic 4, min 2, max 48 and a 30 px thumb give 30, before
            // padding is added.
            dh = Math.max(thumbHeight,
                    Math.max(mMinHeight, Math.min(mMaxHeight, d.getIntrinsicHeight())));
        }
        dw += mPaddingLeft + mPaddingRight;
        dh += mPaddingTop + mPaddingBottom;

        // resolveSizeAndState also reports a too-small state to the parent; resolveSize is the
        // version available below that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setMeasuredDimension(resolveSizeAndState(dw, widthMeasureSpec, 0), resolveSizeAndState(dh, heightMeasureSpec, 0));
        } else
            setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves the whole gesture to other handlers while the bar is disabled or
        // not user seekable.
        if (!mIsUserSeekable || !isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // isInScrollingContainer returns false in this class, so unless a subclass
                // overrides it, a down event starts tracking at once. The down coordinates are
                // recorded only for the slop check.
                if (isInScrollingContainer()) {
                    mTouchDownX = event.getX();
                    mTouchDownY = event.getY();
                } else {
                    setPressed(true);
                    if (mThumb != null) {
                        // This may be within the padding region
                        invalidate(mThumb.getBounds());
                    }
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    // After this the parent stops intercepting, so a scrolling parent cannot take
                    // over the drag.
                    attemptClaimDrag();

                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    trackTouchEvent(event);
                } else {
                    final float x = event.getX();
                    final float y = event.getY();
                    // The slop is measured only along the track axis, so movement across the track
                    // never starts a drag.
                    if (getOrientation() == 1 ? Math.abs(y - mTouchDownY) > mScaledTouchSlop : Math.abs(x - mTouchDownX) > mScaledTouchSlop) {
                        setPressed(true);
                        if (mThumb != null) {
                            // This may be within the touchable region
                            invalidate(mThumb.getBounds());
                        }
                        onStartTrackingTouch();
                        trackTouchEvent(event);
                        attemptClaimDrag();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should be interpreted as a tap-seek to that location.
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel does not track the event, so progress stays where the last move left
                // it.
                if (mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Maps the touch position to a progress value. In the vertical orientation
     * the top of the track is the maximum and the bottom is zero.
     */
    private void trackTouchEvent(MotionEvent event) {
        final int height;
        final int available;
        final float progress;
        float scale = 0.0f;
        float progressOffset = 0.0f;
        if (getOrientation() == 1) {
            height = getHeight();
            available = height - mPaddingTop - mPaddingBottom;
            int y = (int) event.getY();
            if (y < mPaddingTop) {
                scale = 1.0f;
            } else if (y > height - mPaddingBottom) {
                scale = 0.0f;
            } else {
                // Touches above the top padding give max, and touches below the bottom padding
                // give 0. The touch offset is added only inside the track. For example, a height
                // of 240 with 20 px padding on each side leaves 200 px available. A touch at y =
                // 70 gives 1 - 50/200 = 0.75, which with max 100 gives progress 75. The cast at
                // the end truncates toward zero.
                scale = 1.0f - (float) (y - mPaddingTop) / (float) available;
                progressOffset = mTouchProgressOffset;
            }
            progress = progressOffset + scale * getMax();
        } else {
            // Get the relevant width of the progressbar less padding
            final int width = getWidth();
            available = width - mPaddingLeft - mPaddingRight;

            int x = (int) event.getX();
            if (x < mPaddingLeft) {
                scale = 0.0f;
            } else if (x > width - mPaddingRight) {
                scale = 1.0f;
            } else {
                // For example, a width of 240 with 20 px padding leaves 200 px available. A touch
                // at x = 70 gives 50/200 = 0.25, which is progress 25 of max 100.
                scale = (float) (x - mPaddingLeft) / (float) available;
                progressOffset = mTouchProgressOffset;
            }
            progress = progressOffset + scale * getMax();
        }

        // fromUser is true, so listeners can tell touch changes apart from code-driven ones.
        setProgress((int) progress, true);
    }

    /**
     * Tries to claim the user's drag motion, and requests disallowing any
     * parents from stealing events from it.
     */
    private void attemptClaimDrag() {
        if (mParent != null) {
            mParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * <p>
     * This is called when the user has started touching the thumb.
     * </p>
     */
    void onStartTrackingTouch() {
        mIsDragging = true;
    }

    /**
     * <p>
     * This is called when the user either releases his touch or the touch is
     * canceled.
     * </p>
     */
    void onStopTrackingTouch() {
        mIsDragging = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled()) {
            int progress = getProgress();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down act only in the vertical orientation, and left and right only in
                    // the horizontal one. Other keys, and presses at the end of the range, fall
                    // through to super.
                    if (getOrientation() != 1) {
                        break;
                    }
                    if (progress < getMax()) {
                        // Each step adds the full increment, so from near max the requested value
                        // can pass max.
                        setProgress(progress + mKeyProgressIncrement, true);
                        onKeyChange();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (getOrientation() != 1) {
                        break;
                    }
                    if (progress > 0) {
                        setProgress(progress - mKeyProgressIncrement, true);
                        onKeyChange();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (getOrientation() == 1) {
                        break;
                    }
                    if (progress > 0) {
                        setProgress(progress - mKeyProgressIncrement, true);
                        onKeyChange();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (getOrientation() == 1) {
                        break;
                    }
                    if (progress < getMax()) {
                        setProgress(progress + mKeyProgressIncrement, true);
                        onKeyChange();
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called after every key-driven progress change; empty here, for subclasses to override.
     */
    void onKeyChange() {
    }

    @Override
    public boolean isInScrollingContainer() {
        return false;
    }
}
