/*
 * One recipient of an e-mail, a row of EMAIL_RECIPIENT; entitlement 1 is to, 2 cc and 3 bcc.
 */
package org.evdevia.fancymail.server.entities;

import java.io.Serializable;

/**
 * Keeps its mail as a bare id, which JdbcEMailRecipientDAO uses to find the loaded EMail this row
 * belongs to.
 */
public class EMailRecipient implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long emailId;

	/**
	 * Stays 0 until set, a value outside the three recipient kinds; the DAO writes it as an int
	 * column.
	 */
	private int entitlement;

	private String address;

	private String personalName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getEmailId() {
		return emailId;
	}

	public void setEmailId(Long emailId) {
		this.emailId = emailId;
	}

	public int getEntitlement() {
		return entitlement;
	}

	public void setEntitlement(int entitlement) {
		this.entitlement = entitlement;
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
}
