/*
 * Implements EMailService on top of three DAOs. insertEMail stores a new mail in TOSEND state with
 * its to/cc/bcc recipients, and attachments are read fully into memory and saved after it. Sending
 * runs as a poll-and-report cycle: getMailsToSend hands out a batch, and
 * reportMailTransmissionAttempt writes each outcome back and turns mails past maxRetries into
 * FAILED. Deleting outdated mails removes their attachments first.
 */
package org.evdevia.fancymail.server.service.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataSource;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.server.api.EMailAddressDTO;
import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.dao.EMailAttachmentDAO;
import org.evdevia.fancymail.server.dao.EMailDAO;
import org.evdevia.fancymail.server.dao.EMailSenderDAO;
import org.evdevia.fancymail.server.entities.EMail;
import org.evdevia.fancymail.server.entities.EMailAttachment;
import org.evdevia.fancymail.server.entities.EMailRecipient;
import org.evdevia.fancymail.server.entities.EMailSender;
import org.evdevia.fancymail.server.service.EMailService;
import org.evdevia.util.aop.DAOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMailServiceImpl implements EMailService {
	private final Logger log = LoggerFactory.getLogger(EMailServiceImpl.class);

	private EMailSenderDAO mailSenderDAO;

	private EMailAttachmentDAO mailAttachmentDAO;

	private EMailDAO mailDAO;

	/**
	 * Upper limit for each DAO fetch in getMailsToSend.
	 */
	private int maxBulkSize = 10;

	/**
	 * Compared strictly with errorCount: with 16, a mail becomes FAILED on its 17th error, not its
	 * 16th.
	 */
	private int maxRetries = 16;

	/**
	 * A value above zero makes getMailsToSend claim mails by marking them SENDING and recover
	 * stale SENDING mails; zero or less only reads TOSEND and SENDERROR mails without changing
	 * them.
	 */
	private int staleTimeoutMinutes = 15;

	@Override
	public EMailSender insertSender(EMailSenderDTO sender) {
		EMailSender entity = new EMailSender();
		entity.setAddress(sender.getAddress());
		entity.setPersonalName(sender.getPersonalName());
		entity.setReplyTo(sender.getReplyTo());
		return mailSenderDAO.save(entity);
	}

	@Override
	public EMailSender updateSender(EMailSenderDTO sender) {
		// The sender must already exist for this address; the address itself is the lookup key and
		// is never changed here.
		EMailSender entity = mailSenderDAO.getByAddress(sender.getAddress());
		entity.setPersonalName(sender.getPersonalName());
		entity.setReplyTo(sender.getReplyTo());
		mailSenderDAO.update(entity);
		return entity;
	}

	@Override
	public void updateSenders(Collection<EMailSenderDTO> senders) {
		for (EMailSenderDTO sender : senders) {
			updateSender(sender);
		}
	}

	@Override
	public EMailSender getSenderByAddr(String emailAddr) {
		return mailSenderDAO.getByAddress(emailAddr);
	}

	@Override
	public List<EMailSender> getAllEMailSenders() {
		return mailSenderDAO.getAll();
	}

	/**
	 * Tries the queries in priority order: TOSEND first, SENDERROR only if there are none, and
	 * stale SENDING mails only if both are empty. Each query returns at most maxBulkSize mails.
	 */
	public Collection<EMail> getMailsToSend() throws EMailException {
		List<EMail> ret;
		if (staleTimeoutMinutes > 0) {
			ret = mailDAO.getAllByStatusForUpdate(EMail.MAIL_STATUS_TOSEND, maxBulkSize, mailAttachmentDAO);
			if (ret == null || ret.size() <= 0) {
				ret = mailDAO.getAllByStatusForUpdate(EMail.MAIL_STATUS_SENDERROR, maxBulkSize, mailAttachmentDAO);
			}
			Date now = new Date();
			if (ret == null || ret.size() <= 0) {
				// With 15 minutes the watermark is now minus 900000 ms; the long literal keeps the
				// multiplication from overflowing int.
				Date watermark = new Date(now.getTime() - staleTimeoutMinutes * 60000l);
				ret = mailDAO.getStaleSending(watermark, maxBulkSize, mailAttachmentDAO);
				if (ret.size() > 0) {
					log.warn("Found [{}] stale e-mail before [{}] to reprocess.", ret.size(), watermark);
				}
			}
			// All mails in the batch get the same SENDING start time, and the batch is stored
			// before the mails are returned, so the claim is persisted first.
			ret.stream().forEach(mail -> mail.setSendingState(now));
			mailDAO.updateBatch(ret);
		} else {
			// Without a stale timeout nothing is marked SENDING here, so mails are returned in
			// their current state.
			ret = mailDAO.getAllByStatus(EMail.MAIL_STATUS_TOSEND, maxBulkSize, mailAttachmentDAO);
			if (ret == null || ret.size() <= 0) {
				ret = mailDAO.getAllByStatus(EMail.MAIL_STATUS_SENDERROR, maxBulkSize, mailAttachmentDAO);
			}
		}
		// Each mail is logged through EMail.toString, one per line.
		if (ret.size() > 0)
			log.info(
					ret.stream().map(n -> String.valueOf(n)).collect(Collectors.joining("\n  ", "Emails to process are [", "]")));
		else if (log.isDebugEnabled())
			log.debug("Found no Emails to process");
		return ret;
	}

	/**
	 * Expects an EMail on which the sender already called setSent or setUnsent. Example with
	 * maxRetries 16: errorCount 17 turns SENDERROR into FAILED, while 16 stays SENDERROR and is
	 * picked up again.
	 */
	public void reportMailTransmissionAttempt(IEMail eMail) {
		EMail mail = (EMail) eMail;
		if (mail.getStatus() == EMail.MAIL_STATUS_SENDERROR && mail.getErrorCount() > maxRetries) {
			mail.setStatus(EMail.MAIL_STATUS_FAILED);
		}
		mailDAO.update(mail);
	}

	@Override
	public EMail insertEMail(EMailDTO email) {
		EMail entity = new EMail();
		entity.setSender(getSenderByAddr(email.getSender()));
		entity.setCreated(new Date());
		entity.setSubject(email.getSubject());
		entity.setBody(email.getBody());
		entity.setStatus(EMail.MAIL_STATUS_TOSEND);

		// entitlements: 1 = to, 2 = cc, 3 = bcc
		List<EMailRecipient> recipients = new ArrayList<EMailRecipient>();
		if (email.getTo() != null) {
			for (EMailAddressDTO addr : email.getTo()) {
				EMailRecipient recipient = new EMailRecipient();
				recipient.setEntitlement(1);
				recipient.setAddress(addr.getAddress());
				recipient.setPersonalName(addr.getPersonalName());
				// The entity has not been saved yet, so its id and therefore emailId are still
				// null at this point.
				recipient.setEmailId(entity.getId());
				recipients.add(recipient);
			}
		}
		if (email.getCc() != null) {
			for (EMailAddressDTO addr : email.getCc()) {
				EMailRecipient recipient = new EMailRecipient();
				recipient.setEntitlement(2);
				recipient.setAddress(addr.getAddress());
				recipient.setPersonalName(addr.getPersonalName());
				recipient.setEmailId(entity.getId());
				recipients.add(recipient);
			}
		}
		if (email.getBcc() != null) {
			for (EMailAddressDTO addr : email.getBcc()) {
				EMailRecipient recipient = new EMailRecipient();
				recipient.setEntitlement(3);
				recipient.setAddress(addr.getAddress());
				recipient.setPersonalName(addr.getPersonalName());
				recipient.setEmailId(entity.getId());
				recipients.add(recipient);
			}
		}
		entity.setRecipients(recipients);

		// Returns the instance from the DAO, not necessarily the local entity.
		return mailDAO.save(entity);
	}
	
	
	@Override
	public EMail insertEMailWithAttachments(EMailDTO email, List<DataSource> attachments) {
		// The mail is saved first so each attachment can reference it.
		EMail mail = insertEMail(email);
		if (attachments != null) {
			for (DataSource ds : attachments) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole attachment is buffered in memory; an IOException is rethrown as a
				// DAOException, which ends the loop.
				try (InputStream is = ds.getInputStream()) {
					byte[] buf = new byte[16384];
					int n;
					while ((n = is.read(buf)) > 0)
						bos.write(buf, 0, n);
				} catch (IOException e) {
					throw new DAOException("Unable to copy mail attachment contents", e);
				}
				EMailAttachment att = new EMailAttachment();
				att.setContent(bos.toByteArray());
				att.setMail(mail);
				att.setPrettyName(ds.getName());
				att.setMimeType(ds.getContentType());
				mailAttachmentDAO.save(att);
			}
		}
		return mail;
	}

	
	@Override
	public int deleteOutdatedEMails(Date watermark) {
		// Attachments are deleted before their mails; the result is the number of outdated ids
		// found.
		List<Long> ids = mailDAO.getOutdatedIds(watermark);
		mailAttachmentDAO.deleteAllForEMails(ids);
		mailDAO.deleteByIds(ids);
		return ids.size();
	}
	
	
	@Override
	public List<EMail> getAllEMailsInRange(Date from, Date to) {
		return mailDAO.getAllInRange(from, to);
	}

	@Override
	public List<EMail> getAllEMailsInRangeForSender(String sender, Date from, Date to) {
		return mailDAO.getAllForSender(sender, from, to);
	}

	@Override
	public List<EMail> getAllEMailsInRangeForRecipient(String recipient, Date from, Date to) {
		return mailDAO.getAllForRecipient(recipient, from, to);
	}

	@Override
	public List<EMail> getAllEMailsInRangeForSenderRecipient(String senderAddr, String recipientAddr, Date from, Date to) {
		return mailDAO.getAllForSenderRecipient(senderAddr, recipientAddr, from, to);
	}
	
	public EMailDAO getMailDAO() {
		return mailDAO;
	}

	public void setMailDAO(EMailDAO mailDAO) {
		this.mailDAO = mailDAO;
	}

	public EMailSenderDAO getMailSenderDAO() {
		return mailSenderDAO;
	}

	public void setMailSenderDAO(EMailSenderDAO mailSenderDAO) {
		this.mailSenderDAO = mailSenderDAO;
	}

	public EMailAttachmentDAO getMailAttachmentDAO() {
		return mailAttachmentDAO;
	}

	public void setMailAttachmentDAO(EMailAttachmentDAO mailAttachmentDAO) {
		this.mailAttachmentDAO = mailAttachmentDAO;
	}

	public int getMaxBulkSize() {
		return maxBulkSize;
	}

	public void setMaxBulkSize(int maxBulkSize) {
		this.maxBulkSize = maxBulkSize;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public int getStaleTimeoutMinutes() {
		return staleTimeoutMinutes;
	}

	public void setStaleTimeoutMinutes(int staleTimeoutMinutes) {
		this.staleTimeoutMinutes = staleTimeoutMinutes;
	}

}
