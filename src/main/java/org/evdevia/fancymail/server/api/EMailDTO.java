/*
 * A new e-mail as callers hand it in; the sender is given by its address.
 */
package org.evdevia.fancymail.server.api;

import java.io.Serializable;
import java.util.List;

/**
 * Carries the sender only as an address string, and the tests register that address with
 * insertSender before inserting. The tests set only the to list and leave cc and bcc null.
 */
public class EMailDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sender;

	private String subject;

	private String body;

	/**
	 * To, cc and bcc addresses are stored as recipients with entitlement 1, 2 and 3, as the
	 * entitlement test checks.
	 */
	private List<EMailAddressDTO> to;

	private List<EMailAddressDTO> cc;

	private List<EMailAddressDTO> bcc;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<EMailAddressDTO> getTo() {
		return to;
	}

	public void setTo(List<EMailAddressDTO> to) {
		this.to = to;
	}

	public List<EMailAddressDTO> getCc() {
		return cc;
	}

	public void setCc(List<EMailAddressDTO> cc) {
		this.cc = cc;
	}

	public List<EMailAddressDTO> getBcc() {
		return bcc;
	}

	public void setBcc(List<EMailAddressDTO> bcc) {
		this.bcc = bcc;
	}
}
