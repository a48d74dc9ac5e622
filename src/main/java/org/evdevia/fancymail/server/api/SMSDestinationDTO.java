/*
 * A destination number with its optional personal name, as callers hand it in.
 */
package org.evdevia.fancymail.server.api;

import java.io.Serializable;

public class SMSDestinationDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String destNumber;

	private String personalName;

	public String getDestNumber() {
		return destNumber;
	}

	public void setDestNumber(String destNumber) {
		this.destNumber = destNumber;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
