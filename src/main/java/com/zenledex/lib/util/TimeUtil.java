/*
 * Computes millisecond ranges for hours, days, weeks, months and years in a chosen time zone, and
 * formats and parses times as text. Each range is a TimeBound whose end is inclusive, one
 * millisecond before the next period begins. The day, week, month and year methods take a Calendar
 * in the zone and clear its time with zeroTime. They then move it to the period's first day and
 * add one period to find the end. The Local and UTC variants pass the default or GMT zone into the
 * same methods, and TimeDuration splits a length of time into day, hour, minute and second parts
 * for display.
 */
package com.zenledex.lib.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil
{
	/**
	 * Each unit is built from the one below, so DAY_IN_MILLIS is 1000*60*60*24 = 86,400,000; the
	 * millisecond constants are long, so multiplying them by int counts is done in long
	 * arithmetic.
	 */
	public static final long SECOND_IN_MILLIS = 1000;
	public static final int MINUTE_IN_SECONDS = 60;
	public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * MINUTE_IN_SECONDS;
	public static final int HOUR_IN_MINUTES = 60; 
	public static final long HOUR_IN_MILLIS =  MINUTE_IN_MILLIS * HOUR_IN_MINUTES;
	public static final int DAY_IN_HOURS = 24; 
	public static final long DAY_IN_MILLIS =  HOUR_IN_MILLIS * DAY_IN_HOURS;
	public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
	
	
	public static TimeZone getUTCTimeZone() {
        return TimeZone.getTimeZone("GMT");
	}
	
	public static TimeZone getLocalTimeZone() {
        return TimeZone.getDefault();
	}
	
	/**
	 * Clears only the time-of-day fields and keeps the date; a null calendar is ignored, and the
	 * new millisecond value is computed when the calendar is next read.
	 */
	final public static void zeroTime(Calendar cal) {
		if (cal != null) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
	}

    /**
     *
     * @param tms 任意時刻的毫秒值
     * @return 毫秒值為start~end的一小時區間
     */
    final public static TimeBound getHourBoundMillis(long tms) {
		// Rounds down to a whole hour counted from the epoch, so the hour is aligned to UTC, not
		// to the local zone; for tms = 5,400,000 (01:30 UTC) the bound is [3,600,000, 7,199,999].
		long startMillis = tms ;
		startMillis = startMillis - startMillis % HOUR_IN_MILLIS;

        return new TimeBound(startMillis, startMillis + HOUR_IN_MILLIS-1);
	}

    /**
     *
     * @return 毫秒值為start~end的一小時區間
     */
    final public static TimeBound getCurrentHourBoundMillis() {
        long currentMillis = System.currentTimeMillis();
        return getHourBoundMillis(currentMillis);
    }


    /**
     * Splits a span into one bound per calendar day of tz, with the outer bounds clipped to the
     * span; a null zone means the default zone, and equal endpoints give a single bound [s, s].
     */
    final public static ArrayList<TimeBound> getDayBounds(TimeZone tz, long startTms, long endTms) {

        ArrayList<TimeBound> result = new ArrayList<TimeBound>();

        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        Calendar cal = Calendar.getInstance(tz);

        long s, e;
        // Reversed arguments are swapped, so both orders give the same list.
        if (startTms <= endTms) {
            s = startTms;
            e = endTms;
        } else {
            s = endTms;
            e = startTms;
        }
        do {
            cal.setTimeInMillis(s);
            zeroTime(cal);
            final long dayStart = s;
            // Only the first bound starts at s itself. Each later bound starts at the millisecond
            // after the previous end, which is that zone's midnight. For example, 10:00 day 1 to
            // 05:00 day 3 gives [10:00, 23:59:59.999], the whole of day 2, then [00:00, 05:00].
            // The next midnight comes from the calendar, so 23- and 25-hour days end at their own.
            cal.add(Calendar.DATE, 1);
            // Subtracting 1 keeps each bound inclusive and leaves no overlap with the next bound.
            long dayEnd = cal.getTimeInMillis() -1;
            if (dayEnd > e) {
                dayEnd = e;
            }
            result.add(new TimeBound(dayStart, dayEnd));
            // The loop always adds at least one bound and stops once a bound reaches e.
            if (dayEnd >= e) {
                break;
            }
            s = dayEnd+1;
        } while (true);
        return result;
    }

	/**
	 * Returns the whole zone day containing tms, whatever the time within it, with a null zone
	 * treated as the default zone; 15:00 gives [00:00:00.000, 23:59:59.999] of that day.
	 */
	final public static TimeBound getDayBoundMillis(TimeZone tz, long tms) {
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(tms);
		zeroTime(cal);
		long startMillis = cal.getTimeInMillis();
		// The end comes from the next midnight, so days whose length differs are covered exactly.
		cal.add(Calendar.DATE, 1);
		return new TimeBound(startMillis, cal.getTimeInMillis()-1);
	}
	
	final public static TimeBound getTodayBoundMillis(TimeZone tz) {
		long currentMillis = System.currentTimeMillis();
		return getDayBoundMillis(tz, currentMillis);
	}

	/**
	 * Uses the current time. Setting DAY_OF_WEEK to the calendar's first day of the week moves
	 * back within the current week; with Sunday first, a Wednesday gives the preceding Sunday's
	 * midnight. The end is 7 calendar days later, minus 1 ms.
	 */
	final public static TimeBound getWeekBoundMillis(TimeZone tz) {
		Calendar cal = Calendar.getInstance(tz);
		
		zeroTime(cal);

		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

		long startTimeMillis = cal.getTimeInMillis();

		cal.add(Calendar.DATE, 7);
		return new TimeBound(startTimeMillis, cal.getTimeInMillis()-1);
	}
	
	/**
	 * Covers the current month, from midnight on day 1 to the instant before day 1 of the next
	 * month, so a 30-day month spans 30 calendar days.
	 */
	final public static TimeBound getMonthBoundMillis(TimeZone tz) {
		Calendar cal = Calendar.getInstance(tz);
		
		zeroTime(cal);
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		long startMonthMillis = cal.getTimeInMillis();
		
		cal.add(Calendar.MONTH, 1);
		
		long endMonthMillis = cal.getTimeInMillis() - 1;

		return new TimeBound(startMonthMillis, endMonthMillis);
	}
	
	
	/**
	 * Covers the current year, from midnight on its first day to the instant before the next year
	 * starts, so leap years get their extra day.
	 */
	final public static TimeBound getYearBoundMillis(TimeZone tz) {
		Calendar cal = Calendar.getInstance(tz);
		
		zeroTime(cal);

		cal.set(Calendar.DAY_OF_YEAR, 1);
	
		long startYearMillis = cal.getTimeInMillis();
		
		cal.add(Calendar.YEAR, 1);
		
		long endYearMillis = cal.getTimeInMillis() - 1;

		return new TimeBound(startYearMillis, endYearMillis);
	}
	
	/**
	 * The helpers below only fix the zone, either the device default or GMT, and pass it to the
	 * general methods.
	 */
	final public static TimeBound getLocalDayBound(long curMillis) {
		return getDayBoundMillis(TimeZone.getDefault(), curMillis);
	}

    final public static ArrayList<TimeBound> getLocalDayBounds(long startTms, long endTms) {
        return getDayBounds(TimeZone.getDefault(), startTms, endTms);
    }

	final public static TimeBound getLocalTodayBoundMillis() {
		return getTodayBoundMillis(TimeZone.getDefault());
	}
	final public static TimeBound getLocalWeekBoundMillis() {
		return getWeekBoundMillis(TimeZone.getDefault());
	}
	final public static TimeBound getLocalMonthBoundMillis() {
		return getMonthBoundMillis(TimeZone.getDefault());
	}

	final public static TimeBound getLocalYearBoundMillis() {
		return getYearBoundMillis(TimeZone.getDefault());
	}
	
	final public static ArrayList<TimeBound> getUTCDayBounds(long startTms, long endTms) {
		return getDayBounds(getUTCTimeZone(), startTms, endTms);
	}
	
	final public static TimeBound getUTCTodayBoundMillis() {
		return getTodayBoundMillis(getUTCTimeZone());
	}
	final public static TimeBound getUTCWeekBoundMillis() {
		return getWeekBoundMillis(getUTCTimeZone());
	}
	final public static TimeBound getUTCMonthBoundMillis() {
		return getMonthBoundMillis(getUTCTimeZone());
	}

	final public static TimeBound getUTCYearBoundMillis() {
		return getYearBoundMillis(getUTCTimeZone());
	}

	/**
	 * 取得預設時區的時間與UTC時間差異(時)
	 * 
	 * @return 時與UTC的時間差異數值
	 */
	public static int getLocalTimeZoneOffsetHours() {
		// Integer division truncates toward zero, so an offset of +5:30 (19,800,000 ms) gives 5
		// and -3:30 gives -3.
		return (int) (getLocalTimeZoneOffsetMillis() /HOUR_IN_MILLIS);
	}

	/**
	 * 取得預設時區的時間與UTC時間差異(毫秒)
	 * 
	 * @return 毫秒與UTC的時間差異數值
	 */
	public static long getLocalTimeZoneOffsetMillis() {
		// The raw offset leaves out daylight saving, so during summer time it is one hour less
		// than the actual difference in zones that shift.
		return TimeZone.getDefault().getRawOffset();
	}

	
	
	/**
	 * 設定某一日的時間, 取日期的部份不管, 只保留時分秒, 轉換成該日00:00:00的毫秒值
	 *  
	 * @param c 某時刻
	 * @return 某日時刻轉換成該日00:00:00的毫秒值
	 */
	public static long getTimeMillisOfDay(Calendar c) {
		// Adds up the wall-clock fields and ignores the date; 01:02:03.004 gives 3,600,000 +
		// 120,000 + 3,000 + 4 = 3,723,004.
		long timeInMillis = 0;

		timeInMillis += c.get(Calendar.HOUR_OF_DAY) * HOUR_IN_MILLIS;
		timeInMillis += c.get(Calendar.MINUTE) * MINUTE_IN_MILLIS;
		timeInMillis += c.get(Calendar.SECOND) * SECOND_IN_MILLIS;
		timeInMillis += c.get(Calendar.MILLISECOND);

		return timeInMillis;

	}

	/**
	 * 依指定格式解析時間字串
	 *  
	 * @param dateString 時間字串
	 * @param format 時間格式
	 * @return 時間的毫秒值, 解析失敗時為0
	 */
	public static long getTimeMillis(String dateString, String format) {

        // Parses in the device's default zone and locale, because no zone is set on the formatter.
        SimpleDateFormat f = new SimpleDateFormat(format);
        long timeMillis = 0;
        try {
            Date dt = f.parse(dateString);
            timeMillis = dt.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            timeMillis = 0;
        }
        return timeMillis;
	
	}

	public static String toString(long timeMillis) {
		// Uses a 24-hour pattern in the default zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return f.format(timeMillis);
	}

    public static String toString(long timeMillis, String strFormat) {
        // strFormat is read by Android's DateFormat rules, not SimpleDateFormat's, and the time is
        // shown in the default zone.
        return DateFormat.format(strFormat, new java.util.Date(timeMillis)).toString();
    }

    public static String toString(long timeMillis, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        f.setTimeZone(tz);
        return f.format(timeMillis);
    }

    public static String toString(long timeMillis, String strFormat, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(strFormat);
        // A null zone falls back to the default zone, as in the overload above.
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        f.setTimeZone(tz);
        return f.format(timeMillis);
    }


    public static long getTimeMillis(int hours, int minutes, int seconds) {
        long result;

        // No range check is done, so hours of 24 or more simply add up; (1, 30, 0) gives
        // 5,400,000.
        result = hours * HOUR_IN_MILLIS + minutes * MINUTE_IN_MILLIS + seconds * SECOND_IN_MILLIS ;
        return result;
    }

    /**
     * Fixed once at construction; days is the total count and the other fields are remainders
     * below the next unit.
     */
    public static class TimeDuration {
		private long timeMillis;
		private int days;
		private int hours;
		private int minutes;;
		private int seconds;;
		
		public TimeDuration(long milliseconds) {
			this.timeMillis = milliseconds;
			// For example 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
			days = (int) (timeMillis / DAY_IN_MILLIS);
			hours = (int) ((timeMillis / HOUR_IN_MILLIS) % DAY_IN_HOURS);
			minutes = (int) ((timeMillis / MINUTE_IN_MILLIS) % HOUR_IN_MINUTES );
			seconds = (int) ((timeMillis / SECOND_IN_MILLIS)) % MINUTE_IN_SECONDS;
		}

        /**
         * Unit strings are joined into the format pattern, so a unit containing % would be read as
         * a format specifier. With any days present the output is total hours and minutes, or just
         * hours above 100; 5 days 3 hours gives 123 hours. Seconds appear only when there are no
         * hours or days, and zero or negative lengths end in the seconds branch.
         */
        public String getDisplayTime(String hourUnitString, String minuteUnitString, String secondUnitString) {
            String result;
            if (days > 0) {
                int totalHours = days * DAY_IN_HOURS + hours;
                if (totalHours > 100) {

                    result = String.format("%d" + hourUnitString, totalHours);
                } else {
                    result = String.format("%d" + hourUnitString + " %d" + minuteUnitString, totalHours, minutes);
                }
            } else if (hours > 0) {
                result = String.format("%d" + hourUnitString + " %d" + minuteUnitString, hours, minutes);
            } else if (minutes > 0){
                if (seconds > 0) {
                    result = String.format("%d" + minuteUnitString + " %d" + secondUnitString, minutes, seconds);
                } else {
                    result = String.format("%d" + minuteUnitString, minutes);
                }
            } else {
                result = String.format("%d" + secondUnitString, seconds);
            }



            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append("TimeDuration{");
            sb.append("timeMillis=").append(timeMillis);
            sb.append(", days=").append(days);
            sb.append(", hours=").append(hours);
            sb.append(", minutes=").append(minutes);
            sb.append(", seconds=").append(seconds);
            sb.append('}');
            return sb.toString();
        }

        public int getDays() {
			return days;
		}

		public int getHours() {
			return hours;
		}

		public int getMinutes() {
			return minutes;
		}

		public int getSeconds() {
			return seconds;
		}

        /**
         * Computes the same split as the constructor and toString without building an object.
         */
        public static String toString(long timeMillis) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("TimeDuration{");
        sb.append("timeMillis=").append(timeMillis);
        sb.append(", days=").append((int) (timeMillis / DAY_IN_MILLIS));
        sb.append(", hours=").append((int) ((timeMillis / HOUR_IN_MILLIS) % DAY_IN_HOURS));
        sb.append(", minutes=").append((int) ((timeMillis / MINUTE_IN_MILLIS) % HOUR_IN_MINUTES));
        sb.append(", seconds=").append((int) ((timeMillis / SECOND_IN_MILLIS)) % MINUTE_IN_SECONDS);
        sb.append('}');
        return sb.toString();
    }

    }

	/**
	 * A mutable range of epoch milliseconds that includes both from and to.
	 */
	public static class TimeBound {
		private long from;
		private long to;
		public TimeBound(long from, long to) {

			this.from = from;
			this.to = to;
		}
		
		@Override
		public String toString() {
			// Both ends are shown in the default zone, followed by the raw millisecond values.
			return TimeUtil.toString(from) + "~" + TimeUtil.toString(to) +
					", milliseconds " + from + "~" + to;
		}

        /**
         * One Date is reused for both ends by resetting its time after the first format.
         */
        public String toDateTimeString() {
            Date fromDate = new Date(from);
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String result = f.format(fromDate);
            fromDate.setTime(to);
            result = result + "~"+ f.format(fromDate);
            return result;
        }

		public long getFrom() {
			return from;
		}
		
		public void setFrom(long from) {
			this.from = from;
		}

		public long getTo() {
			return to;
		}

		public void setTo(long to) {
			this.to = to;
		}

        /**
         * Both ends count as inside the bound.
         */
        public boolean isInBound(long timeMillis) {
            return (timeMillis >= from && timeMillis <= to);
        }

	}

}
