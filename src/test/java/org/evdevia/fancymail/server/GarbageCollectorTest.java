/*
 * Tests the server's scheduled purge, which the settings gc.timeOfDay and gc.monthsToKeep control.
 * A malformed time of day must make startup throw IllegalArgumentException. A run scheduled one
 * minute ahead must delete the SMS and e-mail rows whose CREATED lies beyond the kept months and
 * leave newer rows alone.
 */
package org.evdevia.fancymail.server;

import static org.evdevia.fancymail.server.TestServer.number;
import static org.evdevia.fancymail.server.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalTime;
import java.util.List;

import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;
import org.junit.jupiter.api.Test;

class GarbageCollectorTest {

	@Test
	void badTimeOfDayIsRefused() throws Exception {
		TestServer.clean();
		// The four values cover an hour out of range, a minute out of range, a missing minute part
		// and fields that are not numbers.
		for (String time : List.of("24:00", "7:60", "7", "a:b"))
			assertThrows(IllegalArgumentException.class, () -> TestServer.start("gc.timeOfDay=" + time));
	}

	@Test
	void dailyRunPurgesOldMessages() throws Exception {
		TestServer.clean();
		// At 7:59:57, plusMinutes(1) would schedule the run for 8:00, three seconds away, before
		// the rows below are inserted and backdated; the wait pushes the start into a fresh
		// minute.
		if (LocalTime.now().getSecond() > 55)
			Thread.sleep(5000);
		LocalTime next = LocalTime.now().plusMinutes(1);
		// The time is written without zero padding, such as "9:5", so the server must accept
		// single-digit fields.
		Server server = TestServer.start("gc.timeOfDay=" + next.getHour() + ":" + next.getMinute(), "gc.monthsToKeep=1");
		try {
			EMailSenderDTO mailSender = new EMailSenderDTO();
			mailSender.setAddress("news@example.org");
			server.getMailService().insertSender(mailSender);
			EMailDTO mail = new EMailDTO();
			mail.setSender("news@example.org");
			mail.setSubject("Subject");
			mail.setBody("Body");
			server.getMailService().insertEMail(mail);
			// The same DTO stored twice gives two EMAIL rows; only the lower ID is backdated
			// below, so exactly one must survive.
			server.getMailService().insertEMail(mail);
			SMSSenderDTO smsSender = new SMSSenderDTO();
			smsSender.setSourceNumber("+100");
			server.getSmsService().insertSender(smsSender);
			SMSDTO sms = new SMSDTO();
			sms.setSender("+100");
			sms.setText("Text");
			sms.setDestinations(List.of());
			server.getSmsService().insertSMS(sms);
			sql("update EMAIL set CREATED = '2001-01-01' where ID = (select min(ID) from EMAIL)", "update SMS set CREATED = '2001-01-01'");
			// Polls for at most 150 × 500 ms = 75 s, which covers a run due within about 65 s, and
			// stops as soon as the SMS table is empty.
			for (int i = 0; i < 150 && number("select count(*) from SMS") > 0; i++)
				Thread.sleep(500);
			assertEquals(0, number("select count(*) from SMS"));
			assertEquals(1, number("select count(*) from EMAIL"));
		} finally {
			// Stops the server even when an assertion fails, so it does not outlive the test.
			server.stop();
		}
	}
}
