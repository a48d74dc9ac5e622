/*
 * Declares the server's SMS operations on top of ISMSFactory and ISMSReportConsumer: managing
 * senders identified by their source number, storing new SMSes, querying them over a date range by
 * sender and/or recipient, and purging those older than a watermark.
 */
package org.evdevia.fancymail.server.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;
import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.fancymail.server.entities.SMSSender;
import org.evdevia.fancymail.sms.ISMSFactory;
import org.evdevia.fancymail.sms.ISMSReportConsumer;

public interface SMSService extends ISMSFactory, ISMSReportConsumer {
	SMSSender getSenderBySourceNumber(String sourceNumber);

	List<SMSSender> getAllSMSSenders();

	SMSSender insertSender(SMSSenderDTO sender);

	SMSSender updateSender(SMSSenderDTO sender);

	void updateSenders(Collection<SMSSenderDTO> senders);

	SMS insertSMS(SMSDTO sms);

	List<SMS> getAllSMSInRange(Date from, Date to);

	List<SMS> getAllSMSInRangeForSender(String sender, Date from, Date to);

	List<SMS> getAllSMSInRangeForRecipient(String recipient, Date from, Date to);

	List<SMS> getAllSMSInRangeForSenderRecipient(String senderAddr, String recipientAddr, Date from, Date to);

	/**
	 * Returns the number of SMSes removed; GarbageCollector uses it only for logging.
	 */
	int deleteOutdatedSMSs(Date watermark);

}
