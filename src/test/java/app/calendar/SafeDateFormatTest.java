/*
 * Checks SafeDateFormat against known Persian calendar dates, in both directions, in the
 * Asia/Tehran zone. The zone is set before each test and put back after it, so other tests keep
 * their default.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Dates shown by the screens are Persian calendar dates, computed by PersianCalendar. */
public class SafeDateFormatTest {

	private TimeZone saved;

	@Before
	public void tehran() {
		// Saved before the default is changed, so restore can put it back.
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	private static Date gregorian(int year, int month, int day, int hour, int minute) {
		// GregorianCalendar months count from 0, so month 3 becomes index 2, March. The date is
		// built in the current default zone, Tehran.
		GregorianCalendar c = new GregorianCalendar(year, month - 1, day, hour, minute);
		return c.getTime();
	}

	@Test
	public void formatsInThePersianCalendarAcrossALeapYearEnd() {
		SafeDateFormat f = new SafeDateFormat("yyyy/MM/dd HH:mm");
		assertEquals("1403/01/01 10:30", f.format(gregorian(2024, 3, 20, 10, 30)));
		// 1403 is a leap year: its last month has 30 days before 1404 begins.
		assertEquals("1403/12/30 23:59", f.format(gregorian(2025, 3, 20, 23, 59)));
		// The year changes at local midnight, one minute after the previous case.
		assertEquals("1404/01/01 00:00", f.format(gregorian(2025, 3, 21, 0, 0)));
		// 1404 is a common year: Esfand has 29 days.
		assertEquals("1404/12/29", new SafeDateFormat("yyyy/MM/dd").format(gregorian(2026, 3, 20, 12, 0)));
	}

	@Test
	public void parsesPersianDatesBackAndToleratesMissingInput() throws Exception {
		SafeDateFormat f = new SafeDateFormat("yyyy/MM/dd");
		// The parsed date is midnight in Tehran: 1 Mehr 1403 is 22 September 2024.
		assertEquals(gregorian(2024, 9, 22, 0, 0), f.parse("1403/07/01"));
		// A null date formats as an empty string, and parsing null returns null instead of
		// throwing.
		assertEquals("", f.format((Date) null));
		assertNull(f.parse(null, new java.text.ParsePosition(0)));
	}
}
