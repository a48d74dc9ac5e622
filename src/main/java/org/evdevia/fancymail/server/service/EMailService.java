/*
 * Declares the server's e-mail operations on top of IEMailFactory and IEMailReportConsumer:
 * storing new mails, optionally with attachments; purging mails older than a watermark; querying
 * mails created in a date range, filtered by sender, recipient or both; and reading, adding and
 * updating senders, which are looked up by address.
 */
package org.evdevia.fancymail.server.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.activation.DataSource;

import org.evdevia.fancymail.sending.IEMailFactory;
import org.evdevia.fancymail.sending.IEMailReportConsumer;
import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.entities.EMail;
import org.evdevia.fancymail.server.entities.EMailSender;

public interface EMailService extends IEMailFactory, IEMailReportConsumer {
	
	EMail insertEMail(EMailDTO email);
	
	EMail insertEMailWithAttachments(EMailDTO email, List<DataSource> attachments);
	
	/**
	 * EMailServiceImpl returns the number of mails it deleted.
	 */
	int deleteOutdatedEMails(Date watermark);
	
	List<EMail> getAllEMailsInRange(Date from, Date to);

	List<EMail> getAllEMailsInRangeForSender(String sender, Date from, Date to);

	List<EMail> getAllEMailsInRangeForRecipient(String recipient, Date from, Date to);

	List<EMail> getAllEMailsInRangeForSenderRecipient(String senderAddr, String recipientAddr, Date from, Date to);

	EMailSender getSenderByAddr(String emailAddr);

	List<EMailSender> getAllEMailSenders();

	EMailSender insertSender(EMailSenderDTO sender);

	EMailSender updateSender(EMailSenderDTO sender);

	void updateSenders(Collection<EMailSenderDTO> senders);


}
