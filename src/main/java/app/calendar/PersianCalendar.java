/*
 * Converts between milliseconds and Persian dates by counting whole days from a fixed base instant
 * that the code treats as day 1 of month 0 of year 1300. A 33-year leap cycle and two month-length
 * tables drive both directions: computeFields walks forward day by day, and computeTime sums
 * years, months and days, then corrects for the time zone. add edits YEAR and MONTH through the
 * fields and smaller units by shifting milliseconds.
 */
package app.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/***
 * Java Calendar Class Implemented For Persian(Jalali) Calendar System
 * 
 * **/
public class PersianCalendar extends Calendar {

	/**
	 * A year is leap when year % 33 equals one of these values; for example 1399 % 33 is 13, so
	 * 1399 uses MONTH_LENGTHS_LEAP with a 30-day last month. Negative years never match.
	 */
	public static final int[] LEAP_YEAR_OFFSETS = { 30, 26, 22, 17, 13, 9, 5, 1 };

	public static final short[] MONTH_LENGTHS_COMMON = { 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29 };

	public static final short[] MONTH_LENGTHS_LEAP = { 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 30 };

	public PersianCalendar() {
		TimeZone.getDefault();
		setTimeInMillis(System.currentTimeMillis());
	}

	private int currentEra() {
		if (isSet(Calendar.ERA))
			return internalGet(Calendar.ERA);
		return GregorianCalendar.AD;
	}

	private short[] monthLengths(int year) {
		int cycleYear = year % 33;
		for (int offsetIndex = 0; offsetIndex < LEAP_YEAR_OFFSETS.length; offsetIndex++) {
			if (cycleYear == LEAP_YEAR_OFFSETS[offsetIndex])
				return MONTH_LENGTHS_LEAP;
		}
		return MONTH_LENGTHS_COMMON;
	}

	/**
	 * Keeps the day valid after a year or month change, e.g. day 31 moved into month 6 becomes 30.
	 */
	private void clampDayOfMonth() {
		short[] lengths = monthLengths(internalGet(YEAR));
		short monthLength = lengths[internalGet(MONTH)];
		if (internalGet(DAY_OF_MONTH) > monthLength)
			set(DAY_OF_MONTH, monthLength);
	}

	private boolean isLeapYear(int year) {
		int cycleYear = year % 33;
		for (int offsetIndex = 0; offsetIndex < LEAP_YEAR_OFFSETS.length; offsetIndex++) {
			if (cycleYear == LEAP_YEAR_OFFSETS[offsetIndex])
				return true;
		}
		return false;
	}

	@Override
	public void add(int field, int amount) {
		if (amount == 0) {
			return; // Do nothing!
		}
		if (field < 0 || field >= ZONE_OFFSET) {
			throw new IllegalArgumentException();
		}
		complete();
		long timeToSet = 0;
		switch (field) {
		case Calendar.ERA:
			int era = internalGet(Calendar.ERA) + amount;
			if (era < 0) {
				era = 0;
			}
			if (era > 1) {
				era = 1;
			}
			set(Calendar.ERA, era);
			return;
		case Calendar.YEAR:
		case Calendar.MONTH:
			if (field == Calendar.YEAR) {
				final int year = internalGet(Calendar.YEAR);
				// In BC the year counts backwards, so the amount is subtracted; crossing zero
				// flips the era, e.g. AD year 1 plus -1 gives 0, stored as year 1 with era BC.
				if (currentEra() == GregorianCalendar.AD) {
					int newyear = year + amount;
					if (newyear <= 0) {
						set(Calendar.YEAR, 1 - newyear);
						set(Calendar.ERA, GregorianCalendar.BC);
					} else {
						set(Calendar.YEAR, newyear);
					}
				} else {
					int newyear = year - amount;
					if (newyear <= 0) {
						set(Calendar.YEAR, 1 - newyear);
						set(Calendar.ERA, GregorianCalendar.AD);
					} else {
						set(Calendar.YEAR, newyear);
					}
				}
			} else {
				int month = internalGet(Calendar.MONTH) + amount;
				int year = internalGet(Calendar.YEAR);
				int yearChange = 0;
				// Floor division: month -1 gives ((-1 + 1) / 12) - 1 = -1 year and month 13 gives
				// 1 year, so negative totals borrow from the previous year.
				if (month >= 0) {
					yearChange = month / 12;
				} else {
					yearChange = ((month + 1) / 12) - 1;
				}
				if (yearChange != 0) {
					if (currentEra() == GregorianCalendar.AD) {
						final int newyear = year + yearChange;
						if (newyear <= 0) {
							set(Calendar.YEAR, 1 - newyear);
							set(Calendar.ERA, GregorianCalendar.BC);
						} else {
							set(Calendar.YEAR, newyear);
						}
					} else {
						final int newyear = year - yearChange;
						if (newyear <= 0) {
							set(Calendar.YEAR, 1 - newyear);
							set(Calendar.ERA, GregorianCalendar.AD);
						} else {
							set(Calendar.YEAR, newyear);
						}
					}
				}
				// Java % keeps the sign, so -1 % 12 is -1 and is lifted to 11 below.
				if (month >= 0) {
					month = month % 12;
				} else {
					month = month % 12;
					if (month < 0) {
						month += 12;
					}
					month += 0;
				}
				set(Calendar.MONTH, month);
			}
			clampDayOfMonth();
			return;
		case Calendar.DAY_OF_MONTH:
		case Calendar.DAY_OF_YEAR:
		case Calendar.DAY_OF_WEEK:
			// Day-level fields all shift by whole 24-hour blocks of milliseconds, so DAY_OF_WEEK
			// and DAY_OF_YEAR act exactly like DAY_OF_MONTH.
			timeToSet = getTimeInMillis() + (86400000L * amount);
			break;
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			timeToSet = getTimeInMillis() + (3600000L * amount);
			break;
		case Calendar.MINUTE:
			timeToSet = getTimeInMillis() + (60000L * amount);
			break;
		case Calendar.SECOND:
			timeToSet = getTimeInMillis() + (1000L * amount);
			break;
		case Calendar.MILLISECOND:
			timeToSet = getTimeInMillis() + amount;
			break;
		// Fields below ZONE_OFFSET without a case, such as WEEK_OF_YEAR or AM_PM, reach here.
		default:
			throw new RuntimeException("Unimplemented Operation for PersianCalendar.add(...)");
		}
		setTimeInMillis(timeToSet);
	}

	@Override
	public Object clone() {
		PersianCalendar calendar = (PersianCalendar) super.clone();
		calendar.setTime(getTime());
		return calendar;
	}

	@Override
	protected void computeFields() {
		int year = 1300;
		int month = 0;
		int offset = getTimeZone().getOffset(time);
		// ts is milliseconds since the base instant in local wall time; before the base it is
		// negative, the loop never runs and the date stays at day 1 of month 0 of 1300.
		long ts = (time - (-1539475200000L)) + offset;
		int dayOfMonth = 1;
		int dayOfYear = 1;
		short[] lengths = monthLengths(year);
		int numberOfDays = 0;
		// Advances one day per pass, rolling month and year with the current year's lengths, so
		// the cost grows with the distance from the base.
		while (ts >= 86400000L) {
			ts -= 86400000L;
			dayOfMonth++;
			dayOfMonth = (short) dayOfMonth;
			numberOfDays++;
			dayOfYear++;
			if (dayOfMonth > lengths[month]) {
				dayOfMonth = 1;
				month++;
				month = (short) month;
				if (month > 11) {
					year++;
					year = (short) year;
					dayOfMonth = 1;
					dayOfYear = 1;
					month = 0;
					lengths = monthLengths(year);
				}
			}
		}
		fields[DAY_OF_MONTH] = dayOfMonth;
		fields[DAY_OF_YEAR] = dayOfYear;
		fields[MONTH] = month;
		fields[YEAR] = year;
		/* Day Of Week */
		fields[DAY_OF_WEEK] = 1 + ((1 + numberOfDays) % 7);
		/* Calculate Time */
		fields[HOUR_OF_DAY] = (int) (ts / 3600000);
		long t2 = ts % 3600000;
		fields[MINUTE] = (int) (t2 / 60000);
		t2 = t2 % 60000;
		fields[SECOND] = (int) (t2) / 1000;
		fields[MILLISECOND] = (int) (ts) % 1000;
	}

	@Override
	protected void computeTime() {
		int dayOfMonth = fields[DAY_OF_MONTH];
		int month = fields[MONTH];
		int year = fields[YEAR];
		// An out-of-range day is clamped to the month's last day instead of carried into the next
		// month.
		if (dayOfMonth > monthLengths(year)[month]) {
			dayOfMonth = monthLengths(year)[month];
		}
		long res = 0;
		// Each year since 1300 adds 365 days and the loop adds one more per leap year, e.g. year
		// 1302 adds 730 days plus 1 for 1300, which is leap since 1300 % 33 is 13.
		res += (year - 1300) * 86400000L * 365;
		for (int i = 1300; i < year; i++) {
			if (isLeapYear(i)) {
				res += 86400000L;
			}
		}
		res += -1539475200000L;
		short[] lengths = monthLengths(year);
		for (int i = 0; i < month; i++) {
			res += lengths[i] * 86400000L;
		}
		res += (dayOfMonth - 1) * 86400000L;
		res += fields[HOUR_OF_DAY] * 3600000;
		res += fields[MINUTE] * 60000;
		res += fields[SECOND] * 1000;
		res += fields[MILLISECOND];
		time = res;
		// The sum is local wall time; subtracting the smaller of the offset at that instant and
		// the offset one offset earlier turns it into UTC, e.g. a steady offset of 3600000 moves
		// it back one hour.
		long offset = getTimeZone().getOffset(time);
		long dstOffset = getTimeZone().getOffset(time - offset);
		long smallerOffset = Math.min(dstOffset, offset);
		time = (time + (-smallerOffset));
	}

	@Override
	public int getActualMaximum(int field) {
		if (field == DAY_OF_MONTH) {
			return monthLengths(get(YEAR))[get(MONTH)];
		}
		return super.getActualMaximum(field);
	}

	/**
	 * This and the three limits below return 0 for every field.
	 */
	@Override
	public int getGreatestMinimum(int field) {
		return 0;
	}

	@Override
	public int getLeastMaximum(int field) {
		return 0;
	}

	@Override
	public int getMaximum(int field) {
		return 0;
	}

	@Override
	public int getMinimum(int field) {
		return 0;
	}

	@Override
	public void roll(int field, boolean up) {
	}

}
