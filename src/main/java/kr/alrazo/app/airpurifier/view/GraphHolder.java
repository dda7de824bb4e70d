/*
 * Shows a device's particulate-sensor history as a line chart, with four time tabs (today,
 * yesterday, last week, last month) and three pollutant types (PM10, PM2.5, PM1). Selecting a tab
 * replaces the chart view and calls one of the update methods. If that period has no cached
 * history, the update method sends an HTTP request and shows a spinner. Otherwise it turns the
 * cached list into a ChartBuilder of entries and labels and passes it to setChartBuilder, which
 * sets up the axes, the average line, colours and scrolling. Responses arrive in
 * onDeviceSensorHistory, which stores each list per period and posts a redraw only if that
 * period's tab is still selected.
 */
package kr.alrazo.app.airpurifier.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zenledex.lib.util.TimeUtil;
import com.zenledex.lib.util.Trace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AirLevel;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame.SensorHistory;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.storage.AppStorage;

public class GraphHolder extends ViewHolder {
    /**
     * Tab indices for the four period buttons. mSelectedTab holds one of these or TAB_INVALID;
     * TAB_INVALID matches no tab, so the next onTabSelected call is never skipped by its same-tab
     * guard.
     */
    private final static int TAB_TODAY = 0;
    private final static int TAB_YESTERDAY = 1;
    private final static int TAB_WEEK = 2;
    private final static int TAB_MONTH = 3;

    private final static int TAB_INVALID = -1;

    /**
     * Number of chart points per period: one per hour for a full day, and one per day for the week
     * and month tabs. These match the day offsets used for the date range text in onTabSelected.
     */
    private final static int DAY_ENTRY_MAX = 24;
    private final static int WEEK_ENTRY_MAX = 7;
    private final static int MONTH_ENTRY_MAX = 30;
    /**
     * Selects which SensorHistory reading (getPm10, getPm2 or getPm1) buildChartBuilder plots and
     * which AirLevel scale setChartBuilder uses for the line colour.
     */
    private final static int DATA_PM10 = 0;
    private final static int DATA_PM2 = 1;
    private final static int DATA_PM1 = 2;
    /**
     * How many points fit on screen before horizontal drag and zoom are turned on. setChartBuilder
     * derives the maximum X zoom from this value.
     */
    private final static int VISIBLE_DATA_COUNT = 8;

    /**
     * Duration in ms of the X-axis reveal animation. The short one is used when the chart has
     * fewer than 10 points, so short series don't animate slowly.
     */
    private final static int ANIMATION_TIME = 1000;
    private final static int ANIMATION_TIME_SHORT = 600;

    private RelativeLayout mChartContainer;

    /**
     * Routes every button on the screen to back navigation, a tab change or a data-type change. It
     * is attached to each view in createView.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.actionbar_back_button:
                    mActivity.backHolderHistory();
                    break;
                case R.id.tab_graph_today:
                    onTabSelected(TAB_TODAY);
                    break;
                case R.id.tab_graph_yesterday:
                    onTabSelected(TAB_YESTERDAY);
                    break;
                case R.id.tab_graph_week:
                    onTabSelected(TAB_WEEK);
                    break;
                case R.id.tab_graph_month:
                    onTabSelected(TAB_MONTH);
                    break;
                case R.id.graph_data_type_pm10:
                    onDataTypeSelected(DATA_PM10);
                    break;
                case R.id.graph_data_type_pm2:
                    onDataTypeSelected(DATA_PM2);
                    break;
                case R.id.graph_data_type_pm1:
                    onDataTypeSelected(DATA_PM1);
                    break;
            }
        }
    };

    /**
     * Starts invalid so the first onTabSelected call always builds a chart. onDeviceSensorHistory
     * reads it to decide whether a late response should redraw the screen.
     */
    private int mSelectedTab = TAB_INVALID;
    private int mSelectedDataType = DATA_PM10;

    /**
     * Per-period caches of the server response, sorted by date and hour. null means the data has
     * not been fetched yet, or the last fetch failed or came back empty. In either case the update
     * methods send a new request instead of drawing.
     */
    private ArrayList<SensorHistory> mTodayHistories;
    private ArrayList<SensorHistory> mYesterdayHistories;
    private ArrayList<SensorHistory> mWeekHistories;
    private ArrayList<SensorHistory> mMonthHistories;

    private View mLoading;
    private View mNoDataMessage;

    private LineChart mChart;

    private Animation mLoadingAnimation;
    private Typeface labelFont;
    private int labelColor;
    private float labelTextSizeDp;

    private int gridLineColor;
    private int axisLineColor;

    private float axisLineDp;
    private float gridLineDp;

    private float chartLineDp;
    private float bottomOffsetDp;

    private float averageLineStrokeWidthDp;
    private float averageLineDashWidth;
    private float averageLineDashSpaceWidth;


    /**
     * Device whose MAC address and access token go with every history request.
     */
    private AirCleaner mAirCleaner;

    private final boolean DUMMY_TEST = false;

    /**
     * Takes the device from the argument when it is an AirCleaner. Any other argument, including
     * null, falls back to the device stored as last controlled, looked up by its MAC address.
     */
    public GraphHolder(AppActivity activity, Object argument) {
        super(activity, HolderId.GRAPH, argument);

        if(argument != null && argument instanceof AirCleaner) {
            mAirCleaner = (AirCleaner) argument;
        } else {
            AppStorage storage = AppStorage.getInstance();
            mAirCleaner = storage.getAirCleanerByMacAddress(storage.getLastControlledAirCleanerMacAddress());
        }

        mTodayHistories = null;
        mYesterdayHistories = null;
        mWeekHistories = null;
        mMonthHistories = null;
    }

    @Override
    protected View createView() {
        // Pixel-to-dp factor. The size fields below are pixel dimensions divided by it, so a 3px
        // dimension on a density-2.0 screen becomes 1.5.
        float density = getResources().getDisplayMetrics().density;

        View root = mInflater.inflate(R.layout.holder_graph, null);

        root.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
        root.findViewById(R.id.tab_graph_today).setOnClickListener(mClickListener);
        root.findViewById(R.id.tab_graph_yesterday).setOnClickListener(mClickListener);
        root.findViewById(R.id.tab_graph_week).setOnClickListener(mClickListener);
        root.findViewById(R.id.tab_graph_month).setOnClickListener(mClickListener);
        root.findViewById(R.id.graph_data_type_pm10).setOnClickListener(mClickListener);
        root.findViewById(R.id.graph_data_type_pm2).setOnClickListener(mClickListener);
        root.findViewById(R.id.graph_data_type_pm1).setOnClickListener(mClickListener);

        mChartContainer = root.findViewById(R.id.graph_container);
        mLoading = root.findViewById(R.id.graph_loading);
        mNoDataMessage = root.findViewById(R.id.graph_no_data_message);

        labelFont = mActivity.getApp().getMediumFont();
        labelColor = Color.WHITE;
        gridLineColor = 0xFFB5B5B6;
        axisLineColor = 0xFFB5B5B6;

        labelTextSizeDp = getDimensionPixelSize(R.dimen.graph_label_text_size) / density;

        axisLineDp = getDimensionPixelSize(R.dimen.graph_x_axis_line_stroke_width) / density;
        gridLineDp = getDimensionPixelSize(R.dimen.graph_grid_stroke_width) / density;

        chartLineDp = getDimensionPixelSize(R.dimen.graph_chart_line_stroke_width) / density;
        bottomOffsetDp = getDimensionPixelSize(R.dimen.graph_chart_extra_bottom_space) / density;

        averageLineStrokeWidthDp = getDimensionPixelSize(R.dimen.graph_average_line_stroke_width) / density;
        // Unlike the other sizes, the two dash lengths are not divided by density, so they stay in
        // raw pixels when passed to enableDashedLine.
        averageLineDashWidth = getDimensionPixelSize(R.dimen.graph_average_line_dash_width);
        averageLineDashSpaceWidth = getDimensionPixelSize(R.dimen.graph_average_line_dash_space_width);

        // Loaded once here and restarted on each showLoading call, rather than reloaded each time.
        mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);

        Trace.d("labelTextSizeDp:" + labelTextSizeDp);
        Trace.d("axisLineDp:" + axisLineDp);
        Trace.d("gridLineDp:" + gridLineDp);
        Trace.d("chartLineDp:" + chartLineDp);
        Trace.d("bottomOffsetDp:" + bottomOffsetDp);

        return root;
    }

    @Override
    public void onViewAttached(View v) {
        mSelectedTab = TAB_INVALID;
        mSelectedDataType = DATA_PM10;

        updateDataTypeColor(DATA_PM10);
        onTabSelected(TAB_TODAY);
    }

    /**
     * One of three mutually exclusive display states (spinner, message, chart). Stopping the
     * spinner animation here keeps it from running while hidden.
     */
    private void showNoDataMessage() {
        Trace.d();
        mLoading.setAnimation(null);
        mLoading.setVisibility(View.GONE);
        mNoDataMessage.setVisibility(View.VISIBLE);
        mChartContainer.setVisibility(View.GONE);
    }

    /**
     * Resetting before startAnimation makes the rotation start from its first frame even when
     * loading is shown twice in a row.
     */
    private void showLoading() {
        Trace.d();
        mLoadingAnimation.reset();
        mLoading.startAnimation(mLoadingAnimation);
        mLoading.setVisibility(View.VISIBLE);
        mNoDataMessage.setVisibility(View.GONE);
        mChartContainer.setVisibility(View.GONE);
    }

    private OnChartGestureListener mChartGestureListener = new OnChartGestureListener() {
        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            // Any gesture other than a single tap, such as a drag or zoom, ends by removing
            // highlighted values from the chart.
            if(lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
                mChart.highlightValues(null);
            }
        }

        @Override
        public void onChartLongPressed(MotionEvent me) {
        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            Trace.d("scaleX:" + scaleX);
        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {
            Trace.d("dX:" + dX);
        }
    };

    private OnChartValueSelectedListener mChartValueSelectedListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
        }

        @Override
        public void onNothingSelected() {

        }
    };


    /**
     * Highlights the title and label of the chosen pollutant and deselects the other two. The null
     * check makes this a no-op if called before createView has produced the holder view.
     */
    public void updateDataTypeColor(int dataType) {
        if(mHolderView != null) {
            mHolderView.findViewById(R.id.graph_data_type_pm10_title).setSelected(dataType == DATA_PM10);
            mHolderView.findViewById(R.id.graph_data_type_pm10_label).setSelected(dataType == DATA_PM10);
            mHolderView.findViewById(R.id.graph_data_type_pm2_title).setSelected(dataType == DATA_PM2);
            mHolderView.findViewById(R.id.graph_data_type_pm2_label).setSelected(dataType == DATA_PM2);
            mHolderView.findViewById(R.id.graph_data_type_pm1_title).setSelected(dataType == DATA_PM1);
            mHolderView.findViewById(R.id.graph_data_type_pm1_label).setSelected(dataType == DATA_PM1);
        }
    }

    /**
     * Reselecting the current type does nothing. Otherwise the current tab is redrawn on the
     * existing chart from its cache, or a fetch is started if the cache is empty. With TAB_INVALID
     * only the highlight changes.
     */
    public void onDataTypeSelected(int dataType) {
        if(mSelectedDataType != dataType) {
            mSelectedDataType = dataType;

            updateDataTypeColor(mSelectedDataType);

            switch (mSelectedTab) {
                case TAB_TODAY:
                    updateTodayGraph();
                    break;

                case TAB_YESTERDAY:
                    updateYesterdayGraph();
                    break;

                case TAB_WEEK:
                    updateWeekGraph();
                    break;

                case TAB_MONTH:
                    updateMonthGraph();
                    break;

                case TAB_INVALID:
                default:
                    break;
            }
        }
    }

    /**
     * Each real tab change creates a new LineChart and discards the old one, so no axis, zoom or
     * limit-line state carries over from the previous period.
     */
    public void onTabSelected(int tab) {

        Calendar calendar = Calendar.getInstance();
        long start;

        // Calendar.getInstance above gives the current time, which the cases below shift to build
        // the date text shown in the header.
        if(mSelectedTab == tab) return;

        mChart = new LineChart(getContext());
        mChart.setNoDataText("");
        mChart.setNoDataTextColor(Color.TRANSPARENT);
        mChartContainer.removeAllViews();
        mChartContainer.addView(mChart, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Set before the update call, so that a response arriving later is matched against the tab
        // now showing.
        mSelectedTab = tab;

        switch (tab) {
            case TAB_TODAY:
                updateDate(TimeUtil.toString(calendar.getTimeInMillis(), "yyyy/MM/dd"));
                updateTodayGraph();
                break;

            case TAB_YESTERDAY:
                calendar.add(Calendar.DATE, -1);
                updateDate(TimeUtil.toString(calendar.getTimeInMillis(), "yyyy/MM/dd"));
                updateYesterdayGraph();
                break;

            // The week runs from 7 days ago through yesterday. Example: on the 15th, start is the
            // 14th and the range text reads the 8th to the 14th. These are the same 7 days that
            // buildChartBuilder walks for TYPE_WEEK.
            case TAB_WEEK:
                calendar.add(Calendar.DATE, -1);
                start = calendar.getTimeInMillis();
                calendar.add(Calendar.DATE, -6);
                updateDate(TimeUtil.toString(calendar.getTimeInMillis(), "yyyy/MM/dd") + " ~ " + TimeUtil.toString(start, "yyyy/MM/dd"));
                updateWeekGraph();
                break;

            // Same pattern over 30 days: yesterday back 29 more days, matching the 30 dates that
            // buildChartBuilder walks starting 30 days before today.
            case TAB_MONTH:
                calendar.add(Calendar.DATE, -1);
                start = calendar.getTimeInMillis();
                calendar.add(Calendar.DATE, -29);
                updateDate(TimeUtil.toString(calendar.getTimeInMillis(), "yyyy/MM/dd") + " ~ " + TimeUtil.toString(start, "yyyy/MM/dd"));
                updateMonthGraph();
                break;

            // An unknown tab leaves the header text and tab highlights unchanged, but mSelectedTab
            // and the new empty chart have already been set.
            default:
                return;
        }

        // Only the button for the selected tab ends up selected. An unknown tab returns above and
        // never gets here.
        mHolderView.findViewById(R.id.tab_graph_today).setSelected(tab == TAB_TODAY);
        mHolderView.findViewById(R.id.tab_graph_yesterday).setSelected(tab == TAB_YESTERDAY);
        mHolderView.findViewById(R.id.tab_graph_week).setSelected(tab == TAB_WEEK);
        mHolderView.findViewById(R.id.tab_graph_month).setSelected(tab == TAB_MONTH);
    }

    /**
     * Callback for one history request. Sorting by date and hour happens here, on the calling
     * thread. The cache field is set at once, while the validity check and any redraw run later
     * inside a posted Runnable. A failed or empty response resets that period's cache to null, so
     * the next visit to its tab requests again.
     */
    @Override
    public void onDeviceSensorHistory(final int returnCode, String deviceMacAddress, int historyType, final ArrayList<SensorHistory> sensorHistory) {
        super.onDeviceSensorHistory(returnCode, deviceMacAddress, historyType, sensorHistory);

        Trace.d("returnCode:" + returnCode + ", deviceMacAddress:" + deviceMacAddress + ", historyType:" + historyType + ", histories:" + sensorHistory);

        // Sorting is skipped for null or single-item lists. The comparator orders by yyyyMMdd
        // string and then by hour, so first-match lookups find the earliest record for a key.
        if(sensorHistory != null && sensorHistory.size() > 1) {
            Collections.sort(sensorHistory, mHistoryComparator);
        }

        switch (historyType) {
            case SensorHistory.TYPE_TODAY:
                mTodayHistories = sensorHistory;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero return code, null or empty list all count as no data. The
                        // message is shown only if the user is still on this tab; a response for
                        // another tab just updates or clears its cache quietly.
                        if(returnCode != 0 || mTodayHistories == null || mTodayHistories.size() <= 0) {
                            mTodayHistories = null;
                            if(mSelectedTab == TAB_TODAY) showNoDataMessage();
                        } else if(mSelectedTab == TAB_TODAY) {
                            updateTodayGraph();
                        }
                    }
                });
                break;


            case SensorHistory.TYPE_YESTERDAY:
                mYesterdayHistories = sensorHistory;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (returnCode != 0 || mYesterdayHistories == null || mYesterdayHistories.size() <= 0) {
                            mYesterdayHistories = null;
                            if(mSelectedTab == TAB_YESTERDAY) showNoDataMessage();
                        } else if(mSelectedTab == TAB_YESTERDAY) {
                            updateYesterdayGraph();
                        }
                    }
                });
                break;

            case SensorHistory.TYPE_WEEK:
                mWeekHistories = sensorHistory;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (returnCode != 0 || mWeekHistories == null || mWeekHistories.size() <= 0) {
                            mWeekHistories = null;
                            if(mSelectedTab == TAB_WEEK) showNoDataMessage();
                        } else if(mSelectedTab == TAB_WEEK) {
                            updateWeekGraph();
                        }
                    }
                });
                break;

            case SensorHistory.TYPE_MONTH:
                mMonthHistories = sensorHistory;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (returnCode != 0 || mMonthHistories == null || mMonthHistories.size() <= 0) {
                            mMonthHistories = null;
                            if(mSelectedTab == TAB_MONTH) showNoDataMessage();
                        } else if(mSelectedTab == TAB_MONTH) {
                            updateMonthGraph();
                        }
                    }
                });
                break;
        }
    }

    private void updateDate(String date) {
        TextView dateText = mHolderView.findViewById(R.id.graph_date);
        dateText.setText(date);
    }

    /**
     * Takes a builder whose entries and labels line up. An invalid builder is logged and ignored,
     * so the loading or no-data view stays as it was.
     */
    private void setChartBuilder(ChartBuilder builder) {
        if(builder == null || !builder.isValidate()) {
            Trace.d("Invalid chartBuilder");
            return;
        }

        List<Entry> entries = builder.getEntries();
        IAxisValueFormatter formatter = builder.getLabelFormatter();

        for(Entry e : entries) {
            Trace.d("x:" + e.getX() + " - y:" + e.getY());
        }

        mLoading.setAnimation(null);
        mLoading.setVisibility(View.GONE);
        mNoDataMessage.setVisibility(View.GONE);
        mChartContainer.setVisibility(View.VISIBLE);

        // Caps the visible window at the entry count. Example: with 7 week entries visibleCount
        // becomes 7, so no scrolling is needed.
        int visibleCount = VISIBLE_DATA_COUNT;

        int entryCount = entries.size();
        if(visibleCount > entryCount) visibleCount = entryCount;

        float maxScaleX = 1.0f;
        float maxScaleY = 1.0f;

        boolean needScroll = false;

        // Integer division sets the zoom limit. Example: 24 hourly entries / 8 = 3, so maxScaleX
        // is 3.35; 30 month entries also give 3.35; 11 entries give 1 + 0.35 = 1.35.
        if(entryCount > visibleCount) {
            maxScaleX = (entryCount / visibleCount) + 0.35f;
            needScroll = true;
        }

        // Finds the extremes of the plotted values. Missing hours or days were already entered as
        // 0, so they count toward the minimum.
        int length = entries.size();
        float maxValue = 0;
        float minValue = 1000;
        for(int i=0; i<length; i++) {
            float value = entries.get(i).getY();
            if(maxValue < value) maxValue = value;
            if(minValue > value) minValue = value;
        }

        // Leaves an eighth of headroom above the peak and dips below zero when the minimum is
        // under a tenth of the peak. Example: max 80, min 0 gives a range of -8 to 90. An all-zero
        // series gives max 0, raised to 10 with the minimum kept at 0.
        float yAxisMax = maxValue + (maxValue / 8);
        float yAxisMin = 0;
        if(minValue < (maxValue / 10)) yAxisMin = -(maxValue / 10);
        if(yAxisMin > 0) yAxisMin = 0;
        if(yAxisMax < 10) yAxisMax = 10;

        LineDataSet data = new LineDataSet(entries, "");
        data.setDrawIcons(false);

        // This average covers every entry, zero-filled ones included, and only picks the AirLevel
        // colour. The dashed average line below uses the builder's own average instead.
        float average = 0;
        for(int i=0; i<entries.size(); i++) {
            average += entries.get(i).getY();
        }
        average = average / entries.size();

        int index = 0;
        // The average is truncated to int and mapped to a level on the selected pollutant's scale.
        // Any type other than PM10 or PM2 uses the PM1 scale.
        if(mSelectedDataType == DATA_PM10) {
            index = AirLevel.getPm10Level((int) average);
        } else if(mSelectedDataType == DATA_PM2) {
            index = AirLevel.getPm2Level((int) average);
        } else {
            index = AirLevel.getPm1Level((int) average);
        }

        int color = AirLevel.getLevelColor(index);
        // The mask keeps all 24 RGB bits and clears most of the alpha bits, so the area under the
        // curve has the line's hue but is far more transparent.
        int fillColor = color & (0x8FFFFFF);

        Trace.d("lineColor:0x" + Integer.toHexString(color) + ", fillColor:0x" + Integer.toHexString(fillColor));

        // Clearing first drops any earlier data and limit lines before the axes are set up again.
        // Listeners are reattached because onTabSelected may have created this chart just now.
        mChart.clear();
        mChart.setOnChartGestureListener(mChartGestureListener);
        mChart.setOnChartValueSelectedListener(mChartValueSelectedListener);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineWidth(axisLineDp);
        xAxis.setAxisLineColor(axisLineColor);
        xAxis.removeAllLimitLines();
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(gridLineColor);
        if(labelFont != null) xAxis.setTypeface(labelFont);
        xAxis.setTextColor(labelColor);
        xAxis.setTextSize(labelTextSizeDp);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // X values are entry indices 0..n-1, and the builder maps each back to its stored label
        // (hour number or day of month).
        xAxis.setValueFormatter(formatter);

        // Replaces the colour-picking average with the builder's value, which buildChartBuilder
        // sums only over records that exist. The label shows it to one decimal place.
        average = builder.getAverage();
        String averageText = String.format("%s : %.1f", getString(R.string.label_average), average);
        LimitLine averageLimitLine = new LimitLine(average, averageText);

        averageLimitLine.setLineWidth(averageLineStrokeWidthDp);
        averageLimitLine.setTextColor(Color.WHITE);
        averageLimitLine.setLineColor(Color.WHITE);
        averageLimitLine.enableDashedLine(averageLineDashWidth, averageLineDashSpaceWidth, 0);
        averageLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        averageLimitLine.setTextSize(labelTextSizeDp);

        YAxis yAxisLeft = mChart.getAxisLeft();
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setAxisLineWidth(axisLineDp);
        yAxisLeft.setAxisLineColor(axisLineColor);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setValueFormatter(new YValueFormatter());
        yAxisLeft.removeAllLimitLines();
        yAxisLeft.setGridColor(gridLineColor);
        if(labelFont != null) yAxisLeft.setTypeface(labelFont);
        yAxisLeft.setTextColor(labelColor);
        yAxisLeft.setTextSize(labelTextSizeDp);
        yAxisLeft.setDrawLabels(true);
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // The limit line is drawn in front of the data so the dashed average stays visible above
        // the filled area.
        yAxisLeft.addLimitLine(averageLimitLine);
        yAxisLeft.setAxisMaximum(yAxisMax); // 차트의 맥시멈 값
        yAxisLeft.setAxisMinimum(yAxisMin); // 차트의 미니멈 값
        yAxisLeft.setDrawZeroLine(false);

        yAxisLeft.setDrawLimitLinesBehindData(false);

        Trace.d("mChart.getData():" + mChart.getData());
        // If the chart still holds a data set, only its values are swapped and refreshed.
        // Otherwise a new styled data set is built. Colour, width and fill are applied only in the
        // else branch.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) mChart.getData().getDataSetByIndex(0)).setValues(entries);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            data.setColor(color);
            data.setCircleColor(color);
            data.setLineWidth(chartLineDp);
            data.setDrawCircleHole(false);
            data.setDrawCircles(false);
            data.setValueTextSize(labelTextSizeDp);
            data.setValueTextColor(labelColor);

            // Highlighting is off for this data set, and values aren't printed on the points, so
            // the chart only shows the filled curve.
            data.setHighlightEnabled(false);
            data.setDrawHighlightIndicators(false);

            data.setDrawValues(false);
            data.setDrawFilled(true);
            data.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            data.setFillColor(fillColor);

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(data);

            LineData lineData = new LineData(dataSets);
            lineData.setValueFormatter(new DataValueFormatter());

            mChart.setData(lineData);
        }

        // `length` is the same entry count used for scaling, so series under 10 points get the
        // shorter reveal.
        if(length < 10) {
            mChart.animateX(ANIMATION_TIME_SHORT);
        } else {
            mChart.animateX(ANIMATION_TIME);
        }
        
        Legend legend = mChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setEnabled(false);

        mChart.setTouchEnabled(true);
        // Dragging, X zoom and double-tap zoom are on only when there are more entries than
        // VISIBLE_DATA_COUNT. Y scaling and pinch zoom stay off in all cases.
        mChart.setDragEnabled(needScroll);

        mChart.setScaleEnabled(false);
        mChart.setScaleXEnabled(needScroll);
        mChart.setScaleYEnabled(false);

        mChart.setDoubleTapToZoomEnabled(needScroll);
        mChart.setPinchZoom(false);

        // Without scrolling the zoom limit is reset to 1, so a fitted chart cannot be zoomed in.
        if(needScroll) mChart.getViewPortHandler().setMaximumScaleX(maxScaleX);
        else mChart.getViewPortHandler().setMaximumScaleX(1.0f);
        mChart.getViewPortHandler().setMaximumScaleY(maxScaleY);

        mChart.setDrawGridBackground(false);

        mChart.getAxisRight().setEnabled(false);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraBottomOffset(bottomOffsetDp);
        
        mChart.invalidate();
    }

    /**
     * Turns one period's history list into one entry per hour or day. Slots with no matching
     * record get y = 0 and are left out of the average. Labels are added in the same order as
     * entries, so isValidate holds. The average divides the summed values by the number of records
     * in the list, not by the number of slots.
     */
    private ChartBuilder buildChartBuilder(ArrayList<SensorHistory> histories, int period) {
        SensorHistory history;
        ChartBuilder builder = new ChartBuilder();
        float average = 0;

        int entryCount = 0;

        Calendar calendar;

        // 2: today (hourly), 1: yesterday (hourly), 7: week, 30: month
        if(period == SensorHistory.TYPE_TODAY || period == SensorHistory.TYPE_YESTERDAY) {

            // Today's chart stops at the current hour. Example: at 14:30 HOUR_OF_DAY is 14, which
            // gives 15 entries for hours 0 to 14.
            if(period == SensorHistory.TYPE_TODAY) {
                calendar = Calendar.getInstance();
                entryCount = calendar.get(Calendar.HOUR_OF_DAY) + 1;
            } else {
                entryCount = DAY_ENTRY_MAX;
            }

            String label;
            for (int i=0; i < entryCount; i++) {
                // Matches by hour alone; the record's date is not checked.
                history = foundHistoryByHour(histories, i);
                label = i + "";

                Trace.d(i + " - history:" + history);

                // Missing hours plot as 0 so the x axis keeps one point per hour with no gaps.
                if(history == null) {

                    builder.addEntry(i, 0, label);

                } else {

                    if (mSelectedDataType == DATA_PM10) {
                        builder.addEntry(i, (float) history.getPm10(), label);
                        average += history.getPm10();
                    } else if (mSelectedDataType == DATA_PM2) {
                        builder.addEntry(i, (float) history.getPm2(), label);
                        average += history.getPm2();
                    } else if (mSelectedDataType == DATA_PM1) {
                        builder.addEntry(i, (float) history.getPm1(), label);
                        average += history.getPm1();
                    }

                }

            }

        } else {

            if(period == SensorHistory.TYPE_WEEK) {
                entryCount = WEEK_ENTRY_MAX;
            } else {
                entryCount = MONTH_ENTRY_MAX;
            }

            // Starts entryCount days before today and moves forward one day per loop. Example: for
            // the week on the 15th the dates run from the 8th to the 14th, ending yesterday.
            calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -entryCount);

            String saveDate;
            String label;

            for(int i=0; i<entryCount; i++) {
                // The yyyyMMdd string is the lookup key against SensorHistory.getDate. The "d"
                // label is the day of month shown on the x axis.
                saveDate = TimeUtil.toString(calendar.getTimeInMillis(), "yyyyMMdd");
                label = TimeUtil.toString(calendar.getTimeInMillis(), "d");
                history = foundHistoryByDate(histories, saveDate);

                Trace.d(i + " - date:" + saveDate + ", history:" + history);

                if(history == null) {

                    builder.addEntry(i, 0.0f, label);

                } else {

                    if (mSelectedDataType == DATA_PM10) {
                        builder.addEntry(i, (float) history.getPm10(), label);
                        average += history.getPm10();
                    } else if (mSelectedDataType == DATA_PM2) {
                        builder.addEntry(i, (float) history.getPm2(), label);
                        average += history.getPm2();
                    } else if (mSelectedDataType == DATA_PM1) {
                        builder.addEntry(i, (float) history.getPm1(), label);
                        average += history.getPm1();
                    }

                }

                // Moves the calendar forward after the lookup, so entry i is the date i days after
                // the starting day.
                calendar.add(Calendar.DATE, 1);
            }
        }

        List<Entry> entries = builder.getEntries();
        for(int i=0; i<entries.size(); i++) {
            Trace.d(i + " - x:" + entries.get(i).getX() + ", y:" + entries.get(i).getY());
        }

        // Example: 24 records, all PM10 = 20, on the Today tab at 09:00. The loop adds only hours
        // 0 to 9 (sum 200), but the sum is divided by 24, which gives 8.3.
        average = average / histories.size();
        builder.setAverage(average);

        return builder;
    }

    /**
     * Each of the four update methods either sends a request and shows the spinner, leaving
     * onDeviceSensorHistory to redraw later, or draws at once from the cache. They are called on
     * tab change, on data-type change, and from the posted response handler.
     */
    private void updateTodayGraph() {
        Trace.d("mTodayHistories:" + mTodayHistories);

        if(mTodayHistories == null) {
            getHttpOperator().sendGetSensorHistoryRequest(mAirCleaner.getDeviceMacAddress(), mAirCleaner.getAccessToken(), SensorHistory.TYPE_TODAY);
            showLoading();
        } else {
            setChartBuilder(buildChartBuilder(mTodayHistories, SensorHistory.TYPE_TODAY));
        }
    }

    private void updateYesterdayGraph() {
        Trace.d("mYesterdayHistories:" + mYesterdayHistories);

        if(mYesterdayHistories == null) {
            getHttpOperator().sendGetSensorHistoryRequest(mAirCleaner.getDeviceMacAddress(), mAirCleaner.getAccessToken(), SensorHistory.TYPE_YESTERDAY);
            showLoading();
        } else {
            setChartBuilder(buildChartBuilder(mYesterdayHistories, SensorHistory.TYPE_YESTERDAY));
        }
    }

    private void updateWeekGraph() {
        Trace.d("mWeekHistories:" + mWeekHistories);

        if(mWeekHistories == null) {
            getHttpOperator().sendGetSensorHistoryRequest(mAirCleaner.getDeviceMacAddress(), mAirCleaner.getAccessToken(), SensorHistory.TYPE_WEEK);
            showLoading();
        } else {
            setChartBuilder(buildChartBuilder(mWeekHistories, SensorHistory.TYPE_WEEK));
        }
    }

    private void updateMonthGraph() {
        Trace.d("mMonthHistories:" + mMonthHistories);

        if(mMonthHistories == null) {
            getHttpOperator().sendGetSensorHistoryRequest(mAirCleaner.getDeviceMacAddress(), mAirCleaner.getAccessToken(), SensorHistory.TYPE_MONTH);
            showLoading();
        } else {
            setChartBuilder(buildChartBuilder(mMonthHistories, SensorHistory.TYPE_MONTH));
        }
    }

    /**
     * Linear search that returns the first record for the given hour, or null if the list is null
     * or has no match. After sorting, the first match is the earliest date with that hour.
     */
    private SensorHistory foundHistoryByHour(ArrayList<SensorHistory> histories, int hour) {
        if(histories != null) {
            for(SensorHistory h : histories) {
                if(h.getSavedHour() == hour) return h;
            }
        }
        return null;
    }

    /**
     * Returns the first record whose yyyyMMdd date string equals the key, or null. Since the key
     * is a full date, hour-level records for that day all match and the earliest one wins.
     */
    private SensorHistory foundHistoryByDate(ArrayList<SensorHistory> histories, String date) {
        if(histories != null) {
            for(SensorHistory h : histories) {
                if(h.getDate().equals(date)) return h;
            }
        }
        return null;
    }

    /**
     * Y-axis tick labels are cast to int, so fractions are dropped rather than rounded: 12.9 shows
     * as "12" and -0.5 as "0".
     */
    private class YValueFormatter implements IAxisValueFormatter {
        public YValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return String.format("%d", (int) value);
        }
    }

    /**
     * Truncates point values to integers for display, the same way. Values are not drawn in this
     * chart, so this only matters if drawing values is turned on.
     */
    private class DataValueFormatter implements IValueFormatter {
        public DataValueFormatter() {}

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return String.format("%d", ((int) value));
        }
    }

    /**
     * Collects entries and their labels in matching order while the history is read. It also
     * serves as the x-axis formatter, looking up each label by the entry's position.
     */
    private class ChartBuilder implements IAxisValueFormatter {
        private List<Entry> entries;
        private List<String> labels;

        private float average;

        public ChartBuilder() {
            entries = new ArrayList<>();
            labels = new ArrayList<>();
        }

        public void addEntry(float x, float y, String label) {
            // Each new entry resets the stored average, so setAverage must be called after the
            // last addEntry for getAverage to return the value.
            this.average = 0;
            entries.add(new Entry(x, y));
            labels.add(label);
        }

        public void setAverage(float average) {
            this.average = average;
        }

        public float getAverage() {
            return this.average;
        }

        public List<Entry> getEntries() {
            return entries;
        }

        public List<String> getLabels() {
            return labels;
        }

        /**
         * True when every entry has a label. setChartBuilder refuses to draw otherwise.
         */
        public boolean isValidate() {
            return entries != null && labels != null && (entries.size() == labels.size());
        }

        /**
         * The axis value is cast to an index. Example: with labels "0".."14", value 3.0 gives "3".
         * Values outside the list, such as -1, give an empty label.
         */
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            int index = (int) value;
            return (labels != null && index >= 0 && index < labels.size()) ? labels.get(index) : "";
        }

        public IAxisValueFormatter getLabelFormatter() {
            return this;
        }
    }

    /**
     * Orders records by date first and then by hour. Comparing yyyyMMdd strings as text gives date
     * order, and subtracting small hour values cannot overflow.
     */
    private Comparator<SensorHistory> mHistoryComparator = new Comparator<SensorHistory>() {
        @Override
        public int compare(SensorHistory left, SensorHistory right) {
            int value = left.getDate().compareTo(right.getDate());
            if(value == 0) value = left.getSavedHour() - right.getSavedHour();
            return value;
        }
    };

    /**
     * Builds random test histories in the same shape the server lists are read in: 24 hourly
     * records for today or yesterday, 7 or 30 daily records ending yesterday for week or month,
     * with dates stepping forward one day at a time.
     */
    public ArrayList<SensorHistory> getDummyHistory(int period) {

        ArrayList<SensorHistory> histories = new ArrayList<>();
        Random random = new Random();
        SensorHistory history;

        Calendar calendar = Calendar.getInstance();

        String saveDate;

        switch(period) {
            case SensorHistory.TYPE_TODAY:
                saveDate = TimeUtil.toString(calendar.getTimeInMillis(), "yyyyMMdd");
                for (int i=0; i<24; i++) {

                    history = new SensorHistory();
                    history.setDate(saveDate);
                    history.setSavedHour(i);

                    // Today's sample has zero readings at hours 2, 3, 7, 9, 12, 13 and all hours
                    // from 15 on. The other hours get random values below 80 (PM10) or 35 (PM2.5,
                    // PM1).
                    if(i < 5) {

                        if(i == 2 || i == 3) {
                            history.setPm10(0);
                            history.setPm2(0);
                            history.setPm1(0);
                        } else {
                            history.setPm10(random.nextInt(80));
                            history.setPm2(random.nextInt(35));
                            history.setPm1(random.nextInt(35));
                        }
                    } else if(i < 10) {
                        if(i == 7 || i == 9) {
                            history.setPm10(0);
                            history.setPm2(0);
                            history.setPm1(0);
                        } else {
                            history.setPm10(random.nextInt(80));
                            history.setPm2(random.nextInt(35));
                            history.setPm1(random.nextInt(35));
                        }
                    } else if(i < 15) {
                        if(i == 12 || i == 13) {
                            history.setPm10(0);
                            history.setPm2(0);
                            history.setPm1(0);
                        } else {
                            history.setPm10(random.nextInt(80));
                            history.setPm2(random.nextInt(35));
                            history.setPm1(random.nextInt(35));
                        }
                    } else {
                        history.setPm10(0);
                        history.setPm2(0);
                        history.setPm1(0);
                    }

                    histories.add(history);
                }
                break;

            case SensorHistory.TYPE_YESTERDAY:
                calendar.add(Calendar.DATE, -1);
                saveDate = TimeUtil.toString(calendar.getTimeInMillis(), "yyyyMMdd");
                for(int i=0; i<24; i++) {

                    history = new SensorHistory();
                    history.setDate(saveDate);
                    history.setSavedHour(i);
                    history.setPm10(random.nextInt(150));
                    history.setPm2(random.nextInt(75));
                    history.setPm1(random.nextInt(75));

                    histories.add(history);
                }
                break;

            // Starts seven days back and steps forward, so the last record is yesterday's, lining
            // up with the dates buildChartBuilder looks up. The hour is fixed at 0 for daily
            // records.
            case SensorHistory.TYPE_WEEK:
                calendar.add(Calendar.DATE, -7);
                for(int i=0; i<7; i++) {
                    saveDate = TimeUtil.toString(calendar.getTimeInMillis(), "yyyyMMdd");

                    history = new SensorHistory();
                    history.setDate(saveDate);
                    history.setSavedHour(0);
                    history.setPm10(random.nextInt(151));
                    history.setPm2(random.nextInt(76));
                    history.setPm1(random.nextInt(76));

                    histories.add(history);
                    calendar.add(Calendar.DATE, 1);

                }
                break;

            // Monthly samples are offset well above the other periods (PM10 300–450, PM2.5
            // 200–275, PM1 100–175), so the y-axis scaling and level colours get tested at high
            // readings.
            case SensorHistory.TYPE_MONTH:
                calendar.add(Calendar.DATE, -30);
                for(int i=0; i<30; i++) {
                    saveDate = TimeUtil.toString(calendar.getTimeInMillis(), "yyyyMMdd");

                    history = new SensorHistory();
                    history.setDate(saveDate);
                    history.setSavedHour(0);
                    history.setPm10(random.nextInt(151) + 300);
                    history.setPm2(random.nextInt(76) + 200);
                    history.setPm1(random.nextInt(76) + 100);

                    histories.add(history);
                    calendar.add(Calendar.DATE, 1);
                }
                break;
        }

        return histories;
    }

}
