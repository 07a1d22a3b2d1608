/*
 * Implements the scheduler contract with Quartz's CronExpression. Both methods parse the
 * expression again on each call, keep nothing between calls, and report bad syntax as
 * ParseException.
 */
package com.ixtero.rhapsody.taskscheduler.spi;

import com.ixtero.rhapsody.taskscheduler.TaskSchedulerService;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

/**
 * Reads cron expressions with Quartz.
 */
public class TaskSchedulerServiceImpl implements TaskSchedulerService {

	@Override
	public void validateCronString(final String cronExpression) throws ParseException {

		CronExpression.validateExpression(cronExpression);

	}

	@Override
	public Date getNextValidTimeAfter(final String cronExpression, final Date date) throws ParseException {

		// Quartz returns null when the expression has no matching time after the date.
		return new CronExpression(cronExpression).getNextValidTimeAfter(date);

	}

}
