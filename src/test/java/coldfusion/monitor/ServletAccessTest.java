/*
 * Checks the servlet's gatekeeping: a missing or wrong secret in the uuid header gets a 403 with
 * an empty body, even for setup.
 */
package coldfusion.monitor;

import static coldfusion.monitor.ServletHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServletAccessTest {

	@Test
	public void missingOrWrongSecretIsForbiddenWithNoBody() throws Exception {
		for (String uuid : new String[] { null, "wrong" }) {
			Response response = call("GET", "module=gc&action=take", null, uuid);
			assertEquals(403, response.status);
			assertEquals("", response.body);
			assertEquals(403, call("POST", "module=setup_monitoring", "[]", uuid).status);
		}
	}

	@Test
	public void parameterOutsideThePatternIsRejectedByName() throws Exception {
		setUpMonitoring();
		// The %21 decodes to an exclamation mark, which the action pattern rejects, naming the
		// parameter in a 500 answer.
		Response response = get("module=gc&action=take%21");
		assertEquals(500, response.status);
		assertEquals("Unrecognized input for parameter action: take!", response.body);
	}
}
