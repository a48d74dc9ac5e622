/*
 * Holds one outgoing e-mail's content, sender, recipients and attachments together with its
 * delivery state. The state methods setSendingState, setSent and the two setUnsent variants move
 * status between the MAIL_STATUS constants and keep lastErrorText, sending, sentAt, errorCount and
 * lastErrorException consistent with it. getTransmissionReport turns the status back into a
 * readable line. The recipient and attachment lists start null and are only created on the first
 * add.
 */
package org.evdevia.fancymail.server.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.evdevia.fancymail.mail.IEMail;

public class EMail implements IEMail, Serializable {
	private static final long serialVersionUID = -3208549379134568740L;

	public static final int MAIL_STATUS_UNKNOWN = 0;

	public static final int MAIL_STATUS_TOSEND = 1;

	public static final int MAIL_STATUS_SENT = 2;

	public static final int MAIL_STATUS_SENDERROR = 3;

	public static final int MAIL_STATUS_FAILED = 4;

	/**
	 * Set only by setSendingState, which also stores the attempt's start time in sending.
	 */
	public static final int MAIL_STATUS_SENDING = 99;

	private Long id;

	private String subject;

	private int status = MAIL_STATUS_UNKNOWN;

	/**
	 * Number of failed attempts; only the setUnsent variants increment it, and setSent leaves it
	 * unchanged.
	 */
	private int errorCount;

	/**
	 * Holds whatever the last state method wrote: a success description, an error text or
	 * "Sending...", not only errors.
	 */
	private String lastErrorText = "";

	private Date sentAt;

	private String body;

	private EMailSender sender;

	private Date created;

	/**
	 * Start time of the attempt in progress; every state method except setSendingState clears it
	 * to null.
	 */
	private Date sending;

	private String lastErrorException;

	private List<EMailRecipient> recipients;

	private List<EMailAttachment> attachments;

	/**
	 * Records a successful delivery now; the success text goes into lastErrorText.
	 */
	public void setSent(String successDesc) {
		setStatus(MAIL_STATUS_SENT);
		setLastErrorText(successDesc);
		setSentAt(new Date());
		setSending(null);
		setLastErrorException(null);
	}

	public void setUnsent(String errorDesc) {
		// errorCount is incremented once per call, so each failed attempt must call exactly one
		// setUnsent variant.
		setErrorCount(getErrorCount() + 1);
		setStatus(MAIL_STATUS_SENDERROR);
		setLastErrorText(errorDesc);
		setSending(null);
		setLastErrorException(null);
	}

	public void setUnsent(String errorDesc, Exception e) {
		setErrorCount(getErrorCount() + 1);
		setStatus(MAIL_STATUS_SENDERROR);
		setLastErrorText(errorDesc);
		setSending(null);
		// Stores only the exception's class name, not its message; e must not be null.
		setLastErrorException(e.getClass().getName());
	}

	public void setSendingState(Date now) {
		setStatus(MAIL_STATUS_SENDING);
		setLastErrorText("Sending...");
		setSending(now);
		setLastErrorException(null);
	}

	public boolean isSent() {
		return getStatus() == MAIL_STATUS_SENT;
	}

	/**
	 * UNKNOWN and TOSEND both fall into the default branch.
	 */
	public String getTransmissionReport() {
		switch (getStatus()) {
		case MAIL_STATUS_SENT:
			return "Sent OK";
		case MAIL_STATUS_SENDERROR:
			return "NOT SENT! Error: " + getLastErrorText();
		case MAIL_STATUS_FAILED:
			return "NOT SENT! Maximal number of retries exceeded.";
		case MAIL_STATUS_SENDING:
			return "Currently being sent...";
		default:
			return "Not yet transmitted.";
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<EMailRecipient> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<EMailRecipient> recipients) {
		this.recipients = recipients;
	}

	/**
	 * The list is created lazily, so getRecipients still returns null when nothing was ever added
	 * or set.
	 */
	public void addRecipient(EMailRecipient recipient) {
		if (recipients == null)
			recipients = new ArrayList<EMailRecipient>();
		recipients.add(recipient);
	}

	public List<EMailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<EMailAttachment> attachments) {
		this.attachments = attachments;
	}

	public void addAttachment(EMailAttachment attachment) {
		if (attachments == null) {
			attachments = new ArrayList<EMailAttachment>();
		}
		attachments.add(attachment);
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

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public EMailSender getSender() {
		return sender;
	}

	public void setSender(EMailSender sender) {
		this.sender = sender;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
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
		// Body, sender, status and attachments are left out, so this stays short enough for batch
		// log lines.
		return "EMail [id=" + id + ", created=" + created + ", subject=" + subject + ", errorCount=" + errorCount
				+ ", recipients=" + recipients + "]";
	}

}
