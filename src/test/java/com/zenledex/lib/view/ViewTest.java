package com.zenledex.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

    private static void layout(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private View cell(ExGridLayout grid, int width, int height) {
        View child = new View(context);
        child.setMinimumWidth(width);
        child.setMinimumHeight(height);
        grid.addView(child);
        return child;
    }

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
        grid.requestLayout();
        layout(grid, 1000);
        assertEquals("0,0 155,0 0,75", small.getLeft() + "," + small.getTop() + " "
                + large.getLeft() + "," + large.getTop() + " " + third.getLeft() + "," + third.getTop());
        assertEquals(150, small.getWidth());
    }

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
        activity.setContentView(calendar);
        Calendar jan = Calendar.getInstance();
        jan.set(2024, Calendar.JANUARY, 15);
        calendar.setDate(jan.getTimeInMillis());
        List<String> months = new ArrayList<>();
        calendar.setOnCalendarListener(new ExCalendarView.OnCalendarListener() {
            @Override
            public void onMonthChanged(int year, int month) {
                months.add(year + "/" + month);
            }

            @Override
            public void onDayClick(int year, int month, int day) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // drawing makes the arrows at both ends of the month label row tappable
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(),
                Bitmap.Config.ARGB_8888)));

        tap(calendar, calendar.getWidth() - 21, 10);
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(calendar.getCurrentMonth());
        assertEquals("2024/2/1", shown.get(Calendar.YEAR) + "/" + (shown.get(Calendar.MONTH) + 1)
                + "/" + shown.get(Calendar.DAY_OF_MONTH));

        tap(calendar, 21, 10);
        tap(calendar, 21, 10);
        assertEquals("[2024/2, 2024/1, 2023/12]", months.toString());
    }

    /** Legacy graphics leave text bounds empty: give them the legacy text width, a pixel a character. */
    @Implements(Paint.class)
    public static class ShadowBoundsPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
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
}
