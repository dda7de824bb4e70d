/*
 * Checks the library's custom views through Robolectric: a grid's cell placement, a calendar's
 * month arrows, swipes and day taps, a seek bar's height and drawing, and a text line that pads
 * itself with dots. Each test builds a view from code or from a built attribute set, gives it a
 * size through measure and layout or by showing it in an activity, then drives it with synthetic
 * touch events or text changes. Animations and posted work are settled by advancing the main
 * looper, so each assertion reads the state after the view has finished moving.
 */
package com.zenledex.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the view an exact width and lets it choose its own height, then places it at the
     * origin at its measured size, so child positions can be read straight from getLeft and
     * getTop.
     */
    private static void layout(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Adds a plain View whose only size is its minimum, so the grid sees a child of exactly width
     * by height when it wraps.
     */
    private View cell(ExGridLayout grid, int width, int height) {
        View child = new View(context);
        child.setMinimumWidth(width);
        child.setMinimumHeight(height);
        grid.addView(child);
        return child;
    }

    /**
     * With two columns and 5 between cells, the wrapped cell is the largest child, 60x30: small is
     * centred at (60-40)/2=10, (30-20)/2=5; large starts at 60+5=65; the third child wraps to row
     * two at 30+5=35. The width is 60+5+60=125.
     */
    @Test
    public void gridCentresChildrenInWrappedAndFixedCells() {
        // from XML with no row count: the default spacing is 5 and the gravity centre
        ExGridLayout grid = new ExGridLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(com.zenledex.lib.app.R.attr.egl_numColumns, "2").build());
        View small = cell(grid, 40, 20);
        View large = cell(grid, 60, 30);
        View third = cell(grid, 60, 30);

        // wrapped: cells of the largest child, 60x30
        layout(grid, 1000);
        assertEquals("10,5 65,0 0,35", small.getLeft() + "," + small.getTop() + " "
                + large.getLeft() + "," + large.getTop() + " " + third.getLeft() + "," + third.getTop());
        assertEquals(125, grid.getMeasuredWidth());

        // fixed: every child fills its 150x70 cell
        grid.setFixedColumnWidth(150);
        grid.setFixedRowHeight(70);
        // Fixed sizes need a new measure pass before they show. Then the second column starts at
        // 150+5=155, the second row at 70+5=75, and a child is stretched to the 150 cell width.
        grid.requestLayout();
        layout(grid, 1000);
        assertEquals("0,0 155,0 0,75", small.getLeft() + "," + small.getTop() + " "
                + large.getLeft() + "," + large.getTop() + " " + third.getLeft() + "," + third.getTop());
        assertEquals(150, small.getWidth());
    }

    /**
     * Sends a down and an up at the same point and instant, so the calendar sees a tap and not a
     * drag.
     */
    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // the slide to the next month ends within 300 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void calendarArrowsReportAndShowTheMonthTheyMoveTo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExCalendarView calendar = new ExCalendarView(activity);
        // drawn, so the arrows at both ends of the month label row are tappable
        List<String> months = showJanuary2024(activity, calendar);

        // 21 pixels in from the right edge at the top row lands on the right arrow, which moves to
        // the next month; getCurrentMonth then reads as the first day of that month.
        tap(calendar, calendar.getWidth() - 21, 10);
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(calendar.getCurrentMonth());
        assertEquals("2024/2/1", shown.get(Calendar.YEAR) + "/" + (shown.get(Calendar.MONTH) + 1)
                + "/" + shown.get(Calendar.DAY_OF_MONTH));

        // Two taps on the left arrow go back from February through January to December 2023. The
        // listener records months 1-based, and only month changes, since no day was tapped.
        tap(calendar, 21, 10);
        tap(calendar, 21, 10);
        assertEquals("[2024/2, 2024/1, 2023/12]", months.toString());
    }

    /** Shows January 2024 and lists the months and days it reports from then on. */
    private static List<String> showJanuary2024(Activity activity, ExCalendarView calendar) {
        // Showing the view in the activity is what gives it a size once the looper runs.
        activity.setContentView(calendar);
        Calendar jan = Calendar.getInstance();
        jan.set(2024, Calendar.JANUARY, 15);
        calendar.setDate(jan.getTimeInMillis());
        List<String> events = new ArrayList<>();
        // The listener is attached after setDate, so the jump to January itself is not recorded,
        // and the returned list starts empty.
        calendar.setOnCalendarListener(new ExCalendarView.OnCalendarListener() {
            @Override
            public void onMonthChanged(int year, int month) {
                events.add(year + "/" + month);
            }

            @Override
            public void onDayClick(int year, int month, int day) {
                events.add(year + "/" + month + "/" + day);
            }
        });
        // Layout has to run first: the bitmap is made at the view's width and height, and
        // Bitmap.createBitmap rejects a zero size.
        shadowOf(Looper.getMainLooper()).idle();
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(),
                Bitmap.Config.ARGB_8888)));
        return events;
    }

    /**
     * Sends a down, a move to the midpoint at half the time, a move to the end at the full time,
     * then an up, all at half the view's height. The time given sets the speed, so the same
     * distance reads as a fling or a slow drag.
     */
    private static void swipe(View view, int fromX, int toX, int millis) {
        long down = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, fromX, 0}, {MotionEvent.ACTION_MOVE, (fromX + toX) / 2, millis / 2},
                {MotionEvent.ACTION_MOVE, toX, millis}, {MotionEvent.ACTION_UP, toX, millis}};
        for (int[] step : steps) {
            MotionEvent event = MotionEvent.obtain(down, down + step[2], step[0], step[1], view.getHeight() / 2, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void calendarSwipesReportTheMonthTheyMoveTo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // from XML, where swiping is on by default
        ExCalendarView calendar = new ExCalendarView(activity, Robolectric.buildAttributeSet().build());
        List<String> months = showJanuary2024(activity, calendar);
        int width = calendar.getWidth();

        // Crossing nearly the whole width in 100 ms is a fast leftward fling, which moves forward
        // one month.
        swipe(calendar, width - 20, 20, 100); // a fling to the left
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(calendar.getCurrentMonth());
        assertEquals(Calendar.FEBRUARY, shown.get(Calendar.MONTH));

        // The same distance to the right over 2000 ms is a slow drag, which still moves back one
        // month, so both a fling and a drag change month.
        swipe(calendar, 20, width - 20, 2000); // a slow drag to the right
        shown.setTimeInMillis(calendar.getCurrentMonth());
        assertEquals(Calendar.JANUARY, shown.get(Calendar.MONTH));
        assertEquals("[2024/2, 2024/1]", months.toString());
    }

    /**
     * A 40x40 drawable with no shape: it draws nothing but gives the arrow a known intrinsic size.
     */
    private static ShapeDrawable arrow() {
        ShapeDrawable arrow = new ShapeDrawable();
        arrow.setIntrinsicWidth(40);
        arrow.setIntrinsicHeight(40);
        return arrow;
    }

    @Test
    public void calendarFromXmlFitsWeekNumbersAndArrowDrawablesInItsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExCalendarView calendar = new ExCalendarView(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.zenledex.lib.app.R.attr.ecv_weekNumberVisible, "true").build());
        calendar.setMonthControlLeft(arrow());
        calendar.setMonthControlRight(arrow());
        List<String> events = showJanuary2024(activity, calendar);
        int width = calendar.getWidth();

        // eight columns, week numbers first: Saturday the 6th ends the first week at the right edge
        tap(calendar, width * 15 / 16, calendar.getHeight() * 5 / 16);
        // near the right end of the month row only the right arrow is hit
        tap(calendar, width - 30, 10);
        assertEquals("[2024/1/6, 2024/2]", events.toString());
    }

    @Test
    public void seekBarWrapsItsHeightAndDrawsTrackThumbAndBackgroundInsideItself() {
        ExSeekBar bar = new ExSeekBar(context, Robolectric.buildAttributeSet()
                .addAttribute(com.zenledex.lib.app.R.attr.esb_trackHeight, "10px")
                .addAttribute(com.zenledex.lib.app.R.attr.esb_thumbRadius, "10px")
                .addAttribute(com.zenledex.lib.app.R.attr.esb_thumbWidth, "20px")
                .addAttribute(com.zenledex.lib.app.R.attr.esb_thumbHeight, "20px").build());
        // A 20-pixel thumb plus 10 pixels of top padding gives a wrapped height of 30, whether the
        // parent caps it at 500 or leaves the height unbounded.
        bar.setPadding(0, 10, 0, 0);
        int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);

        // wrap_content, under a parent's cap or in a scrolling parent: the thumb and the padding
        bar.measure(width, View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(30, bar.getMeasuredHeight());
        bar.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(30, bar.getMeasuredHeight());

        // 50 high at 5,30 in its parent: track, progress and thumb centred in the 40 below the padding
        ColorDrawable background = new ColorDrawable(Color.WHITE);
        bar.setBackground(background);
        bar.measure(width, View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // The bar is placed away from its parent's origin so that the checks below show drawing in
        // the bar's own coordinates: the content area runs from the 10 of padding to 50, so its
        // centre is 30, and a 10-high track spans 25-35.
        bar.layout(5, 30, 205, 80);
        List<String> drawn = new ArrayList<>();
        // Records only the float overloads of drawRect and drawCircle, so the list holds the track
        // rect, the progress rect and the thumb circle in drawing order.
        bar.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add("rect " + (int) top + "-" + (int) bottom);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add("circle " + (int) cy);
            }
        });
        assertEquals("[rect 25-35, rect 25-35, circle 30]", drawn.toString());
        // The background fills the bar's own 200x50 bounds, not its position 5,30 in the parent.
        assertEquals(new Rect(0, 0, 200, 50), background.getBounds());
    }

    /** Legacy graphics leave text bounds empty: give them the legacy text width, a pixel a character. */
    @Implements(Paint.class)
    public static class ShadowBoundsPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // The bounds start at 0 and are one pixel high; only their width, taken from
            // measureText, matters to the dot line.
            bounds.set(0, 0, (int) measureText(text, start, end), 1);
        }
    }

    /** TextView's paint: named too, so that a shadow an earlier test looked up for it is looked up again. */
    @Implements(TextPaint.class)
    public static class ShadowBoundsTextPaint extends ShadowBoundsPaint {
    }

    @Test
    @Config(shadows = {ShadowBoundsPaint.class, ShadowBoundsTextPaint.class})
    public void dotsFollowTheCallersTextOnEveryLayout() {
        // Each relayout must rebuild the dots from the caller's text. A second layout must not add
        // more dots to "Filter", and after setText("Mode") no dots or text from "Filter" may
        // remain.
        AutoFillDotLine line = new AutoFillDotLine(context);
        line.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        line.setText("Filter");
        layout(line, 400);
        String dotted = line.getText().toString();
        assertTrue(dotted, dotted.matches("Filter( \\.)+"));

        line.requestLayout();
        layout(line, 400);
        assertEquals(dotted, line.getText().toString());

        line.setText("Mode");
        line.requestLayout();
        layout(line, 400);
        assertTrue(line.getText().toString(), line.getText().toString().matches("Mode( \\.)+"));
    }

    @Test
    @Config(shadows = {ShadowBoundsPaint.class, ShadowBoundsTextPaint.class})
    public void aFullDottedLineMovesItsLastWordDownAndLaysOutNoMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the anonymous subclass can count layouts in a local the test can
        // reset and read.
        int[] layouts = {0};
        AutoFillDotLine line = new AutoFillDotLine(activity) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // a line whose every layout asks for another never lets the looper go idle
                assertTrue("endless layouts", ++layouts[0] < 50);
                super.onLayout(changed, left, top, right, bottom);
            }
        };
        FrameLayout frame = new FrameLayout(activity);
        // a pixel a character: the words fill all 17 pixels, and no dot fits after them
        frame.addView(line, new FrameLayout.LayoutParams(17, ViewGroup.LayoutParams.WRAP_CONTENT));
        line.setText("Filter mode is on");
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At a pixel a character the 17 characters fill the 17-pixel width, so "on" moves to a
        // second line where the dots have room. The check that follows shows the view grew to the
        // two-line layout's height.
        assertEquals("Filter mode is\non . . . . . . .", line.getText().toString());
        assertEquals(2, line.getLineCount());
        assertEquals(line.getLayout().getHeight(), line.getHeight() - line.getTotalPaddingTop() - line.getTotalPaddingBottom());

        // After the counter is reset, another 100 ms with no layouts shows the line has stopped
        // asking for new ones.
        layouts[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, layouts[0]);
    }
}
