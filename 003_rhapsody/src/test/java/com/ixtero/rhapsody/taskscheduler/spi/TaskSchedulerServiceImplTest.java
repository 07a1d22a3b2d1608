/*
 * Checks cron handling through Quartz: a bad expression is refused, and a daily noon expression
 * gives the same day's noon.
 */
package com.ixtero.rhapsody.taskscheduler.spi;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class TaskSchedulerServiceImplTest {

	private final TaskSchedulerServiceImpl service = new TaskSchedulerServiceImpl();

	@Test(expected = ParseException.class)
	public void refusesABadExpression() throws Exception {

		// The hour field 25 is out of range, so validation throws ParseException.
		service.validateCronString("0 0 25 * * ?");

	}

	@Test
	public void givesTheNextTimeOfAGoodExpression() throws Exception {

		final Date from = new GregorianCalendar(2024, Calendar.MARCH, 1, 10, 30).getTime();
		service.validateCronString("0 0 12 * * ?");
		// From 10:30, the next noon is 12:00 on the same day. Both sides use the default time
		// zone.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1, 12, 0).getTime(), service.getNextValidTimeAfter("0 0 12 * * ?", from));

	}

}
