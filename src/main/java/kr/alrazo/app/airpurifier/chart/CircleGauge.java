/*
 * Draws a ring-shaped gauge as a custom view. It first draws a full ring of dashes in the empty
 * colour, then draws one dash in the gauge colour for each unit of percent on top of it, going
 * clockwise from the top. init builds two stroke paints that share one thickness read from a
 * dimension resource, and the setters update those paints and request a redraw. onMeasure forces a
 * square size. onSizeChanged turns size, padding and thickness into the arc rectangle that onDraw
 * relies on, so that rectangle must exist before the first draw.
 */
package kr.alrazo.app.airpurifier.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import kr.alrazo.app.airpurifier.R;

public class CircleGauge extends View {

    /**
     * Canvas angles run clockwise from the 3 o'clock direction, so 270 degrees puts the first dash
     * at 12 o'clock.
     */
    private final float GAUGE_START_ANGLE = 270.f;
    private final float DEGREE_MAX = 360.f;
	private Paint gaugePaint;
	private Paint emptyGaugePaint;
	private int emptyGaugeColor;
	private int gaugeColor;
	/**
	 * Number of filled dashes out of 100; setPercent stores it without checking its range.
	 */
	private int percent = 0;
	private int thickness;
	private RectF mDrawingRect;

	public CircleGauge(Context context) {
		super(context);
		init();
	}

	public CircleGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getContext().getResources();
		emptyGaugeColor = Color.LTGRAY;
		gaugeColor = Color.BLUE;
		thickness = res.getDimensionPixelSize(R.dimen.indoor_guide_gauge_thickness);

		emptyGaugePaint = new Paint();
		emptyGaugePaint.setDither(true);
		emptyGaugePaint.setStyle(Style.STROKE);
		emptyGaugePaint.setStrokeCap(Cap.BUTT);
		emptyGaugePaint.setStrokeJoin(Join.BEVEL);
		emptyGaugePaint.setAntiAlias(true);
		emptyGaugePaint.setColor(emptyGaugeColor);
		emptyGaugePaint.setStrokeWidth(thickness);

		gaugePaint = new Paint();
		gaugePaint.setStyle(Style.STROKE);
		gaugePaint.setStrokeCap(Cap.BUTT);
		gaugePaint.setStrokeJoin(Join.BEVEL);
		gaugePaint.setAntiAlias(true);
		gaugePaint.setColor(gaugeColor);
		gaugePaint.setStrokeWidth(thickness);
		gaugePaint.setColor(gaugeColor);
		gaugePaint.setStrokeWidth(thickness);

		percent = 0;
	}

	public void setGaugeColor(int gaugeColor) {
		this.gaugeColor = gaugeColor;
		gaugePaint.setColor(gaugeColor);
		invalidate();
	}

	public void setEmptyGaugeColor(int emptyGaugeColor) {
		this.emptyGaugeColor = emptyGaugeColor;
		emptyGaugePaint.setColor(emptyGaugeColor);
		invalidate();
	}

	public void setGaugeThickness(int thickness) {
		this.thickness = thickness;
		emptyGaugePaint.setStrokeWidth(thickness);
		gaugePaint.setStrokeWidth(thickness);
		// Rebuilds the arc rectangle at the current size, since its inset depends on half the
		// thickness.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	public void setPercent(int percent) {
		this.percent = percent;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int minW = getMeasuredWidth();
		int minH = getMeasuredHeight();

		// If one side measured as zero, the other side's value is used for both.
		if (minH == 0)
			minH = minW;
		if (minW == 0)
			minW = minH;

		minW -= getPaddingLeft() + getPaddingRight();
		minH -= getPaddingTop() + getPaddingBottom();
		// Example: a 400x300 measurement with 10 px padding on every side leaves 380x280 of
		// content, clamped to 280, giving 300x300 once the padding is added back.
		if (minW > minH)
			minW = minH;

		// keep the gauge square: height follows the clamped width
		minH = minW + getPaddingTop() + getPaddingBottom();
		minW += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(minW, minH);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The stroke is centred on the arc path, so insetting by half the thickness keeps the
		// whole ring inside the padding.
		int halfThickness = thickness / 2;
		mDrawingRect = new RectF(getPaddingLeft() + halfThickness, getPaddingTop() + halfThickness, w - halfThickness - getPaddingRight(),
				h - halfThickness - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		getWidth();
		drawGauge(canvas);
		super.onDraw(canvas);
	}

	private void drawGauge(Canvas canvas) {
		// The empty ring is drawn first so the filled dashes paint over it.
		drawJointGauge(canvas, 100, emptyGaugePaint);
		drawJointGauge(canvas, percent, gaugePaint);
	}

	/**
	 * Each of count dashes sweeps 1.8 degrees and starts 3.6 degrees after the previous one,
	 * leaving an equal gap; i = 2 starts at 273.6. A count of 100 closes the circle and 25 covers
	 * the quarter from 12 to 3 o'clock. Values above 100 wrap past the top over earlier dashes,
	 * and zero or less draws nothing.
	 */
	private void drawJointGauge(Canvas canvas, int count, Paint paint) {
		for (int i = 0; i < count * 2; i += 2)
			canvas.drawArc(mDrawingRect, GAUGE_START_ANGLE + i * (DEGREE_MAX / 200), (DEGREE_MAX / 200), false, paint);
	}

}
