package com.bralatro.megafon.ui.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Arrays;

/**
 * A determinate progress bar drawn from a progress drawable, with a primary and a secondary
 * progress value between 0 and max. An orientation of 1 (android:orientation="vertical", the
 * default) is vertical, 0 ("horizontal") is horizontal; the progress drawable's clip gravity
 * decides how a level is drawn. It reads android:max, progress, secondaryProgress,
 * progressDrawable, minWidth, maxWidth, minHeight, maxHeight and orientation.
 */
public class VerticalProgressBar extends View {

    /**
     * The framework attributes read by the constructor, sorted as obtainStyledAttributes requires.
     */
    private static final int[] ATTRS = sortedAttrs(
            android.R.attr.max,
            android.R.attr.progress,
            android.R.attr.secondaryProgress,
            android.R.attr.progressDrawable,
            android.R.attr.minWidth,
            android.R.attr.maxWidth,
            android.R.attr.minHeight,
            android.R.attr.maxHeight,
            android.R.attr.orientation);

    /**
     * The drawable level that shows a full bar.
     */
    private static final int MAX_LEVEL = 10000;

    /**
     * Copies of the view's padding and parent, which View keeps hidden; they are refreshed before
     * every measure, draw, touch and padding change.
     */
    int mPaddingLeft;
    int mPaddingTop;
    int mPaddingRight;
    int mPaddingBottom;
    ViewParent mParent;

    /**
     * The track size limits, in pixels.
     */
    int mMinWidth = 24;
    int mMaxWidth = 48;
    int mMinHeight = 24;
    int mMaxHeight = 48;

    private int mOrientation = 1;
    private int mMax = 100;
    private int mProgress = 0;
    private int mSecondaryProgress = 0;
    private Drawable mProgressDrawable;

    public VerticalProgressBar(Context context) {
        this(context, null);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        syncViewFields();

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
        try {
            mOrientation = a.getInt(indexOf(android.R.attr.orientation), mOrientation);
            mMinWidth = a.getDimensionPixelSize(indexOf(android.R.attr.minWidth), mMinWidth);
            mMaxWidth = a.getDimensionPixelSize(indexOf(android.R.attr.maxWidth), mMaxWidth);
            mMinHeight = a.getDimensionPixelSize(indexOf(android.R.attr.minHeight), mMinHeight);
            mMaxHeight = a.getDimensionPixelSize(indexOf(android.R.attr.maxHeight), mMaxHeight);

            Drawable drawable = a.getDrawable(indexOf(android.R.attr.progressDrawable));
            if (drawable != null) {
                drawable.setCallback(this);
                mProgressDrawable = drawable;
            }

            setMax(a.getInt(indexOf(android.R.attr.max), mMax));
            setProgress(a.getInt(indexOf(android.R.attr.progress), mProgress));
            setSecondaryProgress(a.getInt(indexOf(android.R.attr.secondaryProgress), mSecondaryProgress));
        } finally {
            a.recycle();
        }
    }

    private static int[] sortedAttrs(int... attrs) {
        int[] sorted = attrs.clone();
        Arrays.sort(sorted);
        return sorted;
    }

    private static int indexOf(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    /**
     * Copies the padding and parent that View keeps in hidden fields.
     */
    private void syncViewFields() {
        mPaddingLeft = getPaddingLeft();
        mPaddingTop = getPaddingTop();
        mPaddingRight = getPaddingRight();
        mPaddingBottom = getPaddingBottom();
        mParent = getParent();
    }

    /**
     * @return 1 for vertical, anything else for horizontal.
     */
    public int getOrientation() {
        return mOrientation;
    }

    public synchronized int getMax() {
        return mMax;
    }

    /**
     * Sets the upper limit of the range; a negative value becomes 0, and both progress values are
     * lowered to the new limit when they exceed it.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != mMax) {
            mMax = max;
            if (mProgress > max) {
                mProgress = max;
            }
            if (mSecondaryProgress > max) {
                mSecondaryProgress = max;
            }
            refreshProgress(android.R.id.progress, mProgress, false);
            refreshProgress(android.R.id.secondaryProgress, mSecondaryProgress, false);
        }
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Sets the progress, clamped to 0..max; listeners are told only when the value changes.
     *
     * @param fromUser true when the change comes from a touch or key
     */
    synchronized void setProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(mMax, progress));
        if (progress != mProgress) {
            mProgress = progress;
            refreshProgress(android.R.id.progress, mProgress, fromUser);
        }
    }

    public synchronized int getSecondaryProgress() {
        return mSecondaryProgress;
    }

    /**
     * Sets the secondary progress, clamped to 0..max.
     */
    public synchronized void setSecondaryProgress(int secondaryProgress) {
        secondaryProgress = Math.max(0, Math.min(mMax, secondaryProgress));
        if (secondaryProgress != mSecondaryProgress) {
            mSecondaryProgress = secondaryProgress;
            refreshProgress(android.R.id.secondaryProgress, mSecondaryProgress, false);
        }
    }

    public Drawable getProgressDrawable() {
        return mProgressDrawable;
    }

    /**
     * @return the drawable drawn for the progress; this bar has no indeterminate mode.
     */
    public Drawable getCurrentDrawable() {
        return mProgressDrawable;
    }

    /**
     * Sets the drawable level of the given layer and tells the subclass. Changes made off the
     * main thread are applied on it.
     */
    private void refreshProgress(final int id, final int progress, final boolean fromUser) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    refreshProgress(id, progress, fromUser);
                }
            });
            return;
        }
        float scale = mMax > 0 ? (float) progress / (float) mMax : 0;
        Drawable d = mProgressDrawable;
        if (d != null) {
            Drawable layer = null;
            if (d instanceof LayerDrawable) {
                layer = ((LayerDrawable) d).findDrawableByLayerId(id);
            }
            if (layer != null) {
                layer.setLevel((int) (scale * MAX_LEVEL));
            } else if (id == android.R.id.progress) {
                d.setLevel((int) (scale * MAX_LEVEL));
            }
        }
        invalidate();
        if (id == android.R.id.progress) {
            onProgressRefresh(scale, fromUser);
        } else {
            onSecondaryProgressRefresh(scale, fromUser);
        }
    }

    /**
     * Called after the progress changed, with progress / max.
     */
    void onProgressRefresh(float scale, boolean fromUser) {
    }

    /**
     * Called after the secondary progress changed, with secondary progress / max.
     */
    void onSecondaryProgressRefresh(float scale, boolean fromUser) {
    }

    /**
     * @return true when a parent delays its children's pressed state, as scrolling containers do.
     */
    public boolean isInScrollingContainer() {
        ViewParent p = getParent();
        while (p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        syncViewFields();
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        syncViewFields();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncViewFields();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        syncViewFields();
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mProgressDrawable || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mProgressDrawable != null) {
            mProgressDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mProgressDrawable != null && mProgressDrawable.isStateful()) {
            mProgressDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        syncViewFields();
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(0, 0, w - mPaddingLeft - mPaddingRight, h - mPaddingTop - mPaddingBottom);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        syncViewFields();
        Drawable d = mProgressDrawable;
        if (d != null) {
            canvas.save();
            canvas.translate(mPaddingLeft, mPaddingTop);
            d.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        syncViewFields();
        Drawable d = mProgressDrawable;
        int dw = 0;
        int dh = 0;
        if (d != null) {
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, d.getIntrinsicWidth()));
            dh = Math.max(mMinHeight, Math.min(mMaxHeight, d.getIntrinsicHeight()));
        }
        dw += mPaddingLeft + mPaddingRight;
        dh += mPaddingTop + mPaddingBottom;
        setMeasuredDimension(resolveSizeAndState(dw, widthMeasureSpec, 0), resolveSizeAndState(dh, heightMeasureSpec, 0));
    }
}
