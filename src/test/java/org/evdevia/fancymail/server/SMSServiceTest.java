/*
 * Exercises SMSService against the real test database. It covers senders, storing an SMS with its
 * destinations, the batching in getSMSesToSend, the status after send reports and retries, queries
 * by date range, sender and recipient, and deletion of old messages. Each test calls start with
 * its property overrides, which empties the database and adds sender +100 "News", and stop closes
 * the server after each test. STATUS is read straight from the table: in these tests 1 is new, 2
 * sent, 3 failed and due for retry, 4 failed for good and 99 claimed for sending.
 */
package org.evdevia.fancymail.server;

import static org.evdevia.fancymail.server.TestServer.number;
import static org.evdevia.fancymail.server.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSDestinationDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;
import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.fancymail.server.entities.SMSSender;
import org.evdevia.fancymail.server.service.SMSService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SMSServiceTest {

	/**
	 * 86,400,000 ms is one day; both values are fixed when the class loads, so YESTERDAY..TOMORROW
	 * spans every row created during the run.
	 */
	private static final Date YESTERDAY = new Date(System.currentTimeMillis() - 86400000L);
	private static final Date TOMORROW = new Date(System.currentTimeMillis() + 86400000L);

	private Server server;
	private SMSService smses;

	private void start(String... overrides) throws Exception {
		TestServer.clean();
		server = TestServer.start(overrides);
		smses = server.getSmsService();
		smses.insertSender(sender("+100", "News"));
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	private static SMSSenderDTO sender(String number, String name) {
		SMSSenderDTO ret = new SMSSenderDTO();
		ret.setSourceNumber(number);
		ret.setPersonalName(name);
		return ret;
	}

	/**
	 * Adds one SMSDestinationDTO per number and returns the ID of the stored entity.
	 */
	private Long insertFrom(String sender, String... destinations) {
		SMSDTO dto = new SMSDTO();
		dto.setSender(sender);
		dto.setText("Text");
		dto.setDestinations(new ArrayList<SMSDestinationDTO>());
		for (String d : destinations) {
			SMSDestinationDTO destination = new SMSDestinationDTO();
			destination.setDestNumber(d);
			dto.getDestinations().add(destination);
		}
		return smses.insertSMS(dto).getId();
	}

	private Long insert(String... destinations) {
		return insertFrom("+100", destinations);
	}

	/**
	 * getSMSesToSend hands out ISMS; the cast to the entity gives access to getId and
	 * getRecipients.
	 */
	private List<SMS> batch() throws Exception {
		return smses.getSMSesToSend().stream().map(m -> (SMS) m).collect(Collectors.toList());
	}

	/**
	 * Sorting makes the comparisons independent of the order in which a batch is returned.
	 */
	private static List<Long> ids(List<SMS> list) {
		return list.stream().map(SMS::getId).sorted().collect(Collectors.toList());
	}

	private static long status(Long id) throws Exception {
		return number("select STATUS from SMS where ID = " + id);
	}

	@Test
	void senders() throws Exception {
		start();
		smses.insertSender(sender("+200", "Other"));
		assertEquals("News", smses.getSenderBySourceNumber("+100").getPersonalName());
		// An unknown source number gives null, not an exception.
		assertNull(smses.getSenderBySourceNumber("+999"));
		smses.updateSender(sender("+100", "Daily"));
		assertEquals("Daily", smses.getSenderBySourceNumber("+100").getPersonalName());
		// Both entries update the existing senders matched by source number; the names are sorted
		// so list order does not matter.
		smses.updateSenders(List.of(sender("+100", "Weekly"), sender("+200", "Else")));
		assertEquals(List.of("Else", "Weekly"),
				smses.getAllSMSSenders().stream().map(SMSSender::getPersonalName).sorted().collect(Collectors.toList()));
	}

	@Test
	void insertSMSStoresDestinations() throws Exception {
		start();
		Long id = insert("+1", "+2");
		assertEquals(1, status(id));
		// One SMS_RECIPIENT row is stored per destination.
		assertEquals(2, number("select count(*) from SMS_RECIPIENT where SMS_ID = " + id));
	}

	@Test
	void batchesAreClaimedInStatusOrderAndCapped() throws Exception {
		// Three new messages, one in error (3) and one claimed an hour ago (99) are queued, with
		// each batch capped at two. The expected sequence is two new messages, the third new one,
		// the error, the stale claim, then nothing.
		start("sms.maxBulkSize=2");
		List<Long> toSend = List.of(insert("+1", "+2"), insert("+1", "+2"), insert("+1", "+2"));
		Long error = insert("+1");
		Long stale = insert("+1");
		sql("update SMS set STATUS = 3 where ID = " + error,
				"update SMS set STATUS = 99, SENDING = now() - interval 1 hour where ID = " + stale);
		List<SMS> first = batch();
		assertEquals(2, first.size());
		// Handing a message out marks it 99 in the table.
		assertEquals(99, status(first.get(0).getId()));
		List<SMS> second = batch();
		first.addAll(second);
		// The first two batches together hold exactly the three new messages, so new messages are
		// served before the error and stale ones.
		assertEquals(toSend, ids(first));
		for (SMS s : first)
			assertEquals(2, s.getRecipients().size());
		assertEquals(List.of(error), ids(batch()));
		// The message claimed an hour earlier is handed out again once its SENDING time is past
		// the stale timeout.
		assertEquals(List.of(stale), ids(batch()));
		assertTrue(batch().isEmpty());
	}

	@Test
	void withoutStaleTimeoutNothingIsClaimed() throws Exception {
		// With a zero timeout the same message comes back in consecutive batches and its status
		// stays 1, because nothing is marked as claimed.
		start("sms.staleTimeoutMinutes=0");
		Long id = insert("+1");
		assertEquals(List.of(id), ids(batch()));
		assertEquals(List.of(id), ids(batch()));
		assertEquals(1, status(id));
	}

	@Test
	void reportsAreRecordedAndRetriesEndInFailed() throws Exception {
		// With one retry, the trace is sent → 2, first failure → 3, handed out again, second
		// failure → 4, after which it is no longer offered.
		start("sms.maxRetries=1");
		Long sent = insert("+1");
		Long failing = insert("+1");
		for (SMS s : batch()) {
			if (s.getId().equals(sent))
				s.setSent("delivered");
			else
				s.setUnsent("busy");
			smses.reportSMSTransmissionAttempt(s);
		}
		assertEquals(2, status(sent));
		assertEquals(3, status(failing));
		// Only the failing message is still pending, so it is the single entry.
		SMS retry = batch().get(0);
		retry.setUnsent("busy");
		smses.reportSMSTransmissionAttempt(retry);
		assertEquals(4, status(failing));
		assertTrue(batch().isEmpty());
	}

	@Test
	void queries() throws Exception {
		start();
		smses.insertSender(sender("+200", "Other"));
		Long first = insert("+1");
		insert("+2");
		Long third = insertFrom("+200", "+1");
		assertEquals(3, smses.getAllSMSInRange(YESTERDAY, TOMORROW).size());
		// A null end leaves the range open; starting from TOMORROW finds nothing.
		assertTrue(smses.getAllSMSInRange(TOMORROW, null).isEmpty());
		assertEquals(2, smses.getAllSMSInRangeForSender("+100", null, TOMORROW).size());
		// An unknown sender gives null rather than an empty list.
		assertNull(smses.getAllSMSInRangeForSender("+999", null, null));
		// Recipient +1 appears in the first and third messages, which have different senders.
		assertEquals(List.of(first, third), ids(smses.getAllSMSInRangeForRecipient("+1", YESTERDAY, null)));
		// Filtering on both sender and recipient leaves only the first message.
		assertEquals(List.of(first), ids(smses.getAllSMSInRangeForSenderRecipient("+100", "+1", null, null)));
	}

	@Test
	void outdatedSMSesAreDeletedWithDestinations() throws Exception {
		start();
		Long old = insert("+1");
		Long kept = insert("+2");
		sql("update SMS set CREATED = '2001-01-01' where ID = " + old);
		// The cutoff is YESTERDAY, so only the row backdated to 2001 is counted and deleted.
		assertEquals(1, smses.deleteOutdatedSMSs(YESTERDAY));
		assertEquals(List.of(kept), ids(smses.getAllSMSInRange(null, null)));
		// The deleted message's recipient row goes too, leaving only the row of the kept message.
		assertEquals(1, number("select count(*) from SMS_RECIPIENT"));
	}
}
