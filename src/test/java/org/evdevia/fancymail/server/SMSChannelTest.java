/*
 * Checks that the sms.backend setting picks the channel that Server.getSmsChannel delegates to.
 * With no override it is the channel passed to the constructor, and with "svc:name" it is the
 * channel registered under that name in the ServiceRegistry. Recorder keeps every SMS it is given,
 * so the test can see which channel received the message.
 */
package org.evdevia.fancymail.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.evdevia.fancymail.server.entities.SMS;
import org.evdevia.fancymail.sms.ISMS;
import org.evdevia.fancymail.sms.ISMSChannel;
import org.evdevia.svc.api.ServiceRegistry;
import org.junit.jupiter.api.Test;

class SMSChannelTest {

	private static class Recorder implements ISMSChannel {
		final List<ISMS> sent = new ArrayList<ISMS>();

		public boolean sendSMSNow(ISMS sms) {
			// List.add returns true, so every send is reported as successful.
			return sent.add(sms);
		}

		public boolean supportsSenderFaking() {
			return true;
		}
	}

	@Test
	void backendSelectsTheChannel() throws Exception {
		TestServer.clean();
		Recorder smpp = new Recorder();
		Recorder registered = new Recorder();
		ServiceRegistry registry = new ServiceRegistry();
		registry.registerService("gateway", registered);
		SMS sms = new SMS();

		Server server = TestServer.start(registry, smpp);
		assertTrue(server.getSmsChannel().sendSMSNow(sms));
		server.stop();
		server = TestServer.start(registry, smpp, "sms.backend=svc:gateway");
		assertTrue(server.getSmsChannel().supportsSenderFaking());
		server.getSmsChannel().sendSMSNow(sms);
		server.stop();
		// Each recorder holds the SMS exactly once, which shows that the first server used smpp
		// and the second used the registered channel.
		assertEquals(List.of(sms), smpp.sent);
		assertEquals(List.of(sms), registered.sent);

		// The literal value smpp is not an accepted backend and fails startup.
		assertThrows(IllegalArgumentException.class, () -> TestServer.start(registry, smpp, "sms.backend=smpp"));
	}
}
