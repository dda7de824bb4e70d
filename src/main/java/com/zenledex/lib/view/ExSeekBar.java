/*
 * A horizontal slider view that maps an integer value between mMin and mMax to a thumb position on
 * a drawn track, with an optional filled bar from the track's left edge to the thumb. initView
 * sets default sizes and colours, reads XML attributes and puts min and max in order. onMeasure
 * lays out the track and thumb rectangles. onDraw turns progress into a thumb x when no drag is
 * active. onTouchEvent does the reverse, turning finger x into progress and reporting start, move
 * and end to an optional listener. mThumbCenterX is shared: touch sets it during a drag and
 * drawing recomputes it from mProgress otherwise, so touch and drawing rely on bounds set by a
 * prior measure pass.
 */
package com.zenledex.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenledex.lib.app.R;

public class ExSeekBar extends View {

    /**
     * Set by a down on the thumb or track and cleared on up or cancel; while set, onDraw keeps the
     * touch-driven mThumbCenterX instead of deriving it from mProgress.
     */
    private boolean mThumbDragging = false;

    /**
     * Each drawable is optional; a null one makes the matching draw method fall back to a shape
     * filled with the matching colour.
     */
    private Drawable mTrackDrawable, mThumbDrawable, mProgressDrawable;

    /**
     * Pixel sizes; values at or below zero count as unset in the default-size checks of initView.
     */
    private int mTrackColor, mThumbColor, mThumbWidth, mThumbHeight, mThumbRadius, mProgressColor, mProgressHeight;
    private boolean mProgressVisible;


    /**
     * mTrackWidth is overwritten in onMeasure with the width left after padding and one thumb
     * width.
     */
    private int mTrackWidth, mTrackHeight;
    private Paint mPaint;
    /**
     * Filled in by onMeasure and read by the draw and hit-test methods.
     */
    private Rect mTrackBound, mThumbBound;

    private int mMin, mMax, mProgress;
    /**
     * Always mMax - mMin; onDraw divides by it and touch handling multiplies by it, so it must be
     * recomputed whenever min or max change.
     */
    private int mProgressRange;

    /**
     * X of the thumb centre in view coordinates.
     */
    private int mThumbCenterX;

    /**
     * onStartProgress fires once on the down that starts a drag, onProgress on each move during
     * it, and onEndProgress on the matching up or cancel.
     */
    public interface ExSeekBarChangedListener {

        void onStartProgress(ExSeekBar exSeekbar, int progress);

        void onProgress(ExSeekBar exSeekbar, int progress);

        void onEndProgress(ExSeekBar exSeekbar, int progress);
    }

    /**
     * May be null; every callback site checks it first.
     */
    private ExSeekBarChangedListener mSeekBarChangedListener;

    public ExSeekBar(Context context) {
        super(context);
        initView(null);
    }

    public ExSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public ExSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * Runs from each constructor: hard-coded defaults first, then attribute values when attrs is
     * non-null, then min/max normalisation, which also applies without attributes.
     */
    public void initView(AttributeSet attrs) {

        mTrackDrawable = null;
        mTrackColor = Color.BLACK;
        // The negative markers are only replaced by the default-size block inside the attrs
        // branch, so a view built from code alone keeps them.
        mTrackWidth = -1;
        mTrackHeight = -2;

        mThumbDrawable = null;
        mThumbColor = Color.WHITE;
        mThumbWidth = -2;
        mThumbHeight = -2;
        mThumbRadius = -2;

        mProgressDrawable = null;
        mProgressColor = Color.BLUE;
        mProgressHeight = -2;
        mProgressVisible = true;

        mMin = 0;
        mMax = 100;
        mProgress = 0;

        mThumbCenterX = 0;

        // One paint serves every fallback shape; each draw method sets its colour just before
        // drawing.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mTrackBound = new Rect(0, 0, 0, 0);
        mThumbBound = new Rect(0, 0, 0, 0);

        if (attrs != null) {
            // Attributes are read from the ExSeekBar styleable set, with the same defaults as
            // above when an attribute is absent.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ExSeekBar);
            mTrackDrawable = typedArray.getDrawable(R.styleable.ExSeekBar_esb_trackDrawable);
            mTrackColor = typedArray.getColor(R.styleable.ExSeekBar_esb_trackColor, Color.BLACK);
            mTrackWidth = typedArray.getDimensionPixelSize(R.styleable.ExSeekBar_esb_trackWidth, -1);
            mTrackHeight = typedArray.getDimensionPixelSize(R.styleable.ExSeekBar_esb_trackHeight, -2);
            mThumbDrawable = typedArray.getDrawable(R.styleable.ExSeekBar_esb_thumbDrawable);
            mThumbColor = typedArray.getColor(R.styleable.ExSeekBar_esb_thumbColor, Color.WHITE);
            mThumbWidth = typedArray.getDimensionPixelSize(R.styleable.ExSeekBar_esb_thumbWidth, -2);
            mThumbHeight = typedArray.getDimensionPixelSize(R.styleable.ExSeekBar_esb_thumbHeight, -2);
            mThumbRadius = typedArray.getDimensionPixelSize(R.styleable.ExSeekBar_esb_thumbRadius, -2);
            mProgressDrawable = typedArray.getDrawable(R.styleable.ExSeekBar_esb_progressDrawable);
            mProgressColor = typedArray.getColor(R.styleable.ExSeekBar_esb_progressColor, Color.BLUE);
            mProgressHeight = typedArray.getDimensionPixelSize(R.styleable.ExSeekBar_esb_progressHeight, -2);
            mProgressVisible = typedArray.getBoolean(R.styleable.ExSeekBar_esb_progressVisible, true);

            // Default size of track
            if (mTrackHeight <= 0) {
                // A missing or non-positive track height becomes the drawable's intrinsic height,
                // or 10 px with no drawable.
                if (mTrackDrawable != null)
                    mTrackHeight = mTrackDrawable.getIntrinsicHeight();
                else
                    mTrackHeight = 10;
            }
            // Default size of thumb
            if (mThumbDrawable != null) {
                // With a thumb drawable, width and height fall back to its intrinsic size
                // independently.
                if (mThumbHeight <= 0)
                    mThumbHeight = mThumbDrawable.getIntrinsicHeight();

                if (mThumbWidth <= 0)
                    mThumbWidth = mThumbDrawable.getIntrinsicWidth();
            } else {
                // A circle thumb with no radius gets radius 30 and a 60 by 60 box; an explicit
                // radius leaves the given width and height as they are.
                if (mThumbRadius <= 0) {
                    mThumbRadius = 30;
                    mThumbHeight = mThumbWidth = 60;
                }
            }
            // Default size of progress
            if (mProgressHeight <= 0) {
                // Without its own height, the progress fill uses the drawable's intrinsic height
                // or the track height, so it covers the track exactly.
                if (mProgressDrawable != null)
                    mProgressHeight = mProgressDrawable.getIntrinsicHeight();
                else
                    mProgressHeight = mTrackHeight;
            }

            mMin = typedArray.getInt(R.styleable.ExSeekBar_esb_min, 0);
            mMax = typedArray.getInt(R.styleable.ExSeekBar_esb_max, 100);
            mProgress = typedArray.getInt(R.styleable.ExSeekBar_esb_progress, 0);
            mProgressRange = mMax - mMin;

            // Releases the TypedArray; no attribute may be read after this.
            typedArray.recycle();
        }

        // Swap reversed bounds, reset equal ones
        if (mMin > mMax) {
            // Example: min 80 and max 20 become 20 and 80 with range 60; min and max both 5 become
            // 0 and 100, keeping the range non-zero for onDraw's division.
            int temp;
            temp = mMin;
            mMin = mMax;
            mMax = temp;
        } else if (mMin == mMax) {
            mMin = 0;
            mMax = 100;
        }
        mProgressRange = mMax - mMin;
    }

    /**
     * Width always takes the spec size. The track is inset by half a thumb width on each side, so
     * a thumb centred at either end stays inside the padding; e.g. width 500, no padding, thumb 60
     * gives track 30 to 470, width 440.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Content height is the taller of track and thumb, e.g. track 10 and thumb 60 give 60.
        int minHeight = Math.max(mTrackHeight, mThumbHeight);

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        int height = heightSize;
        int width = widthSize;

        int resizeWidth = width - paddingLeft - paddingRight - mThumbWidth;
        int resizeHeight = height - paddingTop - paddingBottom;

        this.mTrackWidth = resizeWidth;
        // Height fits the content unless the parent gives an exact size; an at-most size only
        // caps it.
        if (heightMode == MeasureSpec.UNSPECIFIED || (heightMode == MeasureSpec.AT_MOST && resizeHeight > minHeight)) {
            height = minHeight + paddingTop + paddingBottom;
        }

        // Calculate Layout positions
        this.mTrackBound.left = paddingLeft + (mThumbWidth / 2);
        this.mTrackBound.right = width - paddingRight - (mThumbWidth / 2);
        // Centres the track vertically in the padded height; e.g. height 60, no padding, track 10
        // gives top 25 and bottom 35.
        this.mTrackBound.top = paddingTop + ((height - paddingTop - paddingBottom - mTrackHeight) / 2);
        this.mTrackBound.bottom = this.mTrackBound.top + mTrackHeight;

        this.mThumbBound.left = paddingLeft - (mThumbWidth / 2);
        this.mThumbBound.right = width - paddingRight - (mThumbWidth / 2);
        // Only top and bottom of this rectangle are read later: they set the thumb drawable's
        // vertical extent and the vertical hit band for both touch tests.
        this.mThumbBound.top = paddingTop + ((height - paddingTop - paddingBottom - mThumbHeight) / 2);
        this.mThumbBound.bottom = this.mThumbBound.top + mThumbHeight;

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isHandled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Keeps scrolling parents from intercepting the gesture while the finger is down.
                getParent().requestDisallowInterceptTouchEvent(true);
                // A hit on the thumb starts a drag without moving it or changing progress.
                mThumbDragging = isThumbTouch(event);
                if (mThumbDragging) {
                    invalidate();
                    isHandled = true;
                    if (this.mSeekBarChangedListener != null)
                        mSeekBarChangedListener.onStartProgress(this, this.mProgress);
                } else if (isTrackTouch(event)) {
                    // A tap elsewhere on the track jumps the thumb to the finger and also starts a
                    // drag.
                    mThumbDragging = true;
                    isHandled = true;
                    mThumbCenterX = (int) event.getX();
                    // Integer mapping from x to value; e.g. track left 30, width 440, range 0 to
                    // 100, x 250 gives 0 + (220 * 100) / 440 = 50.
                    mProgress = mMin + (((mThumbCenterX - this.mTrackBound.left) * mProgressRange) / this.mTrackBound.width());

                    // Check value
                    if (mProgress < mMin)
                        mProgress = mMin;
                    else if (mProgress > mMax)
                        mProgress = mMax;

                    // Check position
                    if (mThumbCenterX < this.mTrackBound.left)
                        mThumbCenterX = this.mTrackBound.left;
                    else if (mThumbCenterX > this.mTrackBound.right)
                        mThumbCenterX = this.mTrackBound.right;

                    invalidate();

                    if (this.mSeekBarChangedListener != null)
                        mSeekBarChangedListener.onStartProgress(this, this.mProgress);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Gives interception back to the parent whether or not this gesture was a drag.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mThumbDragging) {
                    mThumbDragging = false;
                    if (this.mSeekBarChangedListener != null)
                        mSeekBarChangedListener.onEndProgress(this, this.mProgress);
                    // Returns at once so the event is consumed and super.onTouchEvent is skipped.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mThumbDragging) {
                    mThumbCenterX = (int) event.getX();
                    // Same mapping as on down; a finger past the track edge maps out of range and
                    // is clamped, e.g. x 500 gives (470 * 100) / 440 = 106, clamped to 100.
                    mProgress = mMin + (((mThumbCenterX - this.mTrackBound.left) * mProgressRange) / this.mTrackBound.width());

                    // Check value
                    if (mProgress < mMin)
                        mProgress = mMin;
                    else if (mProgress > mMax)
                        mProgress = mMax;

                    // Check position
                    if (mThumbCenterX < this.mTrackBound.left)
                        mThumbCenterX = this.mTrackBound.left;
                    else if (mThumbCenterX > this.mTrackBound.right)
                        mThumbCenterX = this.mTrackBound.right;

                    invalidate();

                    if (this.mSeekBarChangedListener != null)
                        mSeekBarChangedListener.onProgress(this, this.mProgress);
                }
            }
        }

        // Returning true while dragging keeps the move and up events coming to this view;
        // otherwise View's default handling decides.
        return isHandled || mThumbDragging || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posting defers the layout request until the current pass finishes, after which onMeasure
        // recomputes the bounds for the new size.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });

    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Inverse of the touch mapping; e.g. progress 50 on a 0 to 100 range with track left 30
        // and width 440 gives 30 + (50 * 440) / 100 = 250.
        if (!mThumbDragging)
            mThumbCenterX = this.mTrackBound.left
                    + (((mProgress - mMin) * mTrackBound.width()) / mProgressRange);

        // Clamping keeps the thumb on the track when setProgress stored a value outside min and
        // max.
        if (mThumbCenterX < this.mTrackBound.left) {
            mThumbCenterX = this.mTrackBound.left;
        }
        if (mThumbCenterX > this.mTrackBound.right) {
            mThumbCenterX = this.mTrackBound.right;
        }

        // Each layer paints over the previous one, so the thumb ends on top of the progress fill,
        // which covers the track.
        drawBackground(canvas);

        drawTrack(canvas);

        drawProgress(canvas);

        drawThumb(canvas);
    }


    /**
     * Stretches the view background over the whole view; with no background a transparent
     * rectangle is drawn.
     */
    private void drawBackground(final Canvas canvas) {
        final Drawable background = getBackground();
        if (background != null) {
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
        } else {
            mPaint.setColor(Color.TRANSPARENT);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
    }

    private void drawTrack(final Canvas canvas) {

        if (mTrackDrawable != null) {
            mTrackDrawable.setBounds(this.mTrackBound.left, this.mTrackBound.top, this.mTrackBound.right, this.mTrackBound.bottom);
            mTrackDrawable.draw(canvas);
        } else {
            mPaint.setColor(mTrackColor);
            canvas.drawRect(this.mTrackBound.left, this.mTrackBound.top, this.mTrackBound.right, this.mTrackBound.bottom, mPaint);
        }
    }

    /**
     * The fill runs from the track's left edge to the thumb centre and is centred on the track
     * vertically; e.g. track 10 high and progress 6 high puts the fill 2 px below the track top.
     */
    private void drawProgress(final Canvas canvas) {

        if (!mProgressVisible) {
            return;
        }

        int left = this.mTrackBound.left;
        int right = mThumbCenterX;

        int top = this.mTrackBound.top + (this.mTrackBound.height() - mProgressHeight) / 2;
        int bottom = top + mProgressHeight;

        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(left, top, right, bottom);
            mProgressDrawable.draw(canvas);
        } else {
            mPaint.setColor(mProgressColor);
            mPaint.setStrokeWidth(mProgressHeight);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
    }

    /**
     * A drawable thumb spans half a thumb width each side of the centre and the thumb bound
     * vertically; a circle thumb is centred on the track's vertical middle.
     */
    private void drawThumb(final Canvas canvas) {

        if (mThumbDrawable != null) {
            mThumbDrawable.setBounds(mThumbCenterX - (mThumbWidth / 2), this.mThumbBound.top, mThumbCenterX + (mThumbWidth / 2), this.mThumbBound.bottom);
            mThumbDrawable.draw(canvas);
        } else {
            mPaint.setColor(mThumbColor);
            canvas.drawCircle(mThumbCenterX, mTrackBound.centerY(), mThumbRadius, mPaint);
        }
    }

    /**
     * Writes the same field as setSeekbarChangedListener.
     */
    public void setOnExSeekBarChangedListener(final ExSeekBarChangedListener mSeekBarChangedListener) {
        this.mSeekBarChangedListener = mSeekBarChangedListener;
    }

    /**
     * Disabled views never report a hit. The hit box is one thumb width around the current
     * mThumbCenterX, which the last draw or touch set.
     */
    private boolean isThumbTouch(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        int thumbLeft = mThumbCenterX - (mThumbWidth / 2);
        int thumbRight = mThumbCenterX + (mThumbWidth / 2);

        return x >= thumbLeft && x <= thumbRight && y >= mThumbBound.top && y <= mThumbBound.bottom;
    }

    /**
     * Horizontally the track span, but vertically the thumb's band, so a thin track can be hit
     * anywhere within the thumb's height.
     */
    private boolean isTrackTouch(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        return x >= this.mTrackBound.left && x <= this.mTrackBound.right && y >= mThumbBound.top && y <= mThumbBound.bottom;
    }

    public Drawable getTrackDrawable() {
        return mTrackDrawable;
    }

    /**
     * These setters only store the value: drawing values show at the next redraw and size values
     * after the next measure, since none of them invalidates or requests layout.
     */
    public void setTrackDrawable(Drawable mTrackDrawable) {
        this.mTrackDrawable = mTrackDrawable;
    }

    public int getTrackColor() {
        return mTrackColor;
    }

    public void setTrackColor(int mTrackColor) {
        this.mTrackColor = mTrackColor;
    }

    public int getTrackWidth() {
        return mTrackWidth;
    }

    /**
     * The stored width is replaced on the next onMeasure.
     */
    public void setTrackWidth(int mTrackWidth) {
        this.mTrackWidth = mTrackWidth;
    }

    public int getTrackHeight() {
        return mTrackHeight;
    }

    public void setTrackHeight(int mTrackHeight) {
        this.mTrackHeight = mTrackHeight;
    }

    public Drawable getThumbDrawable() {
        return mThumbDrawable;
    }

    public void setThumbDrawable(Drawable mThumbDrawable) {
        this.mThumbDrawable = mThumbDrawable;
    }

    public int getThumbRadius() {
        return mThumbRadius;
    }

    public void setThumbRadius(int mThumbRadius) {
        this.mThumbRadius = mThumbRadius;
    }

    public int getThumbColor() {
        return mThumbColor;
    }

    public void setThumbColor(int mThumbColor) {
        this.mThumbColor = mThumbColor;
    }

    public int getThumbWidth() {
        return mThumbWidth;
    }

    public void setThumbWidth(int mThumbWidth) {
        this.mThumbWidth = mThumbWidth;
    }

    public int getThumbHeight() {
        return mThumbHeight;
    }

    public void setThumbHeight(int mThumbHeight) {
        this.mThumbHeight = mThumbHeight;
    }

    public Drawable getProgressDrawable() {
        return mProgressDrawable;
    }

    public void setProgressDrawable(Drawable mProgressDrawable) {
        this.mProgressDrawable = mProgressDrawable;
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public void setProgressColor(int mProgressColor) {
        this.mProgressColor = mProgressColor;
    }

    public int getProgressHeight() {
        return mProgressHeight;
    }

    public void setProgressHeight(int mProgressHeight) {
        this.mProgressHeight = mProgressHeight;
    }

    public boolean isProgressVisible() {
        return mProgressVisible;
    }

    public void setProgressVisible(boolean progressVisible) {
        this.mProgressVisible = progressVisible;
    }

    public int getMin() {
        return mMin;
    }

    /**
     * Keeps the range in sync; unlike initView, no swap or reset happens, so callers must keep min
     * below max for a positive range.
     */
    public void setMin(int mMin) {
        this.mMin = mMin;
        this.mProgressRange = this.mMax - mMin;
    }

    public int getMax() {
        return mMax;
    }

    /**
     * Recomputes the range from the current min, with the same ordering requirement as setMin.
     */
    public void setMax(int mMax) {
        this.mMax = mMax;
        this.mProgressRange = mMax - this.mMin;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Stores the value without clamping, so getProgress returns it as set; onDraw only clamps the
     * thumb position, and the invalidate schedules that redraw.
     */
    public void setProgress(int mProgress) {
        this.mProgress = mProgress;
        invalidate();
    }

    public int getProgressRange() {
        return mProgressRange;
    }

    /**
     * The position from the last draw or touch event, in view pixels.
     */
    public int getThumbCenterX() {
        return mThumbCenterX;
    }

    public ExSeekBarChangedListener getSeekbarChangedListener() {
        return mSeekBarChangedListener;
    }

    public void setSeekbarChangedListener(ExSeekBarChangedListener mSeekbarChangedListener) {
        this.mSeekBarChangedListener = mSeekbarChangedListener;
    }
}
