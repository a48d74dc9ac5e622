/*
 * A new SMS as callers hand it in; the sender is given by its source number.
 */
package org.evdevia.fancymail.server.api;

import java.io.Serializable;
import java.util.List;

public class SMSDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sender;

	private String text;

	private List<SMSDestinationDTO> destinations;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<SMSDestinationDTO> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<SMSDestinationDTO> destinations) {
		this.destinations = destinations;
	}
}
