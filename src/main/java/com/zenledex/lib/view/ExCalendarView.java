/*
 * Draws a month calendar grid that can be scrolled sideways, and turns taps and horizontal drags
 * into day selection and month changes. mCalendar holds the first day of a base month at midnight.
 * mCalendarOffset counts the months from it to the month on screen, and
 * mScrollTargetCalendarOffset is the month a running animation is heading to. onMeasure sizes the
 * header rows and a six-week grid; onDraw paints the shown month and, during a drag, a neighbour
 * month shifted by mScrollDistanceX, and every draw of the shown month rebuilds the list of
 * Clickable hit rectangles. Touches pass through the gesture detector: taps are matched against
 * those rectangles, drags update mScrollDistanceX, and on release processHorizontalScroll picks
 * the previous, next or same month, which ScrollRunnable animates before committing the offset.
 */
package com.zenledex.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.zenledex.lib.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Setters that change sizes or header visibility only set mRequireMeasurement, and the overridden
 * invalidate turns that flag into a layout request. Most other setters store a value and show it
 * at the next redraw.
 */
public class ExCalendarView extends View {

    /**
     * ARGB color constants
     */
    public static final int COLOR_BLACK = 0xff000000;
    public static final int COLOR_WHITE = 0xffffffff;
    public static final int COLOR_GREY = 0xff888888;
    public static final int COLOR_LTGREY = 0xffdddddd;
    public static final int COLOR_RED = 0xffff0000;
    public static final int COLOR_GREEN = 0xff99cc00;
    public static final int COLOR_BLUE = 0xff0000ff;
    public static final int COLOR_SKY = 0xff00c9ff;
    public static final int COLOR_PURPLE = 0xffaa66cc;
    public static final int COLOR_ORANGE = 0xffffbb33;
    public static final int COLOR_PINK = 0xffff4081;
    public static final int COLOR_DKGREEN = 0xff669900;
    public static final int COLOR_DKRED = 0xffcc0000;
    public static final int COLOR_DKBLUE = 0xff0099cc;
    public static final int COLOR_DKPURPLE = 0xff9933cc;
    public static final int COLOR_DKORANGE = 0xffff8800;
    public static final int COLOR_DKGREY = 0xff444444;
    public static final int COLOR_LTRED = 0xffff4444;
    /**
     * Alpha byte 0, so the calendar background in init lets whatever lies behind the view show
     * through.
     */
    public static final int COLOR_TRANSPARENT = 0x00000000;
    /**
     * Used as the overlay colour behind a dragged neighbour month when mScrollAlphaEffect is off;
     * its top byte 0x22 makes it mostly see-through.
     */
    public static final int COLOR_BLUR = 0x22222222;
    public static final int COLOR_LIME = 0xff8cc63f;

    /**
     * 달력에서 표시할 종류들
     */
    public final static int ATTR_MONTH_LABEL = 0; // 년월 라벨
    public final static int ATTR_WEEK_LABEL = 1; // 요일 라벨
    public final static int ATTR_DAY = 2; // 일자
    public final static int ATTR_DAY_DUMMY = 3; // 일자 더미 (날짜가 빈 곳)
    public final static int ATTR_EVENT = 4; // 이벤트
    /**
     * The ATTR_ values index mDisplayAttributes. ATTR_MAX sizes that array and bounds the checks
     * in the setAttribute methods, so any new kind must sit below it.
     */
    public final static int ATTR_MAX = 5; // 표시 종류의 최대 수

    /**
     * 달력에서 표시할 종류들에 대한 표시 방법
     */
    public static class DisplayAttribute {
        /**
         * Font, text size in pixels and ARGB colour for one kind of text; setters and
         * resizeAttribute change these fields in place.
         */
        Typeface font;
        int size;
        int color;

        public DisplayAttribute(Typeface font, int size, int color) {
            this.font = font;
            this.size = size;
            this.color = color;
        }
    }

    /**
     * onMonthChanged is sent when a month change starts, while any scroll animation may still be
     * running, so getCurrentMonth can still return the old month at that moment.
     */
    public interface OnCalendarListener {
        /**
         *
         * @param year year with 4 digits
         * @param month month from 1 ~ 12
         */
        void onMonthChanged(int year, int month);

        /**
         *
         * @param year year with 4 digits
         * @param month month from 1 ~ 12
         * @param day day-of-month from 1 ~ 31 (or 30, 29, 28)
         */
        void onDayClick(int year, int month, int day);
    }

    /**
     * Painted by drawBackground only while mBackgroundDrawable is null.
     */
    private int mBackgroundColor;
    private Drawable mBackgroundDrawable;

    /**
     * Colour and base alpha of the overlay drawn behind the neighbour month while dragging; onDraw
     * combines the colour's RGB with an alpha that grows with the drag distance.
     */
    private int mDraggingBackgroundColor;
    private int mDraggingBackgroundAlpha;

    /** 달력에서 표시할 영역과 색상, 크기 정보 */
    private DisplayAttribute [] mDisplayAttributes;

    /** 요일마다 표시할 글씨색 */
    private SparseArray<Integer> mWeekLabelColors;

    /** 일자마다 표시할 색상 */
    private SparseArray<Integer> mDayColors;

    /** 빈 날짜의 색상 */
    private int mDummyDayColor;

    /** 주어진 요일 문자열 */
    private SparseArray<String> mWeekLabels;

    /** 사용자가 지정한 요일 문자열 */
    private SparseArray<String> mDayCustomLabels;

    /** 한 주의 일 수 */
    private final static int DAYS_IN_WEEK = 7;

    /** 한 달을 6주로 표기 */
    private final static int WEEKS_IN_MONTH = 6;

    /** 주어진 시간대 */
    private TimeZone mTimezone;

    /** 현재 사용자에게 표시하는 영역 */
    private Calendar mCalendar;

    /** 화면 표시용 달력 */
    private Calendar mDrawCalendar;

    /** 달력의 3달 이동 중 가운데 표시 달력의 오프셋 (좌/우 월 변경 갯수에 따라)*/
    private int mCalendarOffset;

    /** 달력이 가로 스크롤을 통해 이동할 때 표시할 달력의 오프셋 */
    private int mScrollTargetCalendarOffset;

    /** 제스처 반응을 처리할 클래스 */
    private GestureDetectorCompat mGestureDetector;

    /** 화면 스크롤을 통해 달력을 이동하는 기능을 사용할 것인가? */
    private boolean mHorizontalScroll;

    /** 드로잉 속성 */
    private Paint mPaint;

    /** 달력 버튼 표시를 위한 드로잉 이미지 */
    private final String leftArrow = "◀";
    /**
     * Text glyphs drawn in the month row when no arrow drawable is set.
     */
    private final String rightArrow = "▶";
    private Drawable mMonthControlLeft;
    private Drawable mMonthControlRight;

    /** 각 열의 폭과 높이 */
    private int mDayColumnWidth;
    /**
     * Size of one grid cell, set by onMeasure; with week numbers shown the container width is
     * split into 8 columns instead of 7.
     */
    private int mDayColumnHeight;

    /** 달력 컨테이너의 사이즈 */
    private int mContainerWidth;
    /**
     * View size minus padding, as computed by onMeasure.
     */
    private int mContainerHeight;

    /** 달력 영역의 좌표값 셋팅을 위한 컨테이너의 높이 */
    private int mMonthLabelContainerHeight;
    /**
     * Heights of the month row and of the weekday label row above the day grid.
     */
    private int mWeekLabelContainerHeight;

    /**
     * Read once in init; only the shorter screen side is used, for the fling distance threshold.
     */
    private float mScreenDensity;
    private int mScreenWidth;
    private int mScreenHeight;

    private Locale mLocale;

    /**
     * Holds an id in Clickable day form; 0 means no selection, and drawCalendar compares it only
     * against non-zero ids.
     */
    private int mSelectedDayId;
    /**
     * When true, every month change clears mSelectedDayId.
     */
    private boolean mSelectedDayReset = false;

    private Drawable mTodayDrawable;
    private Drawable mSelectedDayDrawable;
    private int mTodayBgColor;
    private int mSelectedDayBgColor;

    /** 이전 버튼이 눌러졌을 때 화면 처리를 위한 boolean 값 */
    private boolean mLeftArrowPressed;
    private boolean mRightArrowPressed;

    private boolean mMonthControlVisible;
    private boolean mMonthLabelVisible;
    private boolean mWeekLabelVisible;
    private boolean mEventVisible; // 아직 미구현
    /**
     * Change it only through setWeekNumberVisible, which keeps mColumnsInRow at 8 when shown and 7
     * when hidden.
     */
    private boolean mWeekNumberVisible;
    private boolean mDayColorSetByWeekColor; // 요일별 지정된 색상으로 셋팅
    /**
     * When true, empty cells before and after the month show the neighbouring months' day numbers
     * in the dummy colour; those cells get no Clickable.
     */
    private boolean mFillDummyDay; // 안보이는 곳을 하루치씩 채워줌
    private boolean mTodayMarkVisible;
    private boolean mSelectedDayMarkVisible;

    /** 스크롤 시 배경에 알파 효과를 줄 것인지 결정 */
    private boolean mScrollAlphaEffect;

    /** 스크롤 중인지에 대한 플래그 */
    private boolean mScrolling;

    /** 화면 스크롤을 위해 오른쪽 왼쪽 구분해준다. */
    private int mScrollDistanceX = 0;

    /** 스크롤 거리를 기반으로 이동할지를 결정하거나, velocityX 를 기반으로 처리 */
    private float mVelocityX;
    /**
     * Shorter screen side divided by 5, e.g. a 1080 by 1920 screen gives 216 px; a fling must
     * travel farther than this to change the month.
     */
    private int mFlingMinDistance;

    /**
     * 날짜를 눌렀을 때 빈 화면 영역을 눌렀을 때 표기를 위해 클래스 작성
     *
     */
    private static class Clickable  {
        /**
         * Negative ids keep the month controls apart from weekday label ids (1 to 7) and from
         * packed day ids.
         */
        public final static int CLICKABLE_ID_MONTH = -2; // 월 라벨에 터치
        public final static int CLICKABLE_ID_LEFT_ARROW = -3;
        public final static int CLICKABLE_ID_RIGHT_ARROW = -4;

        /** clickable id 를 만들기 위한 캘린더 */
        private static Calendar idCal = Calendar.getInstance();

        /**
         * Packs a date as year*10000 + month*100 + day, with month 1-based; month 3 and day 5 add
         * 305 to year*10000. year(), month() and day() undo this by division.
         */
        public static int makeId(int year, int month, int day) {
            return year * 10000 + month * 100 + day;
        }

        /**
         * Reads the instant through the shared idCal in the default time zone and adds 1 to the
         * 0-based month, so the result matches the three-argument overload.
         */
        public static int makeId(long milli) {
            idCal.setTimeInMillis(milli);
            return idCal.get(Calendar.YEAR) * 10000
                    + (idCal.get(Calendar.MONTH)+1) * 100
                    + idCal.get(Calendar.DATE);
        }

        private int id;
        private Rect touchRect;
        private interface OnClickListener {
            void onClick(Clickable clickable);
        }
        private OnClickListener listener;

        public Clickable(int id, Rect rect, OnClickListener listener) {
            this.id = id;
            this.touchRect = rect;
            this.listener = listener;
        }

        public boolean isInside(int x, int y) {
            return this.touchRect.contains(x, y);
        }

        /**
         * Returns true only when a listener exists and the point is inside; onSingleTapUp stops at
         * the first Clickable that returns true.
         */
        public boolean onClick(int x, int y) {
            if (this.listener == null) return false;
            if (this.touchRect.contains(x, y)) {
                this.listener.onClick(this);
                return true;
            } else {
                return false;
            }
        }

        public int getId() {
            return this.id;
        }

        // id for date 한 경우 분리
        public int year() {
            // These split a packed day id back into parts and only make sense for ids that pass
            // isDayId.
            return this.id / 10000;
        }
        public int month() {
            return (this.id % 10000) / 100;
        }
        public int day() {
            return this.id % 100;
        }

        /**
         * drawWeekLabel registers weekday labels with the Calendar day constant, SUNDAY 1 to
         * SATURDAY 7, as their id.
         */
        public boolean isWeekLabelId() {
            return this.id >=Calendar.SUNDAY && this.id <=Calendar.SATURDAY;
        }

        /**
         * Packed day ids are always above this bound for years after 1900, while control ids are
         * negative and weekday ids are 1 to 7, so neither passes.
         */
        public boolean isDayId() {
            return this.id > 19000101;
        }

    }

    private OnCalendarListener mCalendarListener;
    /**
     * Cleared and refilled on every draw of the shown month, in the order month label, left arrow,
     * right arrow, weekday labels, days; where rectangles overlap, the one added first wins a tap.
     */
    private ArrayList<Clickable> mClickables;

    private Clickable.OnClickListener mClickableListener = new Clickable.OnClickListener() {
        @Override
        public void onClick(Clickable clickable) {
            // Dispatches a hit Clickable by id: arrows start a month scroll, the month label does
            // nothing, and day cells become the selection.
            if (null == clickable) return;

            int id = clickable.getId();

            switch (id) {
                case Clickable.CLICKABLE_ID_LEFT_ARROW:
                    if (mSelectedDayReset) {
                        mSelectedDayId = 0;
                    }
                    // scrollToLastMonth sets mScrollTargetCalendarOffset first, so the listener
                    // gets the target month while mCalendarOffset keeps the old one until the
                    // animation commits.
                    scrollToLastMonth();
                    if (mCalendarListener != null) {
                        Calendar newCal = Calendar.getInstance();
                        newCal.setTimeInMillis(mCalendar.getTimeInMillis());
                        newCal.add(Calendar.MONTH, mScrollTargetCalendarOffset);
                        mCalendarListener.onMonthChanged(newCal.get(Calendar.YEAR), newCal.get(Calendar.MONTH)+1);
                    }
                    break;
                case Clickable.CLICKABLE_ID_RIGHT_ARROW:
                    if (mSelectedDayReset) {
                        mSelectedDayId = 0;
                    }
                    // Mirror of the left arrow: the target becomes mCalendarOffset + 1 before the
                    // listener is told.
                    scrollToNextMonth();
                    if (mCalendarListener != null) {
                        Calendar newCal = Calendar.getInstance();
                        newCal.setTimeInMillis(mCalendar.getTimeInMillis());
                        newCal.add(Calendar.MONTH, mScrollTargetCalendarOffset);
                        mCalendarListener.onMonthChanged(newCal.get(Calendar.YEAR), newCal.get(Calendar.MONTH)+1);
                    }
                    break;
                // The month label is registered for taps but has no action.
                case Clickable.CLICKABLE_ID_MONTH:
                    break;
                default:
                    // Weekday label ids also reach the default branch, and isWeekLabelId keeps
                    // them out.
                    if (!clickable.isWeekLabelId() && clickable.isDayId()) {
                        if (mCalendarListener != null) {
                            mCalendarListener.onDayClick(clickable.year(), clickable.month(), clickable.day());
                        }
                        // The selection is stored even without a listener, and invalidate redraws
                        // it with its circle.
                        mSelectedDayId = id;
                        invalidate();
                    }
                    break;
            }
        }
    };

    /**
     * ExCalendarView 가 화면 처리를 위해서 사용할 수 있는 Gesture 클래스
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Returning true keeps the detector reporting the rest of the gesture. Clearing mVelocityX
        // stops an earlier fling's speed from blocking the release handling in onTouchEvent.
        @Override
        public boolean onDown(MotionEvent e) {
            mVelocityX = 0;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // 스크롤 중에는 터치를 처리하지 않는다
            if (!mScrolling && mClickables != null) {
                // Hit-testing uses the rectangles registered by the last draw of the shown month;
                // the click sound plays only on a hit.
                int x = (int) e.getX();
                int y = (int) e.getY();
                for (Clickable clickable : mClickables) {
                    if (clickable.onClick(x, y)) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        break;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mHorizontalScroll) {
                int width = getWidth();
                mScrolling = true;
                // e2, e1 x 값이 음수면 왼쪽으로 드래그 한 경우 양수면 오른쪽 드래그해서 아래와 같은 결과 발생
                mScrollDistanceX = (int) (e2.getX() - e1.getX());
                // The distance is measured from the down point, not summed from deltas, and is
                // clamped to the view width: with width 1000, a 1200 px drag to the right gives
                // 1000. A positive value reveals the previous month, a negative value the next.
                if (mScrollDistanceX < -width) mScrollDistanceX = -width;
                else if (mScrollDistanceX > width) mScrollDistanceX = width;
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Total horizontal travel from the down point; it is compared against
            // mFlingMinDistance.
            int distanceX = (int) (e2.getX() - e1.getX());
            if (mHorizontalScroll) {
                // A fling only changes the month when it is both faster than 1000 px/s and longer
                // than mFlingMinDistance. Slower or shorter flings are settled on release by
                // onTouchEvent.
                if (Math.abs(velocityX) > VELOCITY_THRESHOLD && Math.abs(distanceX) > mFlingMinDistance) {
                    mScrolling = true;
                    // Storing the velocity lets processHorizontalScroll pick the direction from
                    // its sign, and makes onTouchEvent skip its own settling on release because
                    // the speed exceeds VELOCITY_THRESHOLD.
                    mVelocityX = velocityX;
                    processHorizontalScroll();
                }
            }
            return true;
        }
    };

    /**
     * Code-only construction keeps the init defaults, including a transparent background.
     */
    public ExCalendarView(Context context) {
        super(context);
        init();
    }

    /**
     * Returns the first configured locale, read from the locale list on Android N and later and
     * from the older single field before that.
     */
    public Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getContext().getResources().getConfiguration().getLocales().get(0);
        } else{
            return getContext().getResources().getConfiguration().locale;
        }
    }

    /**
     * The XML constructors run init and then override defaults with the ecv_ attributes.
     */
    public ExCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initByAttribute(attrs);
    }

    public ExCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initByAttribute(attrs);
    }

    /**
     * init must run first because it creates mWeekLabelColors and mDisplayAttributes, which the
     * attribute values are written into. recycle sits in finally so the TypedArray is returned
     * even if a read throws.
     */
    private void initByAttribute(AttributeSet attrs) {
        init();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExCalendarView);
        try {
            mHorizontalScroll = a.getBoolean(R.styleable.ExCalendarView_ecv_horizontalScroll, true);

            mMonthControlVisible = a.getBoolean(R.styleable.ExCalendarView_ecv_monthControlVisible, true);
            mMonthLabelVisible = a.getBoolean(R.styleable.ExCalendarView_ecv_monthLabelVisible, true);
            mWeekLabelVisible = a.getBoolean(R.styleable.ExCalendarView_ecv_weekLabelVisible, true);
            setWeekNumberVisible(a.getBoolean(R.styleable.ExCalendarView_ecv_weekNumberVisible, false));
            mEventVisible = a.getBoolean(R.styleable.ExCalendarView_ecv_eventVisible, false);
            mFillDummyDay = a.getBoolean(R.styleable.ExCalendarView_ecv_fillDummyDay, false);
            mScrollAlphaEffect = a.getBoolean(R.styleable.ExCalendarView_ecv_scrollAlphaEffect, true);

            mDayColorSetByWeekColor = a.getBoolean(R.styleable.ExCalendarView_ecv_dayColorSetByWeekColor, true);
            mTodayMarkVisible = a.getBoolean(R.styleable.ExCalendarView_ecv_todayMarkVisible, true);
            mSelectedDayMarkVisible = a.getBoolean(R.styleable.ExCalendarView_ecv_selectedDayMarkVisible, true);

            // From XML the background defaults to white, while init alone leaves it transparent.
            mBackgroundColor = a.getColor(R.styleable.ExCalendarView_ecv_calendarBgColor, COLOR_WHITE);
            mTodayBgColor = a.getColor(R.styleable.ExCalendarView_ecv_todayBgColor, COLOR_ORANGE);
            mSelectedDayBgColor = a.getColor(R.styleable.ExCalendarView_ecv_selectedDayBgColor, COLOR_SKY);
            int color = 0;

            // Sunday and Saturday get their own label colours, and the five days between share the
            // business-day colour.
            color = a.getColor(R.styleable.ExCalendarView_ecv_sundayLabelColor, COLOR_RED);
            mWeekLabelColors.put(Calendar.SUNDAY, color);

            color = a.getColor(R.styleable.ExCalendarView_ecv_saturdayLabelColor, COLOR_BLUE);
            mWeekLabelColors.put(Calendar.SATURDAY, color);

            color = a.getColor(R.styleable.ExCalendarView_ecv_businessDayLabelColor, COLOR_BLACK);
            mWeekLabelColors.put(Calendar.MONDAY, color);
            mWeekLabelColors.put(Calendar.TUESDAY, color);
            mWeekLabelColors.put(Calendar.WEDNESDAY, color);
            mWeekLabelColors.put(Calendar.THURSDAY, color);
            mWeekLabelColors.put(Calendar.FRIDAY, color);

            // Day numbers fall back to this colour when no per-day colour or weekday colour
            // applies.
            mDisplayAttributes[ATTR_DAY].color = a.getColor(R.styleable.ExCalendarView_ecv_dayColor, COLOR_BLACK);
            mDummyDayColor = a.getColor(R.styleable.ExCalendarView_ecv_dummyDayColor, COLOR_GREY);

            // Each drawable may be null. A null background falls back to mBackgroundColor, and a
            // null arrow falls back to a text glyph.
            mBackgroundDrawable = a.getDrawable(R.styleable.ExCalendarView_ecv_calendarBgDrawable);

            mMonthControlLeft = a.getDrawable(R.styleable.ExCalendarView_ecv_calendarLeftArrow);
            mMonthControlRight = a.getDrawable(R.styleable.ExCalendarView_ecv_calendarRightArrow);

            mTodayDrawable = a.getDrawable(R.styleable.ExCalendarView_ecv_todayDrawable);
            mSelectedDayDrawable = a.getDrawable(R.styleable.ExCalendarView_ecv_selectedDayDrawable);

            int size = 0;

            size = a.getDimensionPixelSize(R.styleable.ExCalendarView_ecv_weekNumberWidth, AUTO_ADJUST_SIZE);
            size = a.getDimensionPixelSize(R.styleable.ExCalendarView_ecv_dayColumnWidth, AUTO_ADJUST_SIZE);
            size = a.getDimensionPixelSize(R.styleable.ExCalendarView_ecv_dayColumnHeight, AUTO_ADJUST_SIZE);

            size = a.getDimensionPixelSize(R.styleable.ExCalendarView_ecv_monthLabelHeight, AUTO_ADJUST_SIZE);
            size = a.getDimensionPixelSize(R.styleable.ExCalendarView_ecv_weekLabelHeight, AUTO_ADJUST_SIZE);
        } finally {
            a.recycle();
        }
    }

    /**
     * Resets all state to defaults and builds the paint, gesture detector, label tables and the
     * empty click list; every constructor calls it.
     */
    private void init() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        mScreenDensity = displayMetrics.density;
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        // Taking the shorter side makes the fling threshold the same in portrait and landscape.
        int shorterSide = mScreenWidth;
        if (shorterSide > mScreenHeight) {
            shorterSide = mScreenHeight;
        }
        mFlingMinDistance = shorterSide / 5;

        mSelectedDayId = 0;
        mSelectedDayReset = false;
        mColumnsInRow = DAYS_IN_WEEK;

        mBackgroundDrawable = null;

        mTodayDrawable = null;
        mSelectedDayDrawable = null;

        mBackgroundColor = COLOR_TRANSPARENT;
        mDraggingBackgroundColor = COLOR_LTGREY;
        mDraggingBackgroundAlpha = 0x50;
        mTodayBgColor = COLOR_ORANGE;
        mSelectedDayBgColor = COLOR_SKY;

        mDummyDayColor = COLOR_GREY;

        mLeftArrowPressed = false;
        mRightArrowPressed = false;

        mMonthControlVisible = true;
        mMonthLabelVisible = true;
        mWeekLabelVisible = true;
        mEventVisible = false;
        mWeekNumberVisible = false;
        mDayColorSetByWeekColor = true;
        mFillDummyDay = false;

        mScrolling = false;
        mScrollAlphaEffect = true;

        mTodayMarkVisible = true;
        mSelectedDayMarkVisible = true;

        mMonthControlLeft = null;
        mMonthControlRight = null;

        // Default text sizes are in pixels; onMeasure may later replace them through
        // resizeAttribute when cells are shrunk.
        mDisplayAttributes = new DisplayAttribute[ATTR_MAX];
        mDisplayAttributes[ATTR_MONTH_LABEL] = new DisplayAttribute(Typeface.DEFAULT, MONTH_TEXT_SIZE_PX, COLOR_BLACK);
        mDisplayAttributes[ATTR_WEEK_LABEL] = new DisplayAttribute(Typeface.DEFAULT, 36, COLOR_BLACK);
        mDisplayAttributes[ATTR_DAY] = new DisplayAttribute(Typeface.DEFAULT, DAY_TEXT_SIZE_PX, COLOR_BLACK);
        mDisplayAttributes[ATTR_DAY_DUMMY] = new DisplayAttribute(Typeface.DEFAULT, DAY_TEXT_SIZE_PX, COLOR_DKGREY);
        mDisplayAttributes[ATTR_EVENT] = new DisplayAttribute(Typeface.DEFAULT, 36, Color.parseColor("#ff808080"));

        mWeekLabelColors = new SparseArray<Integer>();
        mDayColors = new SparseArray<Integer>();
        mWeekLabels = new SparseArray<String>();
        mDayCustomLabels = new SparseArray<String>();
        mWeekLabelColors.put(Calendar.SUNDAY, COLOR_RED);
        mWeekLabelColors.put(Calendar.MONDAY, COLOR_BLACK);
        mWeekLabelColors.put(Calendar.TUESDAY, COLOR_BLACK);
        mWeekLabelColors.put(Calendar.WEDNESDAY, COLOR_BLACK);
        mWeekLabelColors.put(Calendar.THURSDAY, COLOR_BLACK);
        mWeekLabelColors.put(Calendar.FRIDAY, COLOR_BLACK);
        mWeekLabelColors.put(Calendar.SATURDAY, COLOR_BLUE);

        // Pinning mCalendar to day 1 at midnight lets month offsets be added without a long
        // month's end, such as a 31st, being clamped into a shorter month.
        mDrawCalendar = Calendar.getInstance();
        mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);

        mCalendarOffset = 0;
        mScrollTargetCalendarOffset = 0;

        mTimezone = mCalendar.getTimeZone();
        mLocale = Locale.getDefault();
        // getDisplayNames maps each short weekday name to its day constant; the loop inverts that
        // into mWeekLabels keyed by day, and if a locale gives several names for one day the last
        // one iterated wins.
        Set<Map.Entry<String, Integer>> labels = mCalendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, mLocale).entrySet();
        Iterator<Map.Entry<String, Integer>> it = labels.iterator();
        mWeekLabels.clear();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            mWeekLabels.put(e.getValue(), e.getKey());
        }

        // init gesture detector
        mGestureDetector = new GestureDetectorCompat(getContext(), mGestureListener);

        // init paint
        mPaint = new Paint();
        // With centre alignment the x given to drawText is the middle of the text, which the
        // drawing helpers rely on.
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // clickables
        mClickables = new ArrayList<Clickable>();
    }

    final static private int DAY_TEXT_SIZE_PX = 36;
    final static private int MONTH_TEXT_SIZE_PX = 42;
    /**
     * Default passed when a size attribute is missing.
     */
    private final int AUTO_ADJUST_SIZE = -2;

    private int mColumnsInRow;

    /**
     * Text sizes scale with the shorter side of a cell. For a 100 by 80 cell the minimum is 80,
     * giving month 44, weekday and day 36 and event 14.
     */
    private void resizeAttribute(int columnWidth, int columnHeight) {
        int minSize = (columnWidth > columnHeight) ? columnHeight : columnWidth;
        mDisplayAttributes[ATTR_MONTH_LABEL].size = (int) (minSize * 0.55f);
        mDisplayAttributes[ATTR_WEEK_LABEL].size = (int) (minSize * 0.45f);
        mDisplayAttributes[ATTR_DAY].size = (int) (minSize * 0.45f);
        mDisplayAttributes[ATTR_DAY_DUMMY].size = (int) (minSize * 0.45f);
        mDisplayAttributes[ATTR_EVENT].size = (int) (minSize * 0.18f);
    }

    public void setOnCalendarListener(OnCalendarListener l) {
        mCalendarListener = l;
    }

    /**
     * Normalises the given instant to the first of its month at midnight and resets both offsets,
     * so the given month is shown with no scroll in progress. It also drops per-day colours and
     * tells the listener the month.
     */
    public void setDate(long milli) {
        mCalendar.setTimeInMillis(milli);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);

        mScrollDistanceX = 0;
        if (mSelectedDayReset) {
            mSelectedDayId = 0;
        }
        mCalendarOffset = 0;
        mScrollTargetCalendarOffset = 0;
        mDayColors.clear();
        invalidate();
        if (mCalendarListener != null) {
            mCalendarListener.onMonthChanged(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)+1);
        }
    }

    public void setSelectedDayReset(boolean enable) {
        mSelectedDayReset = enable;
    }

    /**
     * Stores the day in Clickable id form, using a default-zone calendar; it shows once that day
     * is drawn in the shown month and does not trigger a redraw.
     */
    public void setSelectedDay(long day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH)+1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        mSelectedDayId = Clickable.makeId(y, m, d);
    }

    /**
     * Rebuilds the locale weekday names. Labels set through setWeekLabel still take precedence, a
     * null locale is ignored, and no redraw is requested.
     */
    public void setLocale(Locale locale) {
        if (locale != null) {
            mLocale = locale;

            Set<Map.Entry<String, Integer>> labels = mCalendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, mLocale).entrySet();
            Iterator<Map.Entry<String, Integer>> it = labels.iterator();
            mWeekLabels.clear();
            while (it.hasNext()) {
                Map.Entry<String, Integer> e = it.next();
                mWeekLabels.put(e.getValue(), e.getKey());
            }
        }
    }

    /**
     * Only the base calendar changes zone; day ids and today's id are still computed with
     * default-zone calendars.
     */
    public void setTimeZone(TimeZone timezone) {
        if (timezone != null) {
            mCalendar.setTimeZone(timezone);
        }
    }

    /**
     * Returns the instant at the first of the shown month. During an animation this is still the
     * old month until ScrollRunnable copies the target into mCalendarOffset.
     */
    public long getCurrentMonth() {
        Calendar newCal = Calendar.getInstance();
        newCal.setTimeInMillis(mCalendar.getTimeInMillis());
        newCal.add(Calendar.MONTH, mCalendarOffset);
        return newCal.getTimeInMillis();
    }

    /**
     * Values outside SUNDAY..SATURDAY are ignored. Both index helpers and drawCalendar read the
     * first weekday from mCalendar.
     */
    public void setFirstDayOfWeek(int day) {
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) return;
        mCalendar.setFirstDayOfWeek(day);
    }

    public int getFirstDayOfWeek() {
        return mCalendar.getFirstDayOfWeek();
    }

    /**
     * Converts a column index to a Calendar weekday. With Monday (2) first, index 0 gives 2, index
     * 5 gives 7 (Saturday) and index 6 gives 8 % 7 = 1 (Sunday); a result of 0 is mapped to 7.
     */
    private int getDayOfWeekByIndex(int index) {
        int day = (getFirstDayOfWeek() + index) % DAYS_IN_WEEK;
        return (day == 0) ? DAYS_IN_WEEK : day;
    }

    /**
     * Inverse of getDayOfWeekByIndex. With Monday first, Sunday (1) lies before the offset and
     * gives 7 + 1 - 2 = 6, the last column.
     */
    private int getIndexByDayOfWeek(int day) {
        int offset = getFirstDayOfWeek();
        return day >= offset ? day - offset  : DAYS_IN_WEEK + day - offset;
    }

    /**
     * Replaces the whole attribute object and flags a relayout, which takes effect at the next
     * invalidate.
     */
    public void setAttribute(int attr, DisplayAttribute displayAttribute) {
        if (attr < 0 || attr >= ATTR_MAX) return;
        mDisplayAttributes[attr] = displayAttribute;
        mRequireMeasurement = true;
    }

    public void setAttributeFont(int attr, Typeface font) {
        if (attr < 0 || attr >= ATTR_MAX) return;
        if (null != font) {
            mDisplayAttributes[attr].font = font;
        } else {
            mDisplayAttributes[attr].font = Typeface.DEFAULT;
        }
        mRequireMeasurement = true;
    }

    public void setAttributeSize(int attr, int size) {
        if (attr < 0 || attr >= ATTR_MAX) return;
        this.mDisplayAttributes[attr].size = size;
        mRequireMeasurement = true;
    }

    /**
     * A colour change does not affect sizes, so no relayout is flagged.
     */
    public void setAttributeColor(int attr, int color) {
        if (attr < 0 || attr >= ATTR_MAX) return;
        mDisplayAttributes[attr].color = color;
    }

    /**
     * A custom label overrides the locale name; storing null makes getWeekLabel fall back to the
     * locale name again.
     */
    public void setWeekLabel(int day, String label) {
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) return;
        mDayCustomLabels.put(day, label);
    }

    /**
     * Out-of-range days give an empty string; otherwise the custom label wins over the locale one.
     */
    public String getWeekLabel(int day) {
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) return "";
        String s = mDayCustomLabels.get(day);
        return (s == null) ? mWeekLabels.get(day) : s;
    }

    public void setWeekLabelColor(int day, int color) {
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) return;
        mWeekLabelColors.put(day, color);
    }

    /**
     * Days without an entry use the ATTR_WEEK_LABEL colour.
     */
    public int getWeekLabelColor(int day) {
        Integer color = mWeekLabelColors.get(day);
        return (color == null) ? mDisplayAttributes[ATTR_WEEK_LABEL].color : color;
    }

    /**
     * Keyed by day of month only, so the colour applies to that day number in whichever month is
     * drawn, neighbours during a drag included; setDate clears all entries.
     */
    public void setDayColor(int day, int color) {
        mDayColors.put(day, color);
    }

    /**
     * Precedence is per-day colour, then the weekday label colour when mDayColorSetByWeekColor is
     * on, then the ATTR_DAY colour. With defaults, an uncoloured Sunday comes out red.
     */
    public int getDayColor(int day, int dow) {
        Integer color = mDayColors.get(day);
        if (color == null) {
            if (mDayColorSetByWeekColor) {  // return default weekly color
                color = mWeekLabelColors.get(dow);
                if (null != color) {
                    return color;
                }
            }
            color = mDisplayAttributes[ATTR_DAY].color;
        }
        return (color == null) ? mDisplayAttributes[ATTR_DAY].color : color;
    }

    public void setDummyDayColor(int color) {
        mDummyDayColor = color;
    }

    public int getDummyDayColor() {
        return mDummyDayColor;
    }

    /**
     * Visibility of the month row changes the measured height, so a relayout is flagged.
     */
    public void setMonthControlVisible(boolean visible) {
        mMonthControlVisible = visible;
        mRequireMeasurement = true;
    }

    public boolean isMonthControlVisible() {
        return mMonthControlVisible;
    }

    public void setMonthLabelVisible(boolean visible) {
        mMonthLabelVisible = visible;
        mRequireMeasurement = true;
    }

    public boolean isMonthLabelVisible() {
        return mMonthLabelVisible;
    }

    public void setWeekLabelVisible(boolean visible) {
        mWeekLabelVisible = visible;
        mRequireMeasurement = true;
    }

    public boolean isWeekLabelVisible() {
        return mWeekLabelVisible;
    }

    /**
     * Switches between 7 and 8 grid columns; onMeasure divides the container width by this count.
     */
    public void setWeekNumberVisible(boolean visible) {
        mWeekNumberVisible = visible;
        if (visible) {
            mColumnsInRow = DAYS_IN_WEEK + 1;
        } else {
            mColumnsInRow = DAYS_IN_WEEK;
        }
    }

    public boolean isWeekNumberVisible() {
        return mWeekNumberVisible;
    }

    public void setDayColorWithWeekColor(boolean set) {
        mDayColorSetByWeekColor = set;
    }

    public boolean isDayColorWithWeekColor() {
        return mDayColorSetByWeekColor;
    }
    public void setTodayMarkVisible(boolean show) {
        mTodayMarkVisible = show;
    }

    public boolean isTodayMarkVisible() {
        return mTodayMarkVisible;
    }

    public void setSelectedDayMarkVisible(boolean show) {
        mSelectedDayMarkVisible = show;
    }

    public boolean isSelectedDayMarkVisible() {
        return mSelectedDayMarkVisible;
    }

    public void setEventVisible(boolean visible) {
        mEventVisible = visible;
    }

    public boolean isEventVisible() {
        return mEventVisible;
    }

    public void setFillDummyDay(boolean fill) {
        mFillDummyDay = fill;
    }

    public boolean isFillDummyDay() {
        return mFillDummyDay;
    }

    public void setMonthControlLeft(Drawable left) {
        mMonthControlLeft = left;
    }

    public void setMonthControlRight(Drawable right) {
        mMonthControlRight = right;
    }

    /**
     * View's own version is not called. The colour is painted by drawBackground, and the drawable
     * is cleared so the colour takes effect.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        mBackgroundDrawable = null;
    }

    /**
     * The drawable is stored for drawBackground, which resets its bounds to the view size on each
     * draw.
     */
    @Override
    public void setBackground(Drawable background) {
        mBackgroundDrawable = background;
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    public void setDraggingBackgroundColor(int color) {
        mDraggingBackgroundColor = color;
    }

    /**
     * Only the low byte is kept, so 0x150 becomes 0x50; onDraw adds to it an amount that grows
     * with the drag distance.
     */
    public void setDraggingBackgroundAlpha(int alpha) {
        mDraggingBackgroundAlpha = alpha & 0xff;
    }

    public void setTodayColor(int color) {
        mTodayBgColor = color;
    }

    public void setTodayDrawable(Drawable drawable) {
        mTodayDrawable = drawable;
    }

    public void setSelectedDayColor(int color) {
        mSelectedDayBgColor = color;
    }

    public void setSelectedDayDrawable(Drawable drawable) {
        mSelectedDayDrawable = drawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector first; the extra work below runs only when the
        // gesture ends.
        final int action = event.getAction();
        boolean consumed = mGestureDetector.onTouchEvent(event);

        // handle fling and go back to the previous state
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE) {
            // Lets the parent intercept touches again once this gesture is over.
            getParent().requestDisallowInterceptTouchEvent(false);
            // The release point in raw screen coordinates is tested against the hit rectangle
            // shifted by the view's on-screen location.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Rect r = new Rect();
            int [] loc = new int[2];
            getLocationOnScreen(loc);
            getHitRect(r);
            r.left += loc[0];
            r.right += loc[0];
            r.top += loc[1];
            r.bottom += loc[1];
            if (r.contains(x, y)) {
                // Inside the view, a drag that no fast fling has settled already is settled by
                // processHorizontalScroll.
                if (Math.abs(mVelocityX) < VELOCITY_THRESHOLD && (mScrolling || mScrollDistanceX > 0)) {
                    // A plain tap leaves mScrolling false and the distance 0, so it skips settling
                    // here.
                    processHorizontalScroll();
                }
            } else {
                // Released outside the view: a drag that reached the full width switches month at
                // once, with no animation, and notifies the listener; a shorter drag is settled
                // through processHorizontalScroll.
                if (mScrolling) {
                    // move
                    if (Math.abs(mScrollDistanceX) >= getWidth()) {
                        // A positive distance means the previous month was dragged fully into
                        // view.
                        if (mScrollDistanceX > 0) {
                            mCalendarOffset--;
                        } else {
                            mCalendarOffset++;
                        }
                        // The target is kept equal to the new offset so a later animation end does
                        // not move the month again.
                        mScrollTargetCalendarOffset = mCalendarOffset;
                        if (mCalendarListener != null) {
                            Calendar newCal = Calendar.getInstance();
                            newCal.setTimeInMillis(mCalendar.getTimeInMillis());
                            newCal.add(Calendar.MONTH, mCalendarOffset);
                            mCalendarListener.onMonthChanged(newCal.get(Calendar.YEAR), newCal.get(Calendar.MONTH)+1);
                        }
                        mScrolling = false;
                        mScrollDistanceX = 0;
                        invalidate();

                    } else { // roll back
                        processHorizontalScroll();
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Gives the same answer for both directions whenever horizontal scrolling is enabled and the
     * view is visible.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return mHorizontalScroll && getVisibility() == View.VISIBLE;
    }

    /**
     * Set by size and visibility setters and cleared at the end of onMeasure; while it is set,
     * invalidate also requests layout.
     */
    private boolean mRequireMeasurement;
    @Override
    public void invalidate() {
        if (mRequireMeasurement) {
            requestLayout();
        }
        super.invalidate();
    }

    /**
     * Gap in pixels between each arrow and the edge of the month row.
     */
    private final int arrowPadding = 20;

    /** 달력이 차지하는 바운더리 크기를 결정 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sums the heights the text sizes need: 2.6 times the month text size, 2.2 times the
        // weekday size and six day rows at 2.2 times the day size. If that fits, those heights are
        // used; otherwise the available height is split evenly between rows, and under AT_MOST the
        // cells are made square and fonts rescaled.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        boolean adjust = false;

        int required_height = getPaddingTop() + getPaddingBottom();
        int rows = 0;
        getWeekLabelMaxWidth();

        // With the default sizes 42, 36 and 36 these give 109, 79 and 79 px, so all rows visible
        // need 109 + 79 + 6 * 79 = 662 px plus padding.
        int monthLayoutHeight = (int) ( mDisplayAttributes[ATTR_MONTH_LABEL].size * 2.6f );
        int weekLayoutHeight = (int) ( mDisplayAttributes[ATTR_WEEK_LABEL].size * 2.2f );
        int dayLayoutHeight = (int) ( mDisplayAttributes[ATTR_DAY].size  * 2.2f );

        int eventLayoutHeight = mDisplayAttributes[ATTR_EVENT].size;

        // calculate min required size
        // 월 - left, text, right
        if (mMonthLabelVisible || mMonthControlVisible) {
            rows++;
            required_height += monthLayoutHeight;
        }

        // 요일 라벨
        if (mWeekLabelVisible) {
            rows++;
            required_height += weekLayoutHeight;
        }

        // 일자 - 6주 가정
        rows += WEEKS_IN_MONTH;
        // Six week rows are always reserved, even for months that fit in four or five.
        required_height += (dayLayoutHeight * WEEKS_IN_MONTH);

        // Enough room: the height shrinks to what is needed, and the width from the spec is kept.
        if (required_height < height) {
            mContainerWidth = width - getPaddingLeft() - getPaddingRight();
            mContainerHeight = required_height - getPaddingTop() - getPaddingBottom();

            mDayColumnWidth = mContainerWidth / mColumnsInRow;
            mMonthLabelContainerHeight = monthLayoutHeight;
            mWeekLabelContainerHeight = weekLayoutHeight;
            mDayColumnHeight = dayLayoutHeight;
            height = required_height;

        } else {
            mContainerWidth = width - getPaddingLeft() - getPaddingRight();
            mContainerHeight = height  - getPaddingTop() - getPaddingBottom();
            mDayColumnWidth = mContainerWidth / mColumnsInRow;
            // Not enough room: every row gets the same height, e.g. 600 px over 8 rows gives 75 px
            // each.
            int defaultSize = mContainerHeight / rows;
            mMonthLabelContainerHeight = defaultSize;
            mWeekLabelContainerHeight = defaultSize;
            mDayColumnHeight = defaultSize;

            // Under AT_MOST, width and height shrink to square cells whose side is the smaller of
            // column width and row height.
            defaultSize = Math.min(mDayColumnWidth, mDayColumnHeight);
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, mColumnsInRow * defaultSize);
                adjust = true;
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, defaultSize * rows);
                adjust = true;
            }

            if (adjust) {
                mContainerWidth = width - getPaddingLeft() - getPaddingRight();
                mContainerHeight = height  - getPaddingTop() - getPaddingBottom();
                mDayColumnWidth = mContainerWidth / mColumnsInRow;
                mDayColumnHeight = mContainerHeight / rows;
                // The shrunk cells get matching text sizes.
                resizeAttribute(mDayColumnWidth, mDayColumnHeight);
            }
        }

        setMeasuredDimension(width, height);
        mRequireMeasurement = false;
    }

    /**
     * A null attribute leaves the paint as it was.
     */
    private void setPaintAttribute(DisplayAttribute attr) {
        if (attr != null) {
            mPaint.setTypeface(attr.font);
            mPaint.setTextSize(attr.size);
            mPaint.setColor(attr.color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: background first, then the shown month with its header rows, which also
        // rebuilds mClickables, then the dragged neighbour on top.
        super.onDraw(canvas);
        drawBackground(canvas);
        drawCalendar(canvas, mCalendarOffset, true);

        int width = getWidth();
        if (mHorizontalScroll && mScrolling) {
            int halfWidth = width/2;
            int alpha = COLOR_BLUR;
            int prevBgColor = mDraggingBackgroundColor;
            int baseAlpha = mDraggingBackgroundAlpha;
            canvas.save();

            Rect dayRect = getWeekLabelRect();
            // The overlay starts below the weekday row, or at the day grid when there is none, so
            // the header rows stay still while the days slide.
            int dayTop = (dayRect != null) ? dayRect.bottom : getDayContainerRect().top;
            if (mScrollDistanceX > 0) {
                // Drag right by 300 with width 1000: translateX is -700, so only the right 300 px
                // of the previous month show at the left edge.
                float translateX = mScrollDistanceX - width;
                if (translateX > 0) {
                    mScrollDistanceX = width;
                    translateX = 0;
                }
                if (mScrollAlphaEffect) {
                    // With base alpha 0x50 (80), width 1000 and distance 300, alpha is 80 + 255 *
                    // 300 / 500 = 233, capped at 255 and moved into the top byte.
                    alpha = baseAlpha + (255 * mScrollDistanceX)/halfWidth;
                    alpha = alpha > 255 ? 255 : alpha;
                    alpha <<= 24;
                    alpha = alpha | (prevBgColor & 0xffffff);
                }
                mPaint.setColor(alpha);
                canvas.translate(translateX, 0);
                canvas.drawRect(0, dayTop, width, getBottom(), mPaint);
                // topContainer false draws day cells only, and since the offset differs from
                // mCalendarOffset it registers no Clickables.
                drawCalendar(canvas, mCalendarOffset - 1, false);

            } else {
                // Drag left by 300 with width 1000: translateX is 700, so the next month enters
                // from the right; alpha uses the visible part, 1000 - 700.
                float translateX = mScrollDistanceX + width;
                if (translateX < 0) {
                    mScrollDistanceX = -width;
                    translateX = 0;
                }
                if (mScrollAlphaEffect) {
                    alpha = baseAlpha + (255 * (width - ((int)translateX)))/halfWidth;
                    alpha = alpha > 255 ? 255 : alpha;
                    alpha <<= 24;
                    alpha = alpha | (prevBgColor & 0xffffff);
                }
                mPaint.setColor(alpha);
                canvas.translate(translateX, 0);
                canvas.drawRect(0, dayTop, width, getBottom(), mPaint);
                drawCalendar(canvas, mCalendarOffset + 1, false);
            }
            // Undoes the translation so later drawing is not shifted.
            canvas.restore();
        }
    }

    /**
     * Returns a new Rect on each call so callers can reshape it; null when both month label and
     * arrows are hidden.
     */
    private Rect getMonthLabelRect() {
        if (mMonthControlVisible || mMonthLabelVisible) {
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int w = mContainerWidth;
            int h = mMonthLabelContainerHeight;
            return new Rect(x, y, x+w, y+h);
        } else {
            return null;
        }
    }

    /**
     * Measures the widest weekday label and leaves mPaint set to the weekday attribute.
     */
    private int getWeekLabelMaxWidth() {
        int maxWidth = 0;

        setPaintAttribute(mDisplayAttributes[ATTR_WEEK_LABEL]);

        for (int i=Calendar.SUNDAY; i<=Calendar.SATURDAY; i++) {
            String label = getWeekLabel(i);
            int width = (int) mPaint.measureText(label);
            maxWidth = Math.max(maxWidth, width);
        }

        return maxWidth;
    }

    /**
     * Sits below the month row when that row is shown and starts one column to the right when week
     * numbers are shown; null when weekday labels are hidden.
     */
    private Rect getWeekLabelRect() {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int w = mContainerWidth;
        int h = mWeekLabelContainerHeight;
        if (mMonthControlVisible || mMonthLabelVisible) {
            y += mMonthLabelContainerHeight;
            h = mWeekLabelContainerHeight;
        }

        if (mWeekNumberVisible) {
            x = getPaddingLeft() + mDayColumnWidth;
            w -= mDayColumnWidth;
        }
        if (mWeekLabelVisible) {
            return new Rect(x, y, x + w, y + h);
        } else {
            return null;
        }
    }

    /**
     * The week-number column at the left, from below the month row down through the weekday row
     * and the day rows; null when hidden.
     */
    private Rect getWeekNumberRect() {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int w = mDayColumnWidth;
        int h = mDayColumnHeight * WEEKS_IN_MONTH;
        if (mMonthControlVisible || mMonthLabelVisible) {
            y += mMonthLabelContainerHeight;
            h = mMonthLabelContainerHeight * WEEKS_IN_MONTH;
        }

        if (mWeekLabelVisible) {
            h = mWeekLabelContainerHeight + mDayColumnHeight * WEEKS_IN_MONTH;
        }
        if (mWeekNumberVisible) {
            return new Rect(x, y, x + w, y + h);
        } else {
            return null;
        }
    }

    /** 일자가 표시될 곳을 위한 Rectangle 반환*/
    private Rect getDayContainerRect() {
        // drawCalendar uses only the left and top of this rectangle, and onDraw uses its top.
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int w = mContainerWidth;
        int h = mDayColumnHeight * WEEKS_IN_MONTH;
        if (mMonthControlVisible || mMonthLabelVisible) {
            y += mMonthLabelContainerHeight;
            h = mMonthLabelContainerHeight * WEEKS_IN_MONTH;
        }

        if (mWeekLabelVisible) {
            y += mWeekLabelContainerHeight;
            h = mWeekLabelContainerHeight * WEEKS_IN_MONTH;
        }
        if (mWeekNumberVisible) {
            x = getPaddingLeft() + mDayColumnWidth;
            w -= mDayColumnWidth;
        }
        return new Rect(x, y, x+w, y+h);
    }

    /**
     * Places the baseline so the glyph box is centred vertically: with height 100, ascent -30 and
     * descent 8, font height is 38 and the baseline lands at top + 31 + 30 = top + 61.
     */
    private void drawTextCenterAlign(Canvas canvas, String s, Rect bound, Paint paint) {
        if ((canvas == null) || (s == null) || (bound == null) || (paint == null)) return;
        int fontHeight = (int) (paint.descent() - paint.ascent());
        int centeredX = bound.left + (bound.width()/2);
        int centeredY = bound.top + (bound.height() - fontHeight)/2 - (int) paint.ascent();
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s, centeredX, centeredY, paint);
    }

    /**
     * Bounds are reset on each draw so the drawable follows size changes.
     */
    private void drawBackground(Canvas canvas) {
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            mBackgroundDrawable.draw(canvas);
        } else {
            mPaint.setColor(mBackgroundColor);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
    }

    /**
     * The rectangle is narrowed to the text width and centred, so the tap target covers only the
     * "year / month" text.
     */
    private void drawMonthLabel(Canvas canvas, Calendar cal, boolean addClickId) {
        if (mMonthLabelVisible) {
            Rect monthLabel = getMonthLabelRect();
            String yearMonth = String.format("%04d / %02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1);
            setPaintAttribute(mDisplayAttributes[ATTR_MONTH_LABEL]);
            int strWidth = (int) mPaint.measureText(yearMonth);
            monthLabel.left += (monthLabel.width()-strWidth) / 2;
            monthLabel.right = monthLabel.left + strWidth;
            drawTextCenterAlign(canvas, yearMonth, monthLabel, mPaint);

            if (addClickId) {
                Rect rect = new Rect(monthLabel);
                mClickables.add(new Clickable(Clickable.CLICKABLE_ID_MONTH, rect, mClickableListener));
            }
        }
    }

    private void drawMonthControlLeft(Canvas canvas, boolean forPressed, boolean addClickId) {
        if (mMonthControlVisible) {
            Rect monthLabel = getMonthLabelRect();
            if (mMonthControlLeft != null) {
                // A drawable arrow keeps its own width, arrowPadding in from the edge.
                monthLabel.left += arrowPadding;
                monthLabel.right = monthLabel.left + mMonthControlLeft.getIntrinsicWidth();
                mMonthControlLeft.setBounds(monthLabel);
                mMonthControlLeft.draw(canvas);
            } else {
                int width = (int) mPaint.measureText(leftArrow);
                monthLabel.left += arrowPadding;
                monthLabel.right = monthLabel.left + width;
                setPaintAttribute(mDisplayAttributes[ATTR_MONTH_LABEL]);
                drawTextCenterAlign(canvas, leftArrow, monthLabel, mPaint);
                // widen for touch
                monthLabel.left -= width * 3;
                // The text arrow's touch area grows by three arrow widths on each side, seven
                // widths in all; a drawable arrow keeps just its own width.
                monthLabel.right += width * 3;
            }

            if (addClickId) {
                Rect rect = new Rect(monthLabel);
                mClickables.add(new Clickable(Clickable.CLICKABLE_ID_LEFT_ARROW, rect, mClickableListener));
            }
        }
    }

    /**
     * Mirror of the left control, placed arrowPadding in from the right edge.
     */
    private void drawMonthControlRight(Canvas canvas, boolean forPressed, boolean addClickId) {
        if (mMonthControlVisible) {
            Rect monthLabel = getMonthLabelRect();
            if (mMonthControlRight != null) {
                monthLabel.right -= arrowPadding;
                monthLabel.left = monthLabel.right - mMonthControlRight.getIntrinsicWidth();
                mMonthControlRight.setBounds(monthLabel);
                mMonthControlRight.draw(canvas);
            } else {
                int width = (int) mPaint.measureText(rightArrow);
                monthLabel.right -= arrowPadding;
                monthLabel.left = monthLabel.right - width;
                setPaintAttribute(mDisplayAttributes[ATTR_MONTH_LABEL]);
                drawTextCenterAlign(canvas, rightArrow, monthLabel, mPaint);
                // widen for touch
                monthLabel.left -= width * 3;
                monthLabel.right += width * 3;
            }

            if (addClickId) {
                Rect rect = new Rect(monthLabel);
                mClickables.add(new Clickable(Clickable.CLICKABLE_ID_RIGHT_ARROW, rect, mClickableListener));
            }
        }
    }

    /**
     * Steps one column at a time from the weekday rectangle's left edge, colouring each label by
     * its weekday and registering the weekday constant as its id.
     */
    private void drawWeekLabel(Canvas canvas, boolean addClickId) {
        if (mWeekLabelVisible) {

            Rect row = getWeekLabelRect();
            setPaintAttribute(mDisplayAttributes[ATTR_WEEK_LABEL]);
            for (int index = 0; index < DAYS_IN_WEEK; index++) {
                int dow = getDayOfWeekByIndex(index);
                int color = getWeekLabelColor(dow);
                String label = getWeekLabel(dow);
                mPaint.setColor(color);

                if (index > 0) {
                    row.left += mDayColumnWidth;
                }

                row.right = row.left + mDayColumnWidth;
                drawTextCenterAlign(canvas, label, row, mPaint);

                if (addClickId) {
                    Rect clickRect = new Rect(row);
                    Clickable c = new Clickable(dow, clickRect, mClickableListener);
                    mClickables.add(c);
                }
            }
        }
    }

    /**
     * Fills the column with a background, puts "W" in a header cell as tall as the weekday row,
     * then one number per week row.
     */
    private void drawWeekNumber(Canvas canvas, int week, int maxWeek) {
        if (mWeekNumberVisible) {
            Rect row = getWeekNumberRect();

            // background
            mPaint.setColor(COLOR_ORANGE);
            canvas.drawRect(row,  mPaint);

            // Header
            mPaint.setColor(COLOR_GREY);
            row.bottom = row.top + mWeekLabelContainerHeight;
            drawTextCenterAlign(canvas, "W", row, mPaint);

            // Values
            row.top += mWeekLabelContainerHeight;
            for (int index = 0; index < maxWeek; index++) {
                // Week numbers count up by one from the week of the month's first day.
                String label = "" + (week+index);
                if (index > 0) {
                    row.top += mDayColumnHeight;
                }
                row.bottom = row.top + mDayColumnHeight;
                drawTextCenterAlign(canvas, label, row, mPaint);
            }
        }
    }

    private boolean isThisMonth(Calendar cal) {
        Calendar today = Calendar.getInstance();
        return (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
                && (today.get(Calendar.MONTH) == cal.get(Calendar.MONTH));
    }

    /**
     * Draws one month at monthOffset from mCalendar. The weekdays of its first and last days
     * decide how many blank cells come before and after it, and the loop places each cell by index
     * across 7 columns. For the shown month it also registers header and day Clickables.
     */
    private void drawCalendar(Canvas canvas, int monthOffset, boolean topContainer) {
        mDrawCalendar.setTimeInMillis(mCalendar.getTimeInMillis());
        if (monthOffset != 0) {
            mDrawCalendar.add(Calendar.MONTH, monthOffset);
        }
        mDrawCalendar.set(Calendar.DAY_OF_MONTH, 1);
        int year = mDrawCalendar.get(Calendar.YEAR);
        int month = mDrawCalendar.get(Calendar.MONTH) + 1;
        // Day 1's instant is saved so the calendar can be restored after probing the last day and
        // the previous month.
        long milli = mDrawCalendar.getTimeInMillis();

        int firstDayOfWeek = mCalendar.getFirstDayOfWeek();
        int firstDayOfMonth = mDrawCalendar.get(Calendar.DAY_OF_WEEK);
        int maxDays =  mDrawCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mDrawCalendar.set(Calendar.DAY_OF_MONTH, maxDays);
        int lastDayOfMonth = mDrawCalendar.get(Calendar.DAY_OF_WEEK);
        mDrawCalendar.setTimeInMillis(milli);
        // A 31-day month starting on Wednesday with Sunday first: start index 3, last day at index
        // 33 (Friday), one trailing cell, 35 boxes, 5 weeks.
        int viewSpaceStart = getIndexByDayOfWeek(firstDayOfMonth);
        int viewSpaceEnd = DAYS_IN_WEEK - getIndexByDayOfWeek(lastDayOfMonth) - 1;
        int startIndex = viewSpaceStart;
        int endIndex = viewSpaceStart + maxDays;
        int totalBox = endIndex + viewSpaceEnd;
        int maxWeek = totalBox / DAYS_IN_WEEK;

        mDrawCalendar.setTimeInMillis(milli);
        mDrawCalendar.add(Calendar.MONTH, -1);
        // The previous month's length numbers the leading cells when mFillDummyDay is set.
        int lastMonthDays =  mDrawCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mDrawCalendar.setTimeInMillis(milli);
        // Today's id uses the default time zone, like the day ids below.
        int todayId = Clickable.makeId(System.currentTimeMillis());

        // Only the shown month clears and refills mClickables; a neighbour drawn during a drag
        // leaves them alone.
        boolean currentMonth = mCalendarOffset == monthOffset;
        if (currentMonth) {
            mClickables.clear();
        }

        // Header rows are drawn only for the top container, so the sliding neighbour carries no
        // header.
        if (topContainer) {
            if (mMonthLabelVisible) {
                drawMonthLabel(canvas, mDrawCalendar, currentMonth);
            }

            if (mMonthControlVisible) {
                drawMonthControlLeft(canvas, mLeftArrowPressed, currentMonth);
                drawMonthControlRight(canvas, mRightArrowPressed, currentMonth);
            }

            if (mWeekLabelVisible) {
                drawWeekLabel(canvas, currentMonth);
            }
        }

        if (mWeekNumberVisible) {
            // Week of year of the month's first day starts the numbering.
            int calendarWeek = mDrawCalendar.get(Calendar.WEEK_OF_YEAR);
            drawWeekNumber(canvas, calendarWeek, maxWeek);
        }

        Rect row = getDayContainerRect();
        setPaintAttribute(mDisplayAttributes[ATTR_DAY]);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Without filling, the loop starts at the first real day and breaks once past the last.
        for (int day, inx = mFillDummyDay ? 0 : startIndex; inx < totalBox; inx++) {
            int week = inx / DAYS_IN_WEEK;
            // Column is index mod 7 and row is index div 7, measured from the day area's top left.
            int xpos = row.left + (inx % DAYS_IN_WEEK) * mDayColumnWidth;
            int ypos = row.top + week * mDayColumnHeight;

            int fontHeight = (int) (mPaint.descent() - mPaint.ascent());
            int centeredX = xpos + (mDayColumnWidth/2);
            int centeredY = ypos + (mDayColumnHeight - fontHeight)/2 - (int) mPaint.ascent();

            int clickId = 0;
            Rect clickRect = new Rect(xpos, ypos, xpos+mDayColumnWidth, ypos+mDayColumnHeight);

            if (mFillDummyDay) {
                if (inx < startIndex) {
                    // With start index 3 and a 30-day previous month, indexes 0, 1 and 2 show 28,
                    // 29 and 30.
                    day = lastMonthDays - (startIndex - inx) + 1;
                    int color = getDummyDayColor();
                    mPaint.setColor(color);
                } else if (inx >= endIndex) {
                    // Trailing cells count 1, 2, ... from the first index past the month.
                    day = inx - endIndex + 1;
                    int color = getDummyDayColor();
                    mPaint.setColor(color);
                } else {
                    day = inx - startIndex + 1;
                    // The weekday comes from the column index, so custom first weekdays colour
                    // correctly.
                    int color = getDayColor(day, getDayOfWeekByIndex(inx));
                    mPaint.setColor(color);
                    if (currentMonth) {
                        clickId = Clickable.makeId(year, month, day);
                        mClickables.add(new Clickable(clickId, clickRect, mClickableListener));
                    }
                }

            } else {
                if (inx < endIndex) {
                    day = inx - startIndex + 1;
                } else {
                    break;
                }
                int color = getDayColor(day, getDayOfWeekByIndex(inx));
                mPaint.setColor(color);
                if (currentMonth) {
                    clickId = Clickable.makeId(year, month, day);
                    mClickables.add(new Clickable(clickId, clickRect, mClickableListener));
                }
            }

            // clickId is non-zero only for real days of the shown month, so neither mark appears
            // on blank cells or on the dragged neighbour. The circle is drawn before the number so
            // the text stays on top, with a radius of half the shorter cell side.
            if (mTodayMarkVisible && clickId != 0 && todayId == clickId) {
                // 오늘 날짜에 원형 배경 표시
                int cx = xpos + (mDayColumnWidth / 2);
                int cy = ypos + (mDayColumnHeight / 2);
                int rw = (mDayColumnWidth > mDayColumnHeight) ? (mDayColumnHeight / 2) : ( mDayColumnWidth / 2);
                int save_color = mPaint.getColor();
                mPaint.setColor(mTodayBgColor);
                canvas.drawCircle(cx, cy, rw, mPaint);
                mPaint.setColor(save_color);
            }

            // Drawn after the today circle, so on the same day the selection colour covers it.
            if (mSelectedDayMarkVisible && clickId != 0 && mSelectedDayId == clickId) {
                // 선택된 날짜에 원형 배경 표시
                int cx = xpos + (mDayColumnWidth / 2);
                int cy = ypos + (mDayColumnHeight / 2);
                int rw = (mDayColumnWidth > mDayColumnHeight) ? (mDayColumnHeight / 2) : ( mDayColumnWidth / 2);
                int save_color = mPaint.getColor();
                mPaint.setColor(mSelectedDayBgColor);
                canvas.drawCircle(cx, cy, rw, mPaint);
                mPaint.setColor(save_color);
            }

            canvas.drawText("" + day, centeredX, centeredY, mPaint);
        }
    }

    /**
     * Scroll 을 위한 기능
     */
    private final int VELOCITY_THRESHOLD = 1000;
    /**
     * Each animation step is SCROLLING_DURATION / SCROLLING_FRAMES = 30 ms apart; a full-width
     * move takes 300 ms.
     */
    private final int SCROLLING_DURATION = 300;
    private final int SCROLLING_FRAMES = 10;
    private final int SCROLL_UPDATE_INTERVAL = SCROLLING_DURATION / SCROLLING_FRAMES;
    /**
     * Moves mScrollDistanceX in steps of 30 ms and then commits mScrollTargetCalendarOffset as the
     * shown month.
     */
    private class ScrollRunnable implements Runnable {
        int durationMillis;
        float movingDistancePerFrame;
        float lastFrameMovingDistance;
        int frameCount;
        public ScrollRunnable(int distance, int durationMillis) {
            this.durationMillis = durationMillis;
            // Distance 500 over 100 ms gives 150 px per 30 ms frame and 3 full frames, plus a 10
            // ms remainder frame of 50 px, so 4 frames move 500 px. A duration of 0 gives no
            // frames, and the first run finishes at once.
            movingDistancePerFrame = ((float)distance)/durationMillis * SCROLL_UPDATE_INTERVAL;
            frameCount = durationMillis / SCROLL_UPDATE_INTERVAL;
            int remainMilli = durationMillis % SCROLL_UPDATE_INTERVAL;
            if (remainMilli > 0) {
                frameCount++;
                lastFrameMovingDistance = ((float)distance)/durationMillis * remainMilli;
            }
        }
        @Override
        public void run() {
            if (frameCount > 0) {
                int width = getWidth();
                int scrollDelay = SCROLL_UPDATE_INTERVAL;

                if (frameCount > 1) {
                    mScrollDistanceX += (int) movingDistancePerFrame;
                } else {
                    if (lastFrameMovingDistance != 0) {
                        mScrollDistanceX += (int) lastFrameMovingDistance;
                        // The remainder frame also waits only the remaining milliseconds.
                        scrollDelay = (durationMillis % SCROLL_UPDATE_INTERVAL);
                    } else {
                        mScrollDistanceX += (int) movingDistancePerFrame;
                    }
                }
                // Each step is clamped to one view width, as in onScroll.
                if (mScrollDistanceX < -width) mScrollDistanceX = -width;
                else if (mScrollDistanceX > width) mScrollDistanceX = width;
                mScrolling = true;

                invalidate();
                frameCount--;
                // It reposts even after the last frame, so one more run with frameCount 0 does the
                // commit.
                postDelayed(this, scrollDelay);

            } else {
                // Ends the drag state, applies the target month and resets the distance, so the
                // next draw shows one month with no overlay.
                if (mScrolling) {
                    mScrolling = false;
                    mScrollDistanceX = 0;
                    if (mSelectedDayReset) {
                        mSelectedDayId = 0;
                    }
                    mCalendarOffset = mScrollTargetCalendarOffset;
                    invalidate();
                }
            }
        }
    }

    /**
     * Nothing is posted for a zero distance.
     */
    private void startScrollAnimation(int distance, int durationMillis) {
        if (distance != 0) {
            post(new ScrollRunnable(distance, durationMillis));
        }
    }

    /**
     * Velocity wins when set; otherwise more than half the width changes month and anything less
     * rolls back. With width 1000, a 600 px drag right moves to the previous month and a 400 px
     * drag snaps back.
     */
    private void processHorizontalScroll() {
        int lastTargetCalendarOffset = mScrollTargetCalendarOffset;
        if (Math.abs(mVelocityX) > VELOCITY_THRESHOLD) {
            if (mVelocityX > 0) {
                scrollToLastMonth();
            } else {
                scrollToNextMonth();
            }
        } else if (Math.abs(mScrollDistanceX) > (getWidth()/2)) {
            if (mScrollDistanceX > 0) {
                scrollToLastMonth();
            } else {
                scrollToNextMonth();
            }
        } else {
            if (mScrollDistanceX != 0) {
                scrollRollback();
            }
        }
        // Like the arrows, a swipe tells the listener the month it moves to.
        if (mCalendarListener != null && mScrollTargetCalendarOffset != lastTargetCalendarOffset) {
            Calendar newCal = Calendar.getInstance();
            newCal.setTimeInMillis(mCalendar.getTimeInMillis());
            newCal.add(Calendar.MONTH, mScrollTargetCalendarOffset);
            mCalendarListener.onMonthChanged(newCal.get(Calendar.YEAR), newCal.get(Calendar.MONTH)+1);
        }
    }

    /**
     * Animates the distance back to 0 with the target kept at the current month; time scales with
     * distance, e.g. 200 px of width 1000 takes 60 ms, two 100 px frames.
     */
    private void scrollRollback() {
        // 화면 넓이 기반으로 계산
        int fullWidth = getWidth();
        int scrollMilli = SCROLLING_DURATION;
        mScrollTargetCalendarOffset = mCalendarOffset;
        if (mScrollDistanceX > 0) { // move to left
            mScrolling = true;
            scrollMilli = (mScrollDistanceX * SCROLLING_DURATION) / fullWidth;
            startScrollAnimation(-mScrollDistanceX, scrollMilli);

        } else {    // move to right
            if (mScrollDistanceX < 0) {
                mScrolling = true;
                scrollMilli = (-mScrollDistanceX * SCROLLING_DURATION)/fullWidth;
                startScrollAnimation(-mScrollDistanceX, scrollMilli);
            }
        }
    }

    /**
     * Animates the remaining way to a full width to the right. From a 300 px drag with width 1000
     * that is 700 px in 210 ms; from an arrow tap it is 1000 px in 300 ms.
     */
    private void scrollToLastMonth() {
        int fullWidth = getWidth();
        mScrolling = true;
        mScrollTargetCalendarOffset = mCalendarOffset - 1;
        startScrollAnimation(fullWidth - mScrollDistanceX,
                (fullWidth-mScrollDistanceX)*SCROLLING_DURATION/fullWidth);
    }

    /**
     * Animates to a full width to the left. From a drag of -300 with width 1000 that is -700 px in
     * 210 ms.
     */
    private void scrollToNextMonth() {
        int fullWidth = getWidth();
        mScrolling = true;
        mScrollTargetCalendarOffset = mCalendarOffset + 1;
        startScrollAnimation(-(fullWidth+mScrollDistanceX),
                (fullWidth+mScrollDistanceX)*SCROLLING_DURATION/fullWidth);
    }

}
