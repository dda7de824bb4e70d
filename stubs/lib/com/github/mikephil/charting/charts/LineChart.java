// Stand-in for MPAndroidChart's LineChart (not served by any registry): a View that draws its LineData (lines, fills,
// grid, left-axis and x labels, limit lines) or its no-data text. It has no touch handling, zoom, animation,
// legend, description, right axis, circles or value texts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {
    /** Opacity of a filled area; the fill colour's own alpha is not used. */
    private static final int FILL_ALPHA = 85;
    private static final int Y_LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private LineData data;
    private String noDataText = "No chart data available.";
    /**
     * The library's no-data text is orange-yellow by default, not black; here it stays black until
     * set.
     */
    private int noDataTextColor = Color.BLACK;
    private float extraBottomOffset;
    private boolean drawGridBackground = false;
    // Kept for the caller; this stand-in reports no gestures and no selections.
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener valueSelectedListener;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public LineChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
        invalidate();
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        valueSelectedListener = listener;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    /** Shows the data at once; the stand-in does not animate. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void setExtraBottomOffset(float offsetDp) {
        extraBottomOffset = offsetDp;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** The right axis is kept for its settings; this stand-in draws only the left one. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public ViewPortHandler getViewPortHandler() {
        // This handler is never given the chart's size or content area, unlike the library, where
        // the chart keeps its view port in step with its dimensions and offsets.
        return viewPortHandler;
    }

    // This stand-in shows all of its data at once and does not react to touch: nothing is highlighted, dragged or
    // zoomed, so these settings are accepted and dropped.

    public void highlightValues(Highlight[] highlights) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            drawNoData(canvas);
            return;
        }
        xMin = xAxis.resolveMinimum(data.getXMin());
        xMax = xAxis.resolveMaximum(data.getXMax());
        if (xMax <= xMin) {
            xMin -= 0.5f;
            xMax = xMin + 1f;
        }
        yMin = axisLeft.resolveMinimum(data.getYMin());
        // With no set minimum or maximum the y range is exactly the data's, whereas the library's
        // y axis adds 10 % space above and below the data by default.
        yMax = axisLeft.resolveMaximum(data.getYMax());
        if (yMax <= yMin) {
            yMin -= 1f;
            yMax = yMin + 2f;
        }
        float yStep = niceStep((yMax - yMin) / (Y_LABEL_COUNT - 1));
        float yFirst = (float) Math.ceil(yMin / yStep) * yStep;
        int yCount = (int) Math.floor((yMax - yFirst) / yStep + 0.001f) + 1;

        float pad = 8 * density;
        float left = pad;
        float top = pad;
        if (showLabels(axisLeft)) {
            useTextOf(axisLeft);
            float widest = 0;
            for (int i = 0; i < yCount; i++) {
                widest = Math.max(widest, paint.measureText(axisLeft.getFormattedLabel(yFirst + i * yStep)));
            }
            left += widest + 4 * density;
            top += paint.getFontSpacing() / 2;
        }
        float bottom = getHeight() - pad - extraBottomOffset * density;
        if (showLabels(xAxis)) {
            useTextOf(xAxis);
            // X labels always go below the content here; the library places them by the x axis
            // position, which is top by default.
            bottom -= paint.getFontSpacing() + 4 * density;
        }
        content.set(left, top, getWidth() - pad, bottom);
        if (content.width() <= 0 || content.height() <= 0) return;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, paint);
        }
        float xStep = xStep();
        drawGridAndLabels(canvas, yFirst, yStep, yCount, xStep);
        drawAxisLines(canvas);
        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, axisLeft, true);
        if (xAxis.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, xAxis, false);

        canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, data.getDataSetByIndex(i));
        }
        canvas.restore();

        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, axisLeft, true);
        if (!xAxis.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, xAxis, false);
    }

    private void drawNoData(Canvas canvas) {
        if (noDataText == null || noDataText.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(null);
        paint.setTextSize(12 * density);
        paint.setColor(noDataTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
    }

    /** Whole-number x steps, wide enough that the x labels do not overlap. */
    private float xStep() {
        useTextOf(xAxis);
        float labelWidth = Math.max(paint.measureText("00"), Math.max(
                paint.measureText(xAxis.getFormattedLabel(xMin)), paint.measureText(xAxis.getFormattedLabel(xMax))));
        int maxLabels = Math.max(1, (int) (content.width() / (labelWidth * 1.5f)));
        return Math.max(1f, niceStep((xMax - xMin) / maxLabels));
    }

    private void drawGridAndLabels(Canvas canvas, float yFirst, float yStep, int yCount, float xStep) {
        paint.setStrokeWidth(density);
        for (int i = 0; i < yCount; i++) {
            float value = yFirst + i * yStep;
            float y = py(value);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(axisLeft.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (showLabels(axisLeft)) {
                useTextOf(axisLeft);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(value), content.left - 4 * density,
                        y - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
        if (axisLeft.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axisLeft.getGridColor());
            canvas.drawLine(content.left, py(0), content.right, py(0), paint);
        }
        for (float value = (float) Math.ceil(xMin / xStep) * xStep; value <= xMax; value += xStep) {
            float x = px(value);
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(xAxis.getGridColor());
                paint.setStrokeWidth(density);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (showLabels(xAxis)) {
                useTextOf(xAxis);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(xAxis.getFormattedLabel(value), x, content.bottom + 4 * density - paint.ascent(), paint);
            }
        }
    }

    private void drawAxisLines(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(xAxis.getAxisLineWidth() * density);
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            paint.setStrokeWidth(axisLeft.getAxisLineWidth() * density);
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
    }

    /** Limit lines of an axis: across the chart at their value, dashed if set, labelled at the right end on top. */
    private void drawLimitLines(Canvas canvas, AxisBase axis, boolean horizontal) {
        if (!axis.isEnabled()) return;
        for (LimitLine line : axis.getLimitLines()) {
            float at = horizontal ? py(line.getLimit()) : px(line.getLimit());
            float[] dash = line.getDash();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth() * density);
            if (dash != null) {
                // Dash and gap lengths are scaled by density here, whereas the library's limit
                // line hands the lengths given to enableDashedLine to the dash effect unscaled.
                paint.setPathEffect(new DashPathEffect(new float[] { dash[0] * density, dash[1] * density }, dash[2] * density));
            }
            path.reset();
            path.moveTo(horizontal ? content.left : at, horizontal ? at : content.top);
            path.lineTo(horizontal ? content.right : at, horizontal ? at : content.bottom);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);

            String label = line.getLabel();
            if (label == null || label.isEmpty()) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(null);
            paint.setColor(line.getTextColor());
            paint.setTextSize(line.getTextSize() * density);
            if (horizontal) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, content.right - 2 * density, at - line.getLineWidth() * density - 2 * density, paint);
            } else {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, at + 4 * density, content.top - paint.ascent(), paint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) return;
        path.reset();
        Entry previous = set.getEntryForIndex(0);
        path.moveTo(px(previous.getX()), py(previous.getY()));
        for (int i = 1; i < count; i++) {
            Entry entry = set.getEntryForIndex(i);
            float x0 = px(previous.getX());
            float y0 = py(previous.getY());
            float x1 = px(entry.getX());
            float y1 = py(entry.getY());
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // A smooth curve that is flat at every entry, so it never overshoots a value.
                float dx = (x1 - x0) / 3;
                // The library's cubic mode instead sets control points from neighbouring entries
                // and the set's cubic intensity, so its curves take a different shape.
                path.cubicTo(x0 + dx, y0, x1 - dx, y1, x1, y1);
            } else {
                path.lineTo(x1, y1);
            }
            previous = entry;
        }

        if (set.isDrawFilledEnabled()) {
            // Filled down to zero, or to the nearest edge when zero is outside the y range.
            float base = py(Math.max(yMin, Math.min(yMax, 0f)));
            Path fill = new Path(path);
            fill.lineTo(px(set.getEntryForIndex(count - 1).getX()), base);
            fill.lineTo(px(set.getEntryForIndex(0).getX()), base);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(FILL_ALPHA);
            canvas.drawPath(fill, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, paint);
    }

    private boolean showLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void useTextOf(AxisBase axis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(axis.getTypeface());
        paint.setTextSize(axis.getTextSize() * density);
        paint.setColor(axis.getTextColor());
    }

    private float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    /** 1, 2 or 5 times a power of ten, at least raw. */
    private static float niceStep(float raw) {
        if (raw <= 0) return 1f;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double scaled = raw / magnitude;
        double nice = scaled <= 1 ? 1 : scaled <= 2 ? 2 : scaled <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }
}
