/*
 * The sender of SMSes, a row of SMS_SENDER.
 */
package org.evdevia.fancymail.server.entities;

import java.io.Serializable;

/**
 * Stored by id and looked up by sourceNumber; within a call wrapped by the SMS sender cache,
 * lookups of one id share a single instance.
 */
public class SMSSender implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String sourceNumber;

	private String personalName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSourceNumber() {
		return sourceNumber;
	}

	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
