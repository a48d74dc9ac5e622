/*
 * Exercises the e-mail service end to end through the proxy a real Server hands out, against a
 * database that TestServer clears in each test's start. Every test calls start first, which can
 * override settings and always registers one sender for the insert helper to use; the AfterEach
 * hook then stops the server. Checks go both through service calls and through raw SQL via
 * TestServer's helpers. They cover senders, recipient kinds, attachments, the order and size of
 * claimed batches, retries, range queries, the deletion of old mails and the per-call sender
 * cache.
 */
package org.evdevia.fancymail.server;

import static org.evdevia.fancymail.server.TestServer.number;
import static org.evdevia.fancymail.server.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataSource;

import org.evdevia.fancymail.server.api.EMailAddressDTO;
import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.dao.jdbc.EMailSenderCacheInterceptor;
import org.evdevia.fancymail.server.entities.EMail;
import org.evdevia.fancymail.server.entities.EMailAttachment;
import org.evdevia.fancymail.server.entities.EMailSender;
import org.evdevia.fancymail.server.service.EMailService;
import org.evdevia.util.aop.ThreadLocalManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EMailServiceTest {

	/**
	 * 86400000 ms is 24 hours, so these bounds lie one day either side of class loading, wide
	 * enough to include every mail inserted during a test.
	 */
	private static final Date YESTERDAY = new Date(System.currentTimeMillis() - 86400000L);
	private static final Date TOMORROW = new Date(System.currentTimeMillis() + 86400000L);

	private Server server;
	private EMailService mails;

	/**
	 * Each override is handed to TestServer.start; for example mail.maxBulkSize=2 caps a batch at
	 * two mails.
	 */
	private void start(String... overrides) throws Exception {
		TestServer.clean();
		server = TestServer.start(overrides);
		mails = server.getMailService();
		// Every insert helper sends from this sender's address, so start must run before any mail
		// is inserted.
		mails.insertSender(sender("news@example.org", "News", null));
	}

	@AfterEach
	void stop() {
		// Every test calls start, so server is always set by the time this runs.
		server.stop();
	}

	private static EMailSenderDTO sender(String address, String name, String replyTo) {
		EMailSenderDTO ret = new EMailSenderDTO();
		ret.setAddress(address);
		ret.setPersonalName(name);
		ret.setReplyTo(replyTo);
		return ret;
	}

	/**
	 * Leaves each personal name null.
	 */
	private static List<EMailAddressDTO> addresses(String... addresses) {
		List<EMailAddressDTO> ret = new ArrayList<EMailAddressDTO>();
		for (String a : addresses) {
			EMailAddressDTO dto = new EMailAddressDTO();
			dto.setAddress(a);
			ret.add(dto);
		}
		return ret;
	}

	private static EMailDTO mail(String sender, String... to) {
		EMailDTO ret = new EMailDTO();
		ret.setSender(sender);
		ret.setSubject("Subject");
		ret.setBody("Body");
		ret.setTo(addresses(to));
		return ret;
	}

	private Long insert(String... to) {
		return mails.insertEMail(mail("news@example.org", to)).getId();
	}

	/**
	 * Each call claims a new batch, casting each element to EMail.
	 */
	private List<EMail> batch() throws Exception {
		return mails.getMailsToSend().stream().map(m -> (EMail) m).collect(Collectors.toList());
	}

	/**
	 * Sorted, so comparisons do not depend on the order the service returns mails in.
	 */
	private static List<Long> ids(List<EMail> list) {
		return list.stream().map(EMail::getId).sorted().collect(Collectors.toList());
	}

	/**
	 * Reads STATUS straight from the table, bypassing the service.
	 */
	private static long status(Long id) throws Exception {
		return number("select STATUS from EMAIL where ID = " + id);
	}

	@Test
	void senders() throws Exception {
		start();
		mails.insertSender(sender("other@example.org", "Other", null));
		assertEquals("News", mails.getSenderByAddr("news@example.org").getPersonalName());
		// An unknown address gives null, not an exception.
		assertNull(mails.getSenderByAddr("nobody@example.org"));
		assertEquals(2, mails.getAllEMailSenders().size());

		// The sender is found by its address, and both the name and the reply-to change.
		mails.updateSender(sender("news@example.org", "Daily", "reply@example.org"));
		EMailSender updated = mails.getSenderByAddr("news@example.org");
		assertEquals("Daily", updated.getPersonalName());
		assertEquals("reply@example.org", updated.getReplyTo());

		mails.updateSenders(List.of(sender("news@example.org", "Weekly", null), sender("other@example.org", "Else", null)));
		// Names are sorted before comparing, so the test does not rely on the order
		// getAllEMailSenders returns.
		assertEquals(List.of("Else", "Weekly"),
				mails.getAllEMailSenders().stream().map(EMailSender::getPersonalName).sorted().collect(Collectors.toList()));
	}

	@Test
	void insertEMailStoresRecipientsByEntitlement() throws Exception {
		start();
		EMailDTO dto = mail("news@example.org", "a@example.org");
		dto.setCc(addresses("b@example.org"));
		dto.setBcc(addresses("c@example.org"));
		Long id = mails.insertEMail(dto).getId();
		assertEquals(EMail.MAIL_STATUS_TOSEND, status(id));
		// The three addresses sort as to, cc and bcc, so their entitlements concatenated in
		// address order give the digits 1, 2 and 3, read back as the number 123.
		assertEquals(123, number("select group_concat(ENTITLEMENT order by ADDRESS separator '') from EMAIL_RECIPIENT where EMAIL_ID = " + id));
	}

	@Test
	void attachmentsReachTheBatch() throws Exception {
		start();
		// Includes 0 and -1, so byte values that are not printable must survive storage.
		byte[] content = { 1, 2, 3, 0, -1 };
		// Each getInputStream returns a fresh stream over the same array; writing is not
		// supported.
		DataSource file = new DataSource() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(content);
			}

			public OutputStream getOutputStream() {
				throw new UnsupportedOperationException();
			}

			public String getContentType() {
				return "application/pdf";
			}

			public String getName() {
				return "report.pdf";
			}
		};
		mails.insertEMailWithAttachments(mail("news@example.org", "a@example.org"), List.of(file));
		// Read back through a claimed batch, so the attachment must travel with the mail as
		// claimed, not only be stored.
		EMailAttachment attachment = batch().get(0).getAttachments().get(0);
		assertArrayEquals(content, attachment.getContent());
		assertEquals("report.pdf", attachment.getPrettyName());
		assertEquals("application/pdf", attachment.getMimeType());
	}

	@Test
	void batchesAreClaimedInStatusOrder() throws Exception {
		start();
		Long toSend = insert("a@example.org");
		Long error = insert("a@example.org");
		Long stale = insert("a@example.org");
		Long sending = insert("a@example.org");
		// Status 3 is the send-error state and 99 the sending state; one sending mail's stamp is
		// an hour old and the other's is current.
		sql("update EMAIL set STATUS = 3 where ID = " + error,
				"update EMAIL set STATUS = 99, SENDING = now() - interval 1 hour where ID = " + stale,
				"update EMAIL set STATUS = 99, SENDING = now() where ID = " + sending);
		// Only the to-send mail comes first, although the error and stale mails also qualify, and
		// claiming it moves it to sending.
		assertEquals(List.of(toSend), ids(batch()));
		assertEquals(EMail.MAIL_STATUS_SENDING, status(toSend));
		assertEquals(List.of(error), ids(batch()));
		// The stale mail is reclaimed only after the to-send and error mails, one status per
		// batch.
		assertEquals(List.of(stale), ids(batch()));
		// The freshly stamped sending mail and the three just claimed are not offered again.
		assertTrue(batch().isEmpty());
	}

	@Test
	void cappedBatchKeepsAllRecipients() throws Exception {
		start("mail.maxBulkSize=2");
		for (int i = 0; i < 3; i++)
			insert("a@example.org", "b@example.org");
		List<EMail> first = batch();
		// Three mails under a cap of two split into batches of two and one.
		assertEquals(2, first.size());
		List<EMail> second = batch();
		assertEquals(1, second.size());
		first.addAll(second);
		// Each mail still has both recipients. If the cap of two also limited the joined recipient
		// rows, the first batch would carry only two recipient rows in total, which the
		// setMaxRows(0) call in the recipient DAO prevents.
		for (EMail m : first)
			assertEquals(2, m.getRecipients().size());
	}

	@Test
	void withoutStaleTimeoutNothingIsClaimed() throws Exception {
		start("mail.staleTimeoutMinutes=0");
		Long id = insert("a@example.org");
		assertEquals(List.of(id), ids(batch()));
		// The mail is returned but left in the to-send state, so the next batch returns it again.
		assertEquals(EMail.MAIL_STATUS_TOSEND, status(id));
		assertEquals(List.of(id), ids(batch()));
	}

	@Test
	void reportsAreRecordedAndRetriesEndInFailed() throws Exception {
		start("mail.maxRetries=1");
		Long sent = insert("a@example.org");
		Long failing = insert("a@example.org");
		for (EMail m : batch()) {
			if (m.getId().equals(sent))
				m.setSent("250 OK");
			else
				m.setUnsent("550 Busy");
			// Each outcome is first set on the entity, then reported back to the service.
			mails.reportMailTransmissionAttempt(m);
		}
		assertEquals(EMail.MAIL_STATUS_SENT, status(sent));
		assertEquals(EMail.MAIL_STATUS_SENDERROR, status(failing));

		EMail retry = batch().get(0);
		assertEquals(failing, retry.getId());
		retry.setUnsent("550 Busy");
		mails.reportMailTransmissionAttempt(retry);
		// The second failure exceeds the one allowed retry, so the status becomes failed and the
		// mail is not claimed again.
		assertEquals(EMail.MAIL_STATUS_FAILED, status(failing));
		assertTrue(batch().isEmpty());
	}

	@Test
	void queries() throws Exception {
		start();
		mails.insertSender(sender("other@example.org", "Other", null));
		Long first = insert("a@example.org");
		insert("b@example.org");
		Long third = mails.insertEMail(mail("other@example.org", "a@example.org")).getId();
		// Three mails: two from the first sender, to a and to b, and one from the second sender to
		// a.
		assertEquals(3, mails.getAllEMailsInRange(YESTERDAY, TOMORROW).size());
		// A null end leaves that side of the range open; starting from tomorrow finds nothing.
		assertTrue(mails.getAllEMailsInRange(TOMORROW, null).isEmpty());
		assertEquals(2, mails.getAllEMailsInRangeForSender("news@example.org", null, TOMORROW).size());
		// An unknown sender gives null rather than an empty list.
		assertNull(mails.getAllEMailsInRangeForSender("nobody@example.org", null, null));
		// Recipient a got the first and the third mail, which come from different senders.
		assertEquals(List.of(first, third), ids(mails.getAllEMailsInRangeForRecipient("a@example.org", YESTERDAY, null)));
		assertEquals(List.of(first), ids(mails.getAllEMailsInRangeForSenderRecipient("news@example.org", "a@example.org", null, null)));
	}

	@Test
	void outdatedMailsAreDeletedWithRecipientsAndAttachments() throws Exception {
		start();
		Long old = insert("a@example.org");
		Long kept = insert("b@example.org");
		// The attachment row is written with raw SQL, and the old mail's CREATED is set far into
		// the past.
		sql("insert into EMAIL_ATTACHMENT values (1000, " + old + ", 'text/plain', 'a.txt', 'x')",
				"update EMAIL set CREATED = '2001-01-01' where ID = " + old);
		// Returns the number of mails deleted, which is one here.
		assertEquals(1, mails.deleteOutdatedEMails(YESTERDAY));
		assertEquals(List.of(kept), ids(mails.getAllEMailsInRange(null, null)));
		// Only the kept mail's recipient remains, and the old mail's attachment is gone with it.
		assertEquals(1, number("select count(*) from EMAIL_RECIPIENT"));
		assertEquals(0, number("select count(*) from EMAIL_ATTACHMENT"));
	}

	@Test
	void mailsOfOneSenderShareItWithinOneCallOnly() throws Exception {
		start();
		insert("a@example.org");
		insert("b@example.org");
		List<EMail> batch = batch();
		// Both mails come from one sender within one getMailsToSend call, so the sender DAO's
		// cache returns the same object for both.
		assertSame(batch.get(0).getSender(), batch.get(1).getSender());
		// After the call returns, neither cache map is still bound to the thread.
		assertNull(ThreadLocalManager.getBoundResource(EMailSenderCacheInterceptor.SENDER_CACHE_KEY));
		assertNull(ThreadLocalManager.getBoundResource(EMailSenderCacheInterceptor.EMAIL_CACHE_KEY));
	}
}
