/*
 * An SMS sender as callers hand it in; the source number identifies it.
 */
package org.evdevia.fancymail.server.api;

import java.io.Serializable;

public class SMSSenderDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sourceNumber;

	private String personalName;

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
