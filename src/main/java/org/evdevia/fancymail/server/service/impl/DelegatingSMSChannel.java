/*
 * Forwards every ISMSChannel call to a backend chosen by setSmsBackend. The backend is either the
 * injected SMPP channel or an ISMSChannel looked up in the ServiceRegistry under a configured key.
 * The lookup runs on every call, so the registry service is resolved at send time, not when the
 * backend is configured.
 */
package org.evdevia.fancymail.server.service.impl;

import org.evdevia.fancymail.sms.ISMS;
import org.evdevia.fancymail.sms.ISMSChannel;
import org.evdevia.fancymail.sms.SMSException;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingSMSChannel implements ISMSChannel {
	private final Logger log = LoggerFactory.getLogger(DelegatingSMSChannel.class);

	private ServiceRegistry smsChannelMap;

	private ISMSChannel smppDelegate;

	private String svcKey;

	public DelegatingSMSChannel() {
		super();
	}

	/**
	 * "svc:foo" selects the registry service with key "foo"; "static:smpp" selects smppDelegate;
	 * any other value throws, and a null value fails on startsWith.
	 */
	public void setSmsBackend(String smsBackend) {
		if (smsBackend.startsWith("svc:")) {
			svcKey = smsBackend.substring(4);
			log.info("Will use service with key [{}] for SMS delivery.", svcKey);
		} else if ("static:smpp".equals(smsBackend)) {
			log.info("Will use built-in SMPP client for SMS delivery.");
			svcKey = null;
		} else {
			throw new IllegalArgumentException("SMS backend must be [svc:*] or [static:smpp]");
		}
	}

	public void setSmsChannelMap(ServiceRegistry smsChannelMap) {
		this.smsChannelMap = smsChannelMap;
	}

	public void setSmppDelegate(ISMSChannel smppDelegate) {
		this.smppDelegate = smppDelegate;
	}

	/**
	 * svcKey is null both for "static:smpp" and when setSmsBackend was never called, so the SMPP
	 * delegate is the default.
	 */
	protected ISMSChannel getDelegate() {
		if (svcKey == null)
			return smppDelegate;
		return smsChannelMap.getService(svcKey, ISMSChannel.class).get();
	}

	@Override
	public boolean sendSMSNow(ISMS sms) throws SMSException, InterruptedException {
		return getDelegate().sendSMSNow(sms);
	}

	@Override
	public boolean supportsSenderFaking() {
		return getDelegate().supportsSenderFaking();
	}

}
