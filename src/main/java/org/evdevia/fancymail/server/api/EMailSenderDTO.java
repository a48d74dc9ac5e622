/*
 * An e-mail sender as callers hand it in; the address identifies it.
 */
package org.evdevia.fancymail.server.api;

import java.io.Serializable;

/**
 * The tests update a sender by passing a DTO that holds an existing address with a new name and
 * reply-to.
 */
public class EMailSenderDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String address;

	private String personalName;

	/**
	 * Optional; the tests mostly pass null.
	 */
	private String replyTo;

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
