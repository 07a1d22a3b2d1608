/*
 * Contract for checking a cron expression and computing its next matching time after a given date.
 */
package com.ixtero.rhapsody.taskscheduler;

import java.text.ParseException;
import java.util.Date;

public interface TaskSchedulerService {

	void validateCronString(String cronExpression) throws ParseException;

	Date getNextValidTimeAfter(String cronExpression, Date date) throws ParseException;

}
