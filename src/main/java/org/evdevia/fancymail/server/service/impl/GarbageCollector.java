/*
 * Purges old mails and SMSes once a day on a java.util.Timer. start creates the timer and
 * schedules a single CleanupTask at the next occurrence of timeOfDay. Each run deletes records
 * older than monthsToKeep months and then schedules the following run, so at most one task is
 * pending at a time. Configuration setters should be called before start, because minutesOfDay is
 * only read when a run is scheduled; stop cancels the timer and any pending run.
 */
package org.evdevia.fancymail.server.service.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.evdevia.fancymail.server.service.EMailService;
import org.evdevia.fancymail.server.service.SMSService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarbageCollector {
	private static final Logger log = LoggerFactory.getLogger(GarbageCollector.class);

	/**
	 * The mail and SMS purges are caught separately, so an SMS purge still runs after the mail
	 * purge fails. Catching Throwable keeps the Timer thread alive, because an exception that
	 * escapes a TimerTask ends that thread and every later run.
	 */
	private class CleanupTask extends TimerTask {
		@Override
		public void run() {
			// The watermark is midnight of the current day moved back monthsToKeep months;
			// milliseconds are not cleared.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.add(Calendar.MONTH, -monthsToKeep);
			Date watermark = c.getTime();
			
			if (log.isDebugEnabled())
				log.debug("Garbage collecting mails generated before  [" + watermark + "]...");
			try {
				int n = mailService.deleteOutdatedEMails(watermark);
				if (n == 1) {
					log.info("Successfully garbage collected [1] mail generated before  [" + watermark + "].");
				} else if (n > 1) { 
					log.info("Successfully garbage collected [" + n + "] mails generated before  [" + watermark + "].");
				} else if (log.isDebugEnabled()) {
					log.debug("No mails found, which have been generated before [" + watermark + "].");
				}
			} catch (Throwable e) {
				log.error("Error garbage collecting mails generated before  [" + watermark + "]", e);
			}
			
			if (log.isDebugEnabled())
				log.debug("Garbage collecting SMSes generated before  [" + watermark + "]...");
			try {
				int n = smsService.deleteOutdatedSMSs(watermark);
				if (n == 1) {
					log.info("Successfully garbage collected [1] SMS generated before  [" + watermark + "].");
				} else if (n > 1) { 
					log.info("Successfully garbage collected [" + n + "] SMSes generated before  [" + watermark + "].");
				} else if (log.isDebugEnabled()) {
					log.debug("No SMSes found, which have been generated before [" + watermark + "].");
				}
			} catch (Throwable e) {
				log.error("Error garbage collecting SMSes generated before  [" + watermark + "]", e);
			}

			// The next run is scheduled only after both purges, so runs never overlap.
			scheduleCleanupTask();
		}

	}

	private String timeOfDay = "0:00";

	/**
	 * Minutes after midnight parsed from timeOfDay; the default 0 matches "0:00".
	 */
	private int minutesOfDay;

	private int monthsToKeep = 36;

	private Timer timer;

	private EMailService mailService;

	private SMSService smsService;
	
	/**
	 * Example: "2:30" gives minutesOfDay 150, so the target is 02:30:00 today in the default time
	 * zone, or tomorrow if that time has already passed. A run firing at its own target therefore
	 * always schedules the next day.
	 */
	private void scheduleCleanupTask() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60);
		c.set(Calendar.MINUTE, minutesOfDay % 60);
		c.set(Calendar.SECOND, 0);
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		Date date = c.getTime();
		log.info("Scheduling next garbage collector run at [" + date + "].");
		timer.schedule(new CleanupTask(), date);
	}

	public void start() {
        timer = new Timer();
        scheduleCleanupTask();
	}

	/**
	 * Calling stop before start, or calling it twice, does nothing.
	 */
	public void stop() {
		if (timer == null)
			return;
		timer.cancel();
        timer = null;
	}

	public String getTimeOfDay() {
		return timeOfDay;
	}

	/**
	 * "7:05" gives 425 minutes. The split limit 2 makes "1:2:3" yield "1" and "2:3", so parseInt
	 * throws NumberFormatException, as it does for any non-numeric part. The fields change only
	 * after all checks pass.
	 */
	public void setTimeOfDay(String timeOfDay) {
		String[] parts = timeOfDay.split(":", 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Invalid time of day [" + timeOfDay + "] sepcified.");
		}
		int hh = Integer.parseInt(parts[0]);
		int mm = Integer.parseInt(parts[1]);
		if (hh < 0 || hh > 23 || mm < 0 || mm > 59) {
			throw new IllegalArgumentException("Invalid time of day [" + timeOfDay + "] sepcified.");
		}
		minutesOfDay = hh * 60 + mm;
		this.timeOfDay = timeOfDay;
	}

	public int getMonthsToKeep() {
		return monthsToKeep;
	}

	/**
	 * Read at every run, so a change applies from the next purge on.
	 */
	public void setMonthsToKeep(int monthsToKeep) {
		this.monthsToKeep = monthsToKeep;
	}

	public EMailService getMailService() {
		return mailService;
	}

	public void setMailService(EMailService mailService) {
		this.mailService = mailService;
	}

	public void setSmsService(SMSService smsService) {
		this.smsService = smsService;
	}

}
