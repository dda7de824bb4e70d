/*
 * Arranges the visible children in a grid, filling each row from left to right, `numColumns` per
 * row, and showing at most `numColumns` × `numRows` of them. `onMeasure` picks one cell size for
 * every child. It uses the fixed width or height if one is set; otherwise it splits the available
 * space into `divisionColumnCount` or `divisionRowCount` equal cells; otherwise it takes the
 * largest child, clamped by the min and max values. It stores that size in `measuredColumnWidth`
 * and `measuredRowHeight`. `onLayout` reads the cell size back through `getItemWidth` and
 * `getItemHeight`, so it relies on a measure having run first. `getDelta` then offsets each child
 * inside its cell according to gravity. The setters only store values, which take effect at the
 * next measure and layout.
 */
package com.zenledex.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zenledex.lib.app.R;

public class ExGridLayout extends ViewGroup {

    private static final int DEFAULT_GRAVITY = Gravity.CENTER;                          //默认gravity
    private static final int DEFAULT_NUM_COLUMNS = 1;                                   //默认列数
    /**
     * A row count of `Integer.MAX_VALUE` leaves rows unlimited; `onMeasure` and `onLayout`
     * multiply it by the column count in long arithmetic and cap the product at
     * `Integer.MAX_VALUE`.
     */
    private static final int DEFAULT_NUM_ROWS = Integer.MAX_VALUE;                      //默认行数
    /**
     * `getDimensionPixelSize` returns a default unchanged, so this default is 5 pixels regardless
     * of screen density.
     */
    private static final int DEFAULT_HORIZONTAL_SPACING = 5;                            //默认水平间距
    private static final int DEFAULT_VERTICAL_SPACING = 5;                              //默认垂直间距
    /**
     * Zero turns the clamp off, because `onMeasure` applies a min or max only when it is above 0.
     */
    private static final int DEFAULT_MIN_COLUMN_WIDTH = 0;                              //默认最小列宽
    private static final int DEFAULT_MAX_COLUMN_WIDTH = 0;                              //默认最大列宽
    private static final int DEFAULT_MIN_ROW_HEIGHT = 0;                                //默认最小行高
    private static final int DEFAULT_MAX_ROW_HEIGHT = 0;                                //默认最大行高

    private static final int ATTR_GRAVITY =
            R.styleable.ExGridLayout_egl_gravity;
    private static final int ATTR_HORIZONTAL_SPACING =
            R.styleable.ExGridLayout_egl_horizontalSpacing;
    private static final int ATTR_VERTICAL_SPACING =
            R.styleable.ExGridLayout_egl_verticalSpacing;
    private static final int ATTR_NUM_COLUMNS =
            R.styleable.ExGridLayout_egl_numColumns;
    private static final int ATTR_NUM_ROWS =
            R.styleable.ExGridLayout_egl_numRows;
    private static final int ATTR_DIVISION_COLUMN_COUNT =
            R.styleable.ExGridLayout_egl_divisionColumnCount;
    private static final int ATTR_DIVISION_ROW_COUNT =
            R.styleable.ExGridLayout_egl_divisionRowCount;
    private static final int ATTR_MIN_COLUMN_WIDTH =
            R.styleable.ExGridLayout_egl_minColumnWidth;
    private static final int ATTR_MAX_COLUMN_WIDTH =
            R.styleable.ExGridLayout_egl_maxColumnWidth;
    private static final int ATTR_MIN_ROW_HEIGHT =
            R.styleable.ExGridLayout_egl_minRowHeight;
    private static final int ATTR_MAX_ROW_HEIGHT =
            R.styleable.ExGridLayout_egl_maxRowHeight;
    private static final int ATTR_FIXED_COLUMN_WIDTH =
            R.styleable.ExGridLayout_egl_fixedColumnWidth;
    private static final int ATTR_FIXED_ROW_HEIGHT =
            R.styleable.ExGridLayout_egl_fixedRowHeight;

    /**
     * Cell size from the last `onMeasure` that had visible children; it stays 0 on an axis that
     * uses a fixed size, since the fixed value is read directly instead.
     */
    private int measuredColumnWidth;
    private int measuredRowHeight;

    private int numColumns;         //列数
    private int numRows;            //最大显示行数

    private int horizontalSpacing;  //水平边距
    private int verticalSpacing;    //竖直边距

    private int divisionColumnCount; //水平方向均分时水平有多少列,必须大于0才能起作用
    private int divisionRowCount;   //竖直方向均分时竖直有多少行,必须大于0才能起作用

    private int minRowHeight;       //最小行高
    private int maxRowHeight;       //最大行高
    private int minColumnWidth;     //最小列宽
    private int maxColumnWidth;     //最大列宽

    /**
     * A value above 0 overrides both the division count and the min/max clamps on this axis; 0
     * turns it off.
     */
    private int fixedColumnWidth;   //固定列宽
    private int fixedRowHeight;     //固定行高

    private int gravity;            //显示gravity属性

    /**
     * Without attributes every field stays 0, so `numColumns` × `numRows` is 0 and nothing is
     * measured or placed until both are set above 0.
     */
    public ExGridLayout(Context context) {
        super(context);
    }

    public ExGridLayout(Context context, AttributeSet set) {
        super(context, set);
        initByAttribute(set);
    }

    public ExGridLayout(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initByAttribute(set);
    }

    /**
     * 从xml文件中读取配置数据
     *
     * @param set AttributeSet
     */
    private void initByAttribute(AttributeSet set) {
        // The array is recycled in `finally`, so it is returned even if reading an attribute
        // throws.
        TypedArray array = getContext().obtainStyledAttributes(
                set, R.styleable.ExGridLayout);
        try {
            setGravity(array.getInt(ATTR_GRAVITY, DEFAULT_GRAVITY));
            setNumColumns(array.getInt(ATTR_NUM_COLUMNS, DEFAULT_NUM_COLUMNS));
            setNumRows(array.getInt(ATTR_NUM_ROWS, DEFAULT_NUM_ROWS));
            setDivisionColumnCount(array.getInt(ATTR_DIVISION_COLUMN_COUNT, 0));
            setDivisionRowCount(array.getInt(ATTR_DIVISION_ROW_COUNT, 0));
            setHorizontalSpacing(array.getDimensionPixelSize(
                    ATTR_HORIZONTAL_SPACING, DEFAULT_HORIZONTAL_SPACING));
            setVerticalSpacing(array.getDimensionPixelSize(
                    ATTR_VERTICAL_SPACING, DEFAULT_VERTICAL_SPACING));
            setMinColumnWidth(array.getDimensionPixelSize(
                    ATTR_MIN_COLUMN_WIDTH, DEFAULT_MIN_COLUMN_WIDTH));
            setMaxColumnWidth(array.getDimensionPixelSize(
                    ATTR_MAX_COLUMN_WIDTH, DEFAULT_MAX_COLUMN_WIDTH));
            setMinRowHeight(array.getDimensionPixelSize(
                    ATTR_MIN_ROW_HEIGHT, DEFAULT_MIN_ROW_HEIGHT));
            setMaxRowHeight(array.getDimensionPixelSize(
                    ATTR_MAX_ROW_HEIGHT, DEFAULT_MAX_ROW_HEIGHT));
            setFixedColumnWidth(array.getDimensionPixelSize(
                    ATTR_FIXED_COLUMN_WIDTH, DEFAULT_MAX_COLUMN_WIDTH));
            setFixedRowHeight(array.getDimensionPixelSize(
                    ATTR_FIXED_ROW_HEIGHT, DEFAULT_MAX_ROW_HEIGHT));
        } finally {
            array.recycle();
        }
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * Stored only; `getDelta` reads it when children are next laid out.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    public int getNumColumns() {
        return numColumns;
    }

    /**
     * Together with `numRows` this caps how many visible children are measured and placed; 0 in
     * either one leaves the grid empty at 0×0.
     */
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public int getNumRows() {
        return numRows;
    }

    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    public int getDivisionColumnCount() {
        return divisionColumnCount;
    }

    public void setDivisionColumnCount(int divisionColumnCount) {
        this.divisionColumnCount = divisionColumnCount;
    }

    public int getDivisionRowCount() {
        return divisionRowCount;
    }

    public void setDivisionRowCount(int divisionRowCount) {
        this.divisionRowCount = divisionRowCount;
    }

    public int getMinColumnWidth() {
        return minColumnWidth;
    }

    public void setMinColumnWidth(int minColumnWidth) {
        this.minColumnWidth = minColumnWidth;
    }

    public int getMaxColumnWidth() {
        return maxColumnWidth;
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        this.maxColumnWidth = maxColumnWidth;
    }

    public int getMinRowHeight() {
        return minRowHeight;
    }

    public void setMinRowHeight(int minRowHeight) {
        this.minRowHeight = minRowHeight;
    }

    public int getMaxRowHeight() {
        return maxRowHeight;
    }

    public void setMaxRowHeight(int maxRowHeight) {
        this.maxRowHeight = maxRowHeight;
    }

    /**
     * In fixed-width mode this is 0 after a measure, so use `getItemWidth` for the width actually
     * used.
     */
    public int getMeasuredColumnWidth() {
        return measuredColumnWidth;
    }

    public void setMeasuredColumnWidth(int measuredColumnWidth) {
        this.measuredColumnWidth = measuredColumnWidth;
    }

    public int getMeasuredRowHeight() {
        return measuredRowHeight;
    }

    public void setMeasuredRowHeight(int measuredRowHeight) {
        this.measuredRowHeight = measuredRowHeight;
    }

    public int getFixedColumnWidth() {
        return fixedColumnWidth;
    }

    public void setFixedColumnWidth(int fixedColumnWidth) {
        this.fixedColumnWidth = fixedColumnWidth;
    }

    public int getFixedRowHeight() {
        return fixedRowHeight;
    }

    public void setFixedRowHeight(int fixedRowHeight) {
        this.fixedRowHeight = fixedRowHeight;
    }

    /**
     * A fixed width takes precedence over the measured width; `onLayout` and `getDelta` both size
     * cells through this method.
     */
    public int getItemWidth() {
        if (getFixedColumnWidth() > 0) {
            return getFixedColumnWidth();
        } else {
            return getMeasuredColumnWidth();
        }
    }

    public int getItemHeight() {
        if (getFixedRowHeight() > 0) {
            return getFixedRowHeight();
        } else {
            return getMeasuredRowHeight();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // The width and height passed here become 0 inside the `LayoutParams` constructor; only
        // the two spacing fields take these numbers.
        return new LayoutParams(10, 10);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {

        // Only `ExGridLayout.LayoutParams` passes this check.
        if (p instanceof LayoutParams) {
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize;
        int heightSize;

        // Without a width limit, the parent's current inner width is used, or the screen width if
        // there is no parent; a parent that has not been laid out yet reports a width of 0.
        if (widthMode==
                MeasureSpec.UNSPECIFIED) {
            View vParent = (View) getParent();
            if (vParent != null) {
                widthSize = vParent.getWidth() - vParent.getPaddingLeft() - vParent.getPaddingRight();
            } else {
                widthSize = getContext().getResources().getDisplayMetrics().widthPixels;
            }
        } else {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (heightMode==MeasureSpec.UNSPECIFIED) {
            View vParent = (View) getParent();
            if (vParent != null) {
                heightSize = vParent.getHeight() - vParent.getPaddingTop() - vParent.getPaddingBottom();
            } else {
                heightSize = getContext().getResources().getDisplayMetrics().heightPixels;
            }
        } else {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        }

        // Computing in long prevents overflow with the default row count: for example, 3 ×
        // `Integer.MAX_VALUE` is capped to `Integer.MAX_VALUE`.
        int maxVisibleCount = (int) Math.min(Integer.MAX_VALUE, (long) getNumColumns() * getNumRows());
        int realChildCount = getChildCount();
        // A spec of 0 is `UNSPECIFIED` with size 0, so on any axis without a fixed or divided
        // size, children measure at whatever size they ask for.
        int finalWidthSpec=0;
        int finalHeightSpec=0;
        if (getFixedColumnWidth() > 0) {
            finalWidthSpec = MeasureSpec.makeMeasureSpec(getFixedColumnWidth(), MeasureSpec.EXACTLY);
        } else if (getDivisionColumnCount() > 0) {
            // For example, width 1000, padding 20 on each side, spacing 10 and 4 divisions give
            // (1000 − 40 − 30) / 4 = 232; integer division drops any remainder.
            maxWidth = (widthSize - getPaddingLeft() - getPaddingRight() - getHorizontalSpacing() * (getDivisionColumnCount()-1))/getDivisionColumnCount();
            finalWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        }
        if (getFixedRowHeight()>0) {
            finalHeightSpec = MeasureSpec.makeMeasureSpec(getFixedRowHeight(),MeasureSpec.EXACTLY);
        } else if (getDivisionRowCount()>0) {
            maxHeight = (heightSize - getPaddingTop() - getPaddingBottom() - getVerticalSpacing()*(getDivisionRowCount()-1))/getDivisionRowCount();
            finalHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.EXACTLY);
        }

        int childVisibleCount=0;
        // `GONE` children are skipped and not counted, while `INVISIBLE` ones still take a cell;
        // the loop stops once the visible cap is reached.
        for (int i=0;i<realChildCount&&childVisibleCount<maxVisibleCount;i++) {
            View child = getChildAt(i);
            if (child.getVisibility()==GONE) {
                continue;
            }
            childVisibleCount++;

            // Children are measured with the grid's own specs, not their layout params, so every
            // child gets the same size on any fixed or divided axis.
            child.measure(finalWidthSpec, finalHeightSpec);

            if (getFixedColumnWidth() < 1 && getDivisionColumnCount() < 1) {
                //wrap content
                int cWidth = child.getMeasuredWidth();
                // The min is tested first, so each child gets at most one clamp before it competes
                // for the widest cell.
                if (getMinColumnWidth() > 0 && cWidth < getMinColumnWidth()) {
                    cWidth = getMinColumnWidth();
                } else if (getMaxColumnWidth() > 0 && cWidth > getMaxColumnWidth()) {
                    cWidth = getMaxColumnWidth();
                }
                // The widest clamped child sets the column width for every cell; in division mode
                // `maxWidth` keeps the divided width from above.
                maxWidth = Math.max(maxWidth, cWidth);
            }

            if (getFixedRowHeight() < 1 && getDivisionRowCount() < 1) {
                //wrap content
                int cHeight = child.getMeasuredHeight();
                if (getMinRowHeight() > 0 && cHeight < getMinRowHeight()) {
                    cHeight = getMinRowHeight();
                } else if (getMaxRowHeight() > 0 && cHeight > getMaxRowHeight()) {
                    cHeight = getMaxRowHeight();
                }
                    maxHeight = Math.max(maxHeight, cHeight);
            }
        }
        if (childVisibleCount > 0) {
            // Stored so that `onLayout` can size its cells through `getItemWidth` and
            // `getItemHeight`.
            setMeasuredColumnWidth(maxWidth);
            setMeasuredRowHeight(maxHeight);
            // Fewer children than `numColumns` shrink the grid to that many columns.
            int columns = childVisibleCount > getNumColumns() ? getNumColumns() : childVisibleCount;
            // Rounds up: 7 visible children with 3 columns give 7 / 3 = 2, plus 1 for the
            // remainder, so 3 rows.
            int rows = childVisibleCount / getNumColumns();
            rows += childVisibleCount % getNumColumns() == 0 ? 0 : 1;
            if (getFixedColumnWidth() > 0) {
                // Spacing goes only between cells: 3 columns of 100 with spacing 5 give 3 × 105 −
                // 5 = 310, plus padding.
                maxWidth = (columns * (getFixedColumnWidth() + getHorizontalSpacing()) - getHorizontalSpacing()) + getPaddingLeft() + getPaddingRight();
            } else {
                maxWidth = (columns * (maxWidth + getHorizontalSpacing()) - getHorizontalSpacing()) + getPaddingLeft() + getPaddingRight();
            }
            if (getFixedRowHeight() > 0) {
                maxHeight = (rows * (getFixedRowHeight() + getVerticalSpacing()) - getVerticalSpacing()) + getPaddingTop() + getPaddingBottom();
            } else {
                maxHeight = (rows * (maxHeight + getVerticalSpacing()) - getVerticalSpacing()) + getPaddingTop() + getPaddingBottom();
            }
        } else {
            // With no visible children the size is 0×0, padding included, and the stored cell size
            // keeps its previous value.
            maxWidth = 0;
            maxHeight = 0;
        }

        // The computed size is reported directly, without applying the parent's `EXACTLY` or
        // `AT_MOST` limit.
        setMeasuredDimension(maxWidth, maxHeight);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the same cap as `onMeasure`, so the same visible children that were measured are
        // the ones placed.
        int maxVisibleCount = (int) Math.min(Integer.MAX_VALUE, (long) getNumColumns() * getNumRows());
        int realChildCount = getChildCount();

        // Every cell has the size from the last measure, whatever each child's own size is.
        int itemWidth = getItemWidth();
        int itemHeight = getItemHeight();
        int currentCol = 0;
        int cLeft = getPaddingLeft();
        int cTop = getPaddingTop();
        // The left edge that every new row starts from.
        int resumeCLeft = getPaddingLeft();

        int visibleCount=0;
        for (int i=0;i<realChildCount && visibleCount < maxVisibleCount;i++) {
            View child = getChildAt(i);
            if (child.getVisibility()==GONE) {
                continue;
            }
            visibleCount++;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            Delta delta = getDelta(childWidth, childHeight);

            // After every `numColumns` children the next one starts a new row: with 3 columns, the
            // fourth child moves down by `itemHeight` plus the vertical spacing.
            if (currentCol>0&&currentCol%getNumColumns()==0) {
                cTop+=getVerticalSpacing()+itemHeight;
                cLeft=resumeCLeft;
            }

            // Positions are relative to this view, so `l` and `t` are not added; the child keeps
            // its measured size and is only offset within its cell.
            child.layout(cLeft+delta.getX(),cTop+delta.getY(),
                    cLeft+delta.getX()+childWidth,
                    cTop+delta.getY()+childHeight);
            cLeft+=getHorizontalSpacing()+itemWidth;
            currentCol++;
        }
    }

    /**
     * Offset of a child within a cell of getItemWidth() by getItemHeight(), as onLayout places it,
     * following gravity. The child is centred when neither side is set.
     */
    private Delta getDelta(int childWidth, int childHeight) {
        int gravity = getGravity();
        int dX = 0;
        int dY = 0;

        // `FILL_HORIZONTAL` carries both the LEFT and RIGHT bits, and START carries the LEFT bits,
        // so fill and start both align to the left edge and the child is not stretched.
        if ((gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL
                || (gravity & Gravity.LEFT) == Gravity.LEFT) {
            dX=0;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            // `END` carries the RIGHT bits, so it acts as right alignment regardless of layout
            // direction; a cell of 100 with a child of 60 gives an offset of 40.
            dX=getItemWidth()-childWidth;
        } else {
            // Centred: a cell of 100 with a child of 60 gives (100 − 60) / 2 = 20; a child wider
            // than its cell gets a negative offset and spills over both sides.
            dX=(getItemWidth()-childWidth)/2;
        }

        // The vertical checks mirror the horizontal ones, with `FILL_VERTICAL` and TOP both
        // aligning to the top and BOTTOM placing the child at the cell's bottom edge.
        if ((gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL
                || (gravity & Gravity.TOP) == Gravity.TOP) {
            dY=0;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            dY = getItemHeight()-childHeight;
        } else {
            dY=(getItemHeight()-childHeight)/2;
        }

        return new Delta(dX, dY);
    }

    /**
     * Holds one child's x and y offset inside its cell; `getDelta` creates a new one for each
     * child on every layout.
     */
    public static class Delta {
        private int x;

        private int y;


        public Delta(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }
    }


    /**
     * Per-child layout information associated with ExGridLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Horizontal spacing between child views, in pixels.
         */
        public final int horizontalSpacing;

        /**
         * Vertical spacing between child views, in pixels.
         */
        public final int verticalSpacing;

        /**
         * Creates a new set of layout parameters with the specified values.
         *
         * @param horizontalSpacing Horizontal spacing between child views, in pixels.
         * @param verticalSpacing   Vertical spacing between child views, in pixels.
         */
        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            // Width and height are 0 because `onMeasure` builds its own child specs and never
            // reads them; grid spacing comes from the layout's own spacing fields.
            super(0, 0);

            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }
}
