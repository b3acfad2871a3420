/*
 * Runs USBD's commands against the simulated device, which Service lists only while the
 * ftd2xx.simulate property is true. plugIn and unplug set and clear that property around each
 * test. CountingUSBD counts how often one command goes out and can corrupt one reply, so tests can
 * check how many tries a command takes.
 */
package util;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import data.SubjectInfo;
import data.TestInfo;

/** USBD's commands against the stand-in device (each command takes the device about 1.5 s). */
public class USBDTest {

	/** Counts how often its command is sent; can garble the first CRC line the device sends. */
	static class CountingUSBD extends USBD {
		final String command;
		int sent;
		boolean garble;

		CountingUSBD(String command) throws Exception {
			this.command = command;
		}

		public void myTransmit(String s) throws Exception {
			// Only an exact command line counts; other lines, such as data lines, pass through
			// uncounted.
			if (s.equals(command + "\r\n"))
				sent++;
			super.myTransmit(s);
		}

		public String myReadline(long timeout) throws Exception {
			String s = super.myReadline(timeout);
			// The first line made only of digits is the CRC line, since "SIM0001" has letters; an
			// appended digit makes that CRC wrong once.
			if (garble && s != null && s.matches("\\d+")) {
				garble = false;
				return s + "1";
			}
			return s;
		}
	}

	@Before
	public void plugIn() {
		System.setProperty("ftd2xx.simulate", "true");
	}

	@After
	public void unplug() {
		// Clearing the property keeps the device from appearing in tests outside this class.
		System.clearProperty("ftd2xx.simulate");
	}

	@Test
	public void newSessionIsStoredAndGivenBack() throws Exception {
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(42);
		subject.setBirthDate(new GregorianCalendar(2000, 0, 2));
		subject.setMale(true);
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(3);
		// GregorianCalendar months start at zero, so 4 and 0 show up as 05 and 01 in the header
		// line.
		test.setDate(new GregorianCalendar(2026, 4, 6, 7, 8, 9));
		test.setVisual(true);
		test.setIsi(2000);
		test.setOnTime(200);
		test.setOffTime(300);
		USBD usbd = new USBD();
		usbd.newSession(test);
		Vector<String> session = usbd.getSession();
		assertEquals("1", session.get(0));
		assertEquals("42,3,2026-05-06 07:08:09,2000-01-02,m", session.get(1));
		// focus; each trial's stimulus 0.2 s after it (1.9 s after the last focus), focus 0.1 s later
		String schedule = session.get(2);
		assertTrue(schedule.startsWith("0.0,tvf,0.2,tv") && schedule.contains(",0.1,tvf,1.9,tv"));
		assertTrue(schedule.endsWith(",0.1,tvf,1.7,stp"));
		// Splitting on the event counts its occurrences: 324 tvt events.
		assertEquals(36 + 36 + 126 + 126, schedule.split(",tvt,").length - 1);
		assertEquals(4 * 162, schedule.split(",tv[tn],").length - 1);
		assertEquals("ready", session.get(4));
	}

	@Test
	public void retriesThreeTimesThenGivesUp() throws Exception {
		CountingUSBD usbd = new CountingUSBD("stop");
		try {
			// Expecting one answer line from a command that sends none makes every try fail.
			usbd.commandGeneral("stop", null, 1); // "stop" is answered with "OK" alone
			fail("no exception");
		} catch (USBDUnexpectedResponseException e) {
			assertEquals(3, usbd.sent);
		}
	}

	@Test
	public void retryAfterBadChecksumSucceeds() throws Exception {
		CountingUSBD usbd = new CountingUSBD("serial");
		usbd.garble = true;
		assertEquals("SIM0001", usbd.getSerialNumber());
		// One garbled try plus one good retry gives two sends.
		assertEquals(2, usbd.sent);
	}

	@Test
	public void deviceErrorIsNotRetried() throws Exception {
		CountingUSBD usbd = new CountingUSBD("selftest");
		try {
			usbd.commandVoid("selftest");
			fail("no exception");
		} catch (USBDErrorException e) {
			assertTrue(e.getMessage().startsWith("Error: unknown command"));
			assertEquals(1, usbd.sent);
		}
	}
}
