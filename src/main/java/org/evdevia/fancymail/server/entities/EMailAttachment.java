/*
 * One attachment of an e-mail, a row of EMAIL_ATTACHMENT.
 */
package org.evdevia.fancymail.server.entities;

import java.io.Serializable;

/**
 * Refers to its mail as an object rather than an id, so the DAO must resolve the mail when reading
 * a row, unlike EMailRecipient.
 */
public class EMailAttachment implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * Only the mail's id is written; the DAO reads it through getMail().getId().
	 */
	private EMail mail;

	private String mimeType;

	private String prettyName;

	/**
	 * The getter and setter hand out and keep the same array without copying it.
	 */
	private byte[] content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EMail getMail() {
		return mail;
	}

	public void setMail(EMail mail) {
		this.mail = mail;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
