/*
 * Custom view that draws a horizontal bar gauge. It draws evenly spaced numeric labels along the
 * top, a coloured bar near the bottom whose length shows gaugeValue between the minimum and
 * maximum, and tick marks plus a baseline at the label positions. onDraw calls drawIndexer first
 * because it computes the label x positions and gaugeStartX/gaugeEndX, which drawGauge and
 * drawIndexLine then read. The bar is split into colour sections taken from an ascending list of
 * thresholds, each painted up to its threshold or to the value, whichever comes first.
 * mDrawingRect is only set in onSizeChanged, so drawing depends on the view having been laid out.
 */
package kr.alrazo.app.airpurifier.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zenledex.lib.util.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.alrazo.app.airpurifier.R;

public class BarGauge extends View {
    /**
     * Lower limit for indexCount; setIndexCount raises smaller values to this, which keeps the
     * (indexCount - 1) divisors in drawIndexer above zero.
     */
    private final int DEFAULT_INDEX_COUNT = 2;
    private final int DEFAULT_MIN = 0;
    private final int DEFAULT_MAX = 100;
    private final int COLOR_RED = 0xffe83828;
    private final int COLOR_YELLOW = 0xfff8b62d;
    private final int COLOR_GREEN = 0xff8fc31f;
    private final int COLOR_BLUE = 0xff00b5ef;
    private final int levelColors[] = {
            COLOR_RED,
            COLOR_YELLOW,
            COLOR_GREEN,
            COLOR_BLUE};

    private Typeface indexerFont;
    private Typeface labelFont;
    /**
     * Kept sorted by ascending destValue; drawGauge walks it in list order, and each entry's
     * colour fills the bar up to its destValue.
     */
    private ArrayList<GaugeColor> mGaugeColors;
    private Paint paint;

    private RectF mDrawingRect;
    private int gaugeValue = 0;
    private int gaugeValueMin;
    private int gaugeValueMax;
    private int indexerTextSize;
    private int labelTextSize;
    private int indexerTextColor;
    private int labelTextColor;
    private int indexCount;
    private int barThickness;
    private int lineHeight;
    private int lineThickness;
    /**
     * Centre x of each label, rewritten on every draw by drawIndexer; its length always equals
     * indexCount, and drawIndexLine reuses it for the ticks.
     */
    private float[] indexers_x;
    private boolean indexVisible;
    /**
     * First and last label positions; the bar and the baseline both span between them.
     */
    private float gaugeStartX;
    private float gaugeEndX;
    /**
     * Only when this is true does drawGauge paint the coloured bar; when it is false, just the
     * labels, ticks and baseline are drawn.
     */
    private boolean gaugeColorSerapate;

    public BarGauge(Context context) {
        super(context);
        init();
    }

    public BarGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources res = getContext().getResources();
        indexVisible = true;
        indexCount = DEFAULT_INDEX_COUNT;
        indexers_x = new float[DEFAULT_INDEX_COUNT];
        mGaugeColors = new ArrayList<GaugeColor>();
        // mGaugeColors must exist before this call, which clears and refills it.
        resetGaugeColors();
        gaugeColorSerapate = true;
        indexerFont = null;
        labelFont = null;

        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        gaugeValue = 0;
        gaugeValueMin = DEFAULT_MIN;
        gaugeValueMax = DEFAULT_MAX;

        indexerTextColor = res.getColor(R.color.black1);
        labelTextColor = res.getColor(R.color.black1);
        indexerTextSize = res.getDimensionPixelSize(R.dimen.settings_filter_gauge_indexer_text_size);
        labelTextSize = res.getDimensionPixelSize(R.dimen.settings_filter_gauge_label_text_size);
        lineHeight = res.getDimensionPixelSize(R.dimen.settings_filter_gauge_line_height);
        lineThickness = res.getDimensionPixelSize(R.dimen.settings_filter_gauge_line_thickness);
        barThickness = res.getDimensionPixelSize(R.dimen.settings_filter_gauge_bar_thickness);
    }

    /**
     * Both the label values and the bar scale are derived from these bounds on the next draw.
     */
    public void setBound(int min, int max) {
        gaugeValueMin = min;
        gaugeValueMax = max;
        invalidate();
    }

    public void setGaugeValue(int gaugeValue) {
        this.gaugeValue = gaugeValue;
        invalidate();
    }

    /**
     * Restores four default sections: red up to 25, yellow to 50, green to 75 and blue to 100. The
     * sort keeps the ascending order that drawGauge relies on.
     */
    public void resetGaugeColors() {
        mGaugeColors.clear();
        mGaugeColors.add(new GaugeColor(25, COLOR_RED));
        mGaugeColors.add(new GaugeColor(50, COLOR_YELLOW));
        mGaugeColors.add(new GaugeColor(75, COLOR_GREEN));
        mGaugeColors.add(new GaugeColor(100, COLOR_BLUE));
        Collections.sort(mGaugeColors, mGaugeColorSorter);
    }

    /**
     * An existing section with the same threshold only gets its colour replaced, so thresholds
     * never repeat; addGaugeColor(50, c), for example, recolours the default yellow section. A new
     * threshold is appended and the list is re-sorted.
     */
    public void addGaugeColor(int destValue, int color) {
        for (GaugeColor gaugeColor : mGaugeColors) {
            if (gaugeColor.getDestValue() == destValue) {
                gaugeColor.setColor(color);
                return;
            }
        }
        mGaugeColors.add(new GaugeColor(destValue, color));
        Collections.sort(mGaugeColors, mGaugeColorSorter);
    }

    public boolean isGaugeColorSerapate() {
        return gaugeColorSerapate;
    }

    public void setGaugeColorSerapate(boolean gaugeColorSerapate) {
        this.gaugeColorSerapate = gaugeColorSerapate;
        invalidate();
    }

    public void setIndexerFont(Typeface indexerFont) {
        this.indexerFont = indexerFont;
        invalidate();
    }

    public void setLabelfont(Typeface labelfont) {
        this.labelFont = labelfont;
        invalidate();
    }

    public boolean isIndexVisible() {
        return indexVisible;
    }

    public void setIndexVisible(boolean indexVisible) {
        this.indexVisible = indexVisible;
    }

    public int getIndexCount() {
        return indexCount;
    }

    /**
     * Values below 2 are raised to 2, and the position array is recreated to the new count so
     * drawIndexer can fill indices 0..indexCount-1.
     */
    public void setIndexCount(int indexCount) {
        if (indexCount < DEFAULT_INDEX_COUNT) {
            indexCount = DEFAULT_INDEX_COUNT;
        }
        this.indexCount = indexCount;
        indexers_x = new float[indexCount];
        invalidate();
    }

    public void setIndexerTextSize(int indexerTextSize) {
        this.indexerTextSize = indexerTextSize;
        invalidate();
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When one measured dimension is 0, the other is used for both, so a measured width of 0
        // with height 40 becomes 40 by 40.
        int widthSize = getMeasuredWidth();
        int heightSize = getMeasuredHeight();
        // 전체공간의 너비와 높이 구하기
        widthSize = widthSize == 0 ? heightSize : widthSize;
        heightSize = heightSize == 0 ? widthSize : heightSize;
        // 내부공백을 제거한 공간의 너비와 높이 구하기
        int widthWithoutPadding = widthSize - getPaddingLeft()
                - getPaddingRight();
        int heightWithoutPadding = heightSize - getPaddingTop()
                - getPaddingBottom();
        int size = (widthWithoutPadding > heightWithoutPadding) ? heightWithoutPadding
                : widthWithoutPadding;

        Trace.d("size:" + size + ", widthWithoutPadding:" + widthWithoutPadding +
                ", heightWithoutPadding:" + heightWithoutPadding);

        setMeasuredDimension(widthSize, heightSize);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drawing area is the view's bounds minus padding; every label, tick and bar position is
        // computed from it.
        mDrawingRect = new RectF(0 + getPaddingLeft(), 0 + getPaddingTop(), w
                + 0 - getPaddingRight(), h + 0 - getPaddingBottom());
        Trace.d("mDrawingRect:" + mDrawingRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawIndexer must run first: it fills indexers_x, gaugeStartX and gaugeEndX, which the
        // next two calls read.
        float indent = drawIndexer(canvas);
        Trace.d("indent:" + indent);
        drawGauge(canvas, indent);
        drawIndexLine(canvas);
        super.onDraw(canvas);
    }

    /**
     * The width of the maximum value's text is used as the label width; half of it is reserved at
     * each end so the first and last centred labels fit inside the area.
     */
    private float getIndexerMaxWidth(Paint paint) {
        return paint.measureText(gaugeValueMax + "");
    }

    private float drawIndexer(Canvas canvas) {
        float x = 0, y = 0;

        Trace.d("indexCount:" + indexCount + ", indexerFont:" + indexerFont);
        if (indexerFont != null) {
            paint.setTypeface(indexerFont);
        } else {
            paint.setTypeface(Typeface.DEFAULT);
        }
        // 색상 및 크기 설정
        paint.setColor(indexerTextColor);
        paint.setTextSize(indexerTextSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        float indexMaxWidth = getIndexerMaxWidth(paint);
        // Example: a 300px area, a label width of 30 and 5 indexes give a drawWidth of 270 and a
        // jointWidth of 67.5. With bounds 0..100 that places labels 0, 25, 50, 75 and 100 at x 15,
        // 82.5, 150, 217.5 and 285.
        float drawWidth = mDrawingRect.width() - indexMaxWidth;
        float jointWidth = drawWidth / (indexCount - 1);
        // Integer step between labels; with bounds 0..100 and 3 indexes the step is 33, giving
        // labels 0 and 33 before the last.
        int gaugeValueBound = (gaugeValueMax - gaugeValueMin)
                / (indexCount - 1);

        // 지수표시 할 기준점 지정(초기 위치는 항상 0)
        x = 0;
        y = mDrawingRect.top;
        Rect rect = new Rect();
        String text = gaugeValueMax + "";
        // The height of the maximum value's text moves the baseline down, so the labels hang just
        // below the top of the drawing area.
        paint.getTextBounds(text, 0, text.length(), rect);
        int bottom = rect.height();
        x = indexMaxWidth / 2;
        y = y + bottom;
        Trace.d("mDrawingRect.width():" + mDrawingRect.width() + ", maxWidth:"
                + indexMaxWidth + ", jointWidth:" + jointWidth + ", y:" + y);
        // 지수 표시
        for (int i = 0; i < indexCount; i++) {
            text = (gaugeValueMin + (i * gaugeValueBound)) + "";
            // The last label is always the exact maximum, so the integer step's rounding never
            // leaves it short; in the 3-index example it reads 100, not 66.
            if (i == (indexCount - 1)) {
                text = gaugeValueMax + "";
            }
            x = (i * jointWidth) + (indexMaxWidth / 2);
            indexers_x[i] = x;
            // Positions are recorded even when labels are hidden, so the ticks and bar are still
            // placed correctly.
            if (indexVisible)
            {
                canvas.drawText(text, x, y, paint);
                Trace.d("indexValue:" + text + ", x:" + x + ", y:" + y);
            }
        }
        gaugeStartX = indexers_x[0];
        gaugeEndX = indexers_x[indexCount - 1];
        return indexMaxWidth / 2;
    }

    /**
     * Draws a tick lineHeight tall at each label position, rising from the bottom of the drawing
     * area, then a baseline from the first to the last tick. The baseline is raised by half the
     * line thickness so its stroke stays inside the area.
     */
    private void drawIndexLine(Canvas canvas) {
        paint.setColor(indexerTextColor);
        paint.setStrokeWidth(lineThickness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.BEVEL);

        float bottom = mDrawingRect.bottom;
        float top = bottom - lineHeight;
        if (indexers_x != null) {
            for (int i = 0; i < indexers_x.length; i++) {
                canvas.drawLine(indexers_x[i], bottom, indexers_x[i], top,
                        paint);
            }
        } else {
            canvas.drawLine(gaugeStartX, bottom, gaugeStartX, top, paint);
            canvas.drawLine(gaugeEndX, bottom, gaugeEndX, top, paint);
        }
        canvas.drawLine(gaugeStartX, bottom - lineThickness / 2, gaugeEndX,
                bottom - lineThickness / 2, paint);
    }

    /**
     * The bar is a stroke barThickness wide, centred on y and inset by half a line thickness plus
     * 1px from each end tick. Example: with gaugeStartX 15, gaugeEndX 285 and lineThickness 4, x
     * is 18 and gaugeLength is 285 - 2 - 1 - 18 = 264.
     */
    private void drawGauge(Canvas canvas, float indent) {
        float gaugeLength = 0;
        float drawingX = 0;
        int destValue = 0;
        int gaugeValueBound = gaugeValueMax - gaugeValueMin;
        // The bar's centre is half of barThickness plus lineThickness above the bottom, using
        // integer division, so the bar sits on the baseline.
        float y = mDrawingRect.bottom - ((barThickness + lineThickness) / 2);

        float x = gaugeStartX + (lineThickness / 2) + 1;
        gaugeLength = gaugeEndX - (lineThickness / 2) - 1 - x;
        Trace.d("indent:" + indent + ", gaugeValueBound:" + gaugeValueBound);

        paint.setStrokeWidth(barThickness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.BEVEL);

        if (gaugeColorSerapate) {
            // Sections are counted from the minimum. Worked example with the default colours,
            // gaugeValue 60 and gaugeLength 200 over a span of 0..100: red 0..25 gives 50px, yellow
            // 25..50 gives 50px, green 50..60 gives 20px, and blue is skipped. A section that ends
            // below the minimum gives 0px.
            int drawnValue = gaugeValueMin;
            for (GaugeColor gaugeColor : mGaugeColors) {
                if (drawnValue < gaugeValue) {
                    // Math.min stops a section at the current value, so threshold 75 with
                    // gaugeValue 60 ends at 60. Math.max keeps the end from falling behind
                    // drawnValue, which is what gives zero width.
                    destValue = Math.max(drawnValue, Math.min(gaugeColor.getDestValue(), gaugeValue));
                    float barWidth = ((destValue - drawnValue) * gaugeLength)
                            / gaugeValueBound;
                    paint.setColor(gaugeColor.getColor());
                    canvas.drawLine(x + drawingX, y,
                            (x + drawingX + barWidth), y, paint);
                    Trace.d("============================");
                    Trace.d("barStartValue:" + drawnValue
                            + ", barEndValue:" + destValue + ", destValue:"
                            + gaugeColor.getDestValue() + ", gaugeValue:"
                            + gaugeValue);
                    Trace.d("startX:" + x + ", drawingX:" + drawingX
                            + ", barWidth:" + barWidth);
                    // Each section starts where the previous one ended, both in pixels and in
                    // value.
                    drawingX += barWidth;
                    Trace.d("for next - drawingX:" + drawingX
                            + ", drawnValue:" + destValue);
                    drawnValue = destValue;
                }
            }
        }
    }

    private void drawSectionLabel(Canvas canvas) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5f);

    }

    /**
     * Orders sections by ascending threshold.
     */
    private Comparator<GaugeColor> mGaugeColorSorter = new Comparator<GaugeColor>() {

        @Override
        public int compare(GaugeColor lhs, GaugeColor rhs) {
            return lhs.getDestValue() - rhs.getDestValue();
        }
    };

    /**
     * One bar section: its colour is painted up to destValue. Changing destValue through the
     * setter does not re-sort mGaugeColors, and drawGauge uses the list in its stored order.
     */
    public static class GaugeColor {
        int destValue;
        int color;

        public GaugeColor(int destValue, int color) {
            this.destValue = destValue;
            this.color = color;
        }

        public int getDestValue() {
            return destValue;
        }

        public void setDestValue(int destValue) {
            this.destValue = destValue;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
