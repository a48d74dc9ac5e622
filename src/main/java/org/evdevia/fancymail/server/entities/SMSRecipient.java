/*
 * One destination of an SMS, a row of SMS_RECIPIENT.
 */
package org.evdevia.fancymail.server.entities;

import java.io.Serializable;

/**
 * Points at its SMS only through smsId rather than holding the object, and has no recipient kind,
 * unlike EMailRecipient, so every destination is a plain target number.
 */
public class SMSRecipient implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long smsId;

	private String destinationNumber;

	private String personalName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSmsId() {
		return smsId;
	}

	public void setSmsId(Long smsId) {
		this.smsId = smsId;
	}

	public String getDestinationNumber() {
		return destinationNumber;
	}

	public void setDestinationNumber(String destinationNumber) {
		this.destinationNumber = destinationNumber;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
