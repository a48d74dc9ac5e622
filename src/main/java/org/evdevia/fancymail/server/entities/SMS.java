/*
 * Holds one outgoing SMS's text, sender and destinations together with its delivery state, as
 * EMail does for a mail, with the same status values, which SMSServiceImpl and JdbcSMSDAO use as
 * numbers (1 to send, 4 failed). The recipient list starts null and is only created on the first
 * add.
 */
package org.evdevia.fancymail.server.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.evdevia.fancymail.sms.ISMS;

public class SMS implements ISMS, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The status a new SMS starts in before anything sets it.
	 */
	public static final int SMS_STATUS_UNKNOWN = 0;

	public static final int SMS_STATUS_SENT = 2;

	public static final int SMS_STATUS_SENDERROR = 3;

	/**
	 * Paired with the sending timestamp, which setSent and setUnsent both clear again.
	 */
	public static final int SMS_STATUS_SENDING = 99;

	private Long id;

	private String text;

	private int status = SMS_STATUS_UNKNOWN;

	/**
	 * Counts failed attempts only: setUnsent adds one and setSent leaves it, so two failures
	 * followed by a success leave 2.
	 */
	private int errorCount;

	/**
	 * Starts empty rather than null, and also holds success texts, because setSent stores its
	 * description here.
	 */
	private String lastErrorText = "";

	private Date sentAt;

	private SMSSender sender;

	private Date created;

	private Date sending;

	private String lastErrorException;

	private List<SMSRecipient> recipients;

	/**
	 * Marks delivery: status 2, sentAt now, sending stamp and exception cleared; errorCount is
	 * kept as it was.
	 */
	public void setSent(String successDesc) {
		setStatus(SMS_STATUS_SENT);
		setLastErrorText(successDesc);
		setSentAt(new Date());
		setSending(null);
		setLastErrorException(null);
	}

	/**
	 * Records one failed attempt: errorCount goes up by one and status becomes 3, while sentAt is
	 * left untouched.
	 */
	public void setUnsent(String errorDesc) {
		setErrorCount(getErrorCount() + 1);
		setStatus(SMS_STATUS_SENDERROR);
		setLastErrorText(errorDesc);
		setSending(null);
		setLastErrorException(null);
	}

	/**
	 * Sets status 99 with the caller's time as the sending stamp; the error count is not touched.
	 */
	public void setSendingState(Date now) {
		setStatus(SMS_STATUS_SENDING);
		setLastErrorText("Sending...");
		setSending(now);
		setLastErrorException(null);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Returns null when no recipient has ever been added or set.
	 */
	public List<SMSRecipient> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<SMSRecipient> recipients) {
		this.recipients = recipients;
	}

	/**
	 * Creates the list on first add, so three adds to a fresh SMS give a list of three.
	 */
	public void addRecipient(SMSRecipient recipient) {
		if (recipients == null)
			recipients = new ArrayList<SMSRecipient>();
		recipients.add(recipient);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public String getLastErrorText() {
		return lastErrorText;
	}

	public void setLastErrorText(String lastErrorText) {
		this.lastErrorText = lastErrorText;
	}

	public Date getSentAt() {
		return sentAt;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public SMSSender getSender() {
		return sender;
	}

	public void setSender(SMSSender sender) {
		this.sender = sender;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getSending() {
		return sending;
	}

	public void setSending(Date sending) {
		this.sending = sending;
	}

	public String getLastErrorException() {
		return lastErrorException;
	}

	public void setLastErrorException(String lastErrorException) {
		this.lastErrorException = lastErrorException;
	}

	@Override
	public String toString() {
		// Omits the sender and the recipients, so printing never walks the recipient list.
		return "SMS [id=" + id + ", created=" + created + ", text=" + text + ", errorCount=" + errorCount + "]";
	}

}
