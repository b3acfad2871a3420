/*
 * Checks that the USB test action, with device simulation switched off and no device attached,
 * tells the user that no test device is connected.
 */
package ui;

import static org.junit.Assert.*;

import org.junit.Test;

import util.ShownWindow;

public class TestUSBActionTest {

	@Test
	public void saysWhenNoDeviceIsConnected() throws Exception {
		System.clearProperty("ftd2xx.simulate");
		TestUSBAction action = new TestUSBAction(null, "Test USB");
		action.actionPerformed(null);
		assertEquals("Test USB: No USB test device is connected.", ShownWindow.answer("Test USB", "OK", null));
	}
}
