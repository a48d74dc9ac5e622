/*
 * The sender of e-mails, a row of EMAIL_SENDER.
 */
package org.evdevia.fancymail.server.entities;

import java.io.Serializable;

/**
 * Stored by id but found by callers through its address; within one intercepted service call,
 * mails of the same sender share one instance.
 */
public class EMailSender implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String address;

	private String personalName;

	/**
	 * Optional; null when no separate reply address is given.
	 */
	private String replyTo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
}
