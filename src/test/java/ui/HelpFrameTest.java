/*
 * Checks the device lines in the help window's text. With ftd2xx.simulate cleared it must report
 * that no device is connected. With the simulated device holding 7 credits it must name the
 * device, its serial and the remaining credits.
 */
package ui;

import static org.junit.Assert.*;

import org.junit.Test;

import util.ShownWindow;
import util.USBD;

public class HelpFrameTest {

	@Test
	public void showsTheDeviceAndItsCredits() throws Exception {
		System.clearProperty("ftd2xx.simulate");
		HelpFrame help = new HelpFrame();
		help.dispose();
		assertTrue(ShownWindow.text(help).contains("No T.O.V.A. device connected."));

		System.setProperty("ftd2xx.simulate", "true");
		USBD usbd = new USBD();
		try {
			usbd.updateCredits(7);
			help = new HelpFrame();
			help.dispose();
			String text = ShownWindow.text(help);
			assertTrue(text, text.contains("clinical T.O.V.A. device 1.0 (SN:SIM0001)\n7 credits remaining\n"));
		} finally {
			usbd.updateCredits(0);
			System.clearProperty("ftd2xx.simulate");
		}
	}
}
