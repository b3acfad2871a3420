/*
 * Drives the new-session windows through their buttons against the test database, setting
 * ftd2xx.simulate when a case needs a simulated device. Windows are found by title prefix and
 * buttons by their text. ShownWindow's answer runs an action, answers each dialog it raises with
 * the given buttons and returns the dialogs' texts. flush waits for queued event-thread work
 * before tables are read. After each case the property is cleared and every window is disposed, so
 * no frame or device setting carries over.
 */
package ui;

import static org.junit.Assert.*;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.Service;
import com.jgoodies.binding.value.ValueHolder;

import data.Medication;
import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.TestDatabase;
import db.TransactionalAspect;

import java.awt.Container;
import java.awt.Window;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static util.ShownWindow.*;

import util.USBD;

/** A new session, from "New Session" through TestEntryFrame and LaunchTovaFrame to the session tables. */
public class NewSessionTest {

	@BeforeClass
	public static void database() throws Exception {
		TestDatabase.open();
	}

	@After
	public void close() throws Exception {
		// Cleared even when the case failed midway, so the next case does not start with a
		// simulated device.
		System.clearProperty("ftd2xx.simulate");
		SwingUtilities.invokeAndWait(() -> {
			// A frame left showing would be found by frame() in the next case.
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	@Test(timeout = 60000)
	public void grloaderSavesNextSessionShownInTable() throws Exception {
		SubjectInfo subject = subject(1);
		TestTableModel table = table(subject);
		// Read before the run: the new session must be numbered one above the largest stored
		// number, or 1 when none is stored.
		Integer max = (Integer) tx("select max(session) from SessionInfo");
		TestEntryFrame entry = entry(subject, "Auditory");
		entry.testDateText.setText("2026-12-11");
		// The time is typed in the run's own short time format, so 9:15 parses back whatever the
		// locale.
		entry.testTimeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
			.format(new GregorianCalendar(2000, 0, 1, 9, 15).getTime()));
		entry.testerText.setText("Tess");
		entry.commentsArea.setText("calm");
		click(entry, "Next>>");
		JFrame launch = frame("Launch");
		// This case runs without a simulated device; entry has already answered the missing-device
		// notice.
		click(launch, "Test grloader");
		click(launch, "OK");
		flush();
		// OK must close both the entry frame and the launch frame.
		assertFalse(entry.isDisplayable() || launch.isDisplayable());
		assertEquals(1, table.getRowCount());
		// Column 0 holds the session number and column 2 the test type.
		assertEquals((max == null ? 0 : max) + 1, table.getValueAt(0, 0));
		assertEquals("Auditory", table.getValueAt(0, 2));
		TestInfo test = table.getRow(0);
		assertEquals("Tess", test.getTester());
		assertEquals("calm", test.getComments());
		assertEquals(9, test.getDate().get(Calendar.HOUR_OF_DAY));
		assertEquals(15, test.getDate().get(Calendar.MINUTE));
		// Advanced was never opened: the test still gets the standard times.
		assertEquals(Prefs.getPrefs().getISI(), test.getIsi());
		assertEquals(Prefs.getPrefs().getOffTime(), test.getOffTime());
	}

	@Test(timeout = 60000)
	public void usbPathSavesWithCreditsTheTestGave() throws Exception {
		System.setProperty("ftd2xx.simulate", "true");
		USBD device = new USBD();
		// Two credits let the test go ahead; finally sets the device back to 0.
		device.updateCredits(2);
		try {
			SubjectInfo subject = subject(4711);
			subject.setBirthDate(new GregorianCalendar());
			subject.getBirthDate().add(Calendar.YEAR, -5); // five: the short form
			TestTableModel table = table(subject);
			TestEntryFrame entry = entry(subject, "Visual");
			click(entry, "Next>>");
			JFrame launch = frame("Launch");
			click(launch, "T.O.V.A. USB Device");
			click(launch, "OK");
			flush();
			assertEquals(1, table.getRowCount());
			assertEquals("Visual", table.getValueAt(0, 2));
			assertEquals(6, table.getRow(0).getFormat());
			// The device holds the schedule of this subject's session, a stimulus for each of the form's.
			Vector<String> session = device.getSession();
			assertTrue(session.get(1).startsWith("4711,"));
			assertTrue(session.get(2).endsWith(",stp"));
			// Splitting on ",tvt," or ",tvn," gives one more piece than there are matches, so
			// subtracting 1 counts the 324 entries.
			assertEquals(324, session.get(2).split(",tv[tn],").length - 1);
		} finally {
			device.updateCredits(0);
		}
	}

	@Test(timeout = 60000)
	public void noCreditsRefusesTest() throws Exception {
		System.setProperty("ftd2xx.simulate", "true");
		// With zero credits, picking a type must raise the not-enough-credits message, keep the
		// chooser open and open no entry frame.
		new USBD().updateCredits(0);
		new NewTestAction(new ValueHolder(subject(3))).actionPerformed(null);
		JFrame chooser = frame("New Session");
		assertEquals("Message: Not enough credits to take a test!", answer(() -> click(chooser, "Visual"), "OK").get(0));
		assertNull(frame("New Visual"));
		assertTrue(chooser.isShowing());
	}

	@Test(timeout = 60000)
	public void failingDeviceShowsItsMessage() throws Exception {
		System.setProperty("ftd2xx.simulate", "true");
		// Opening the first simulated device here keeps it busy, so checkCredits cannot reach it
		// and returns false with its message.
		Device busy = Service.listDevices()[0];
		busy.open();
		try {
			assertEquals("Message: Can't communicate with the T.O.V.A. USB device!",
					answer(() -> assertFalse(TestEntryFrame.checkCredits()), "OK").get(0));
		} finally {
			// Closed in finally so the device is free for later cases.
			busy.close();
		}
	}

	@Test(timeout = 60000)
	public void deviceFailureShowsMessageAndSavesNothing() throws Exception {
		SubjectInfo subject = subject(5);
		TestTableModel table = table(subject);
		TestEntryFrame entry = entry(subject, "Visual");
		click(entry, "Next>>");
		JFrame launch = frame("Launch");
		// Without a simulated device this choice raises two dialogs, the missing-device notice and
		// then the failed download; nothing is saved and the launch frame stays open.
		click(launch, "T.O.V.A. Precision Test Environment");
		List<String> told = answer(() -> click(launch, "OK"), "OK", "OK");
		assertTrue(told.get(0).startsWith("No USB Device!: Must have"));
		assertTrue(told.get(1).startsWith("Message: Failed to download test specification"));
		flush();
		assertEquals(0, table.getRowCount());
		assertTrue(launch.isShowing());
	}

	@Test(timeout = 60000)
	public void badDateClearsAgeAndBlocksNextBackReturns() throws Exception {
		TestEntryFrame entry = entry(subject(6), "Visual");
		// 30 February does not exist, so the verifier rejects it and the age label is blanked.
		entry.testDateText.setText("2026-02-30");
		assertFalse(entry.testDateText.getInputVerifier().verify(entry.testDateText));
		assertEquals("", entry.ageLabel.getText());
		assertEquals("[Message: Date could not be parsed.]", answer(() -> click(entry, "Next>>"), "OK").toString());
		assertNull(frame("Launch"));
		entry.testDateText.setText("2026-02-28");
		assertTrue(entry.testDateText.getInputVerifier().verify(entry.testDateText));
		// From 4 March 2015 to 28 February 2026 is 10 years and 11 months; the eleventh year is
		// only reached on 4 March.
		assertEquals("10 years, 11 months", entry.ageLabel.getText());
		click(entry, "Next>>");
		JFrame launch = frame("Launch");
		assertFalse(entry.isVisible());
		// Back on the launch frame disposes it and shows the hidden entry frame again; Back on the
		// entry frame returns to the New Session chooser.
		click(launch, "<<Back");
		assertTrue(entry.isShowing() && !launch.isDisplayable());
		click(entry, "<<Back");
		assertTrue(frame("New Session") != null && !entry.isDisplayable());
	}

	@Test(timeout = 60000)
	public void advancedWarnsCancelsAndRestoresDefaults() throws Exception {
		// isi holds the accepted value and isiText the typed one; both start from the saved
		// preference.
		TestAdvancedFrame advanced = new TestAdvancedFrame(true, 1);
		int isi = Prefs.getPrefs().getISI();
		assertEquals(isi, advanced.isi);
		// OK with non-numeric text is clicked without answering any dialog, and isi is still
		// checked unchanged below.
		advanced.isiText.setText("abc");
		click(advanced, "OK");
		advanced.isiText.setText(Integer.toString(isi + 500));
		// A changed value asks for confirmation: Cancel keeps the old isi, and answering OK takes
		// the new one.
		assertTrue(answer(() -> click(advanced, "OK"), "Cancel").get(0).startsWith("Confirm changes?: WARNING!"));
		assertEquals(isi, advanced.isi);
		answer(() -> click(advanced, "OK"), "OK");
		assertEquals(isi + 500, advanced.isi);
		// Default Values puts the preference back into the field, and Cancel then restores the
		// last accepted value, isi + 500.
		click(advanced, "Default Values");
		assertEquals(Integer.toString(isi), advanced.isiText.getText());
		click(advanced, "Cancel");
		assertEquals(Integer.toString(isi + 500), advanced.isiText.getText());
	}

	@Test
	public void medicationAddSkipsBlankOrNonNumericAndReadsHoursMinutes() {
		List<Medication> meds = new ArrayList<Medication>();
		MedicationPanel panel = new MedicationPanel(meds);
		panel.name.setText("Ritalin");
		// A non-numeric dose, and then a blank time, must each leave Add without effect, so the
		// list stays empty.
		panel.dose.setText("ten");
		panel.time.setText("2:30");
		click(panel, "Add");
		panel.dose.setText("10");
		panel.time.setText(" ");
		click(panel, "Add");
		assertTrue(meds.isEmpty());
		panel.time.setText("2:30");
		panel.challenge.setSelected(true);
		click(panel, "Add");
		assertEquals(1, panel.medsTable.getRowCount());
		Medication m = meds.get(0);
		// "2:30" is read as hours and minutes: 2 + 30/60 = 2.5.
		assertEquals(2.5, m.getInterval(), 1e-9);
		assertEquals(10.0, m.getDosage(), 1e-9);
		assertTrue(m.isChallenge());
		// A successful Add clears the name field.
		assertEquals("", panel.name.getText());
	}

	/**
	 * Saves a subject born 4 March 2015 (month 2 is March), with the given number and a name built
	 * from it.
	 */
	static SubjectInfo subject(int number) {
		SubjectInfo s = new SubjectInfo();
		s.setSubject(number);
		s.setName("Test Subject" + number);
		s.setBirthDate(new GregorianCalendar(2015, 2, 4));
		tx(s);
		return s;
	}

	/** Saves an object or runs a query in a transaction, as the program's @Transactional methods do. */
	static Object tx(Object saveOrQuery) {
		TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
		// A String is run as an HQL query expecting one result; anything else is saved, and
		// Session.save returns the new identifier.
		Object result = saveOrQuery instanceof String
			? TransactionalAspect.getCurrentSession().createQuery((String) saveOrQuery).uniqueResult()
			: TransactionalAspect.getCurrentSession().save(saveOrQuery);
		// Reached only when the save or query returned normally; an exception skips it.
		TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		return result;
	}

	static TestTableModel table(SubjectInfo subject) {
		// The session table for one subject, fed by SessionListModel through a fixed value holder.
		return new TestTableModel(new SessionListModel(new ValueHolder(subject)));
	}

	/** "New Session", then the test type; without a device the user goes on. */
	static TestEntryFrame entry(SubjectInfo subject, String type) throws Exception {
		new NewTestAction(new ValueHolder(subject)).actionPerformed(null);
		// Without a simulated device, picking a type first shows a missing-device notice that must
		// be answered OK; with the device, no dialog is expected.
		String[] noDevice = Boolean.getBoolean("ftd2xx.simulate") ? new String[0] : new String[] { "OK" };
		for (String told : answer(() -> click(frame("New Session"), type), noDevice))
			assertTrue(told.startsWith("No USB Device!: Must have"));
		// The entry frame's title is "New " followed by the type.
		return (TestEntryFrame) frame("New " + type);
	}

	static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Returns the first showing JFrame whose title starts with title, or null; callers assert null
	 * when a frame must not have opened.
	 */
	static JFrame frame(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().startsWith(title)) return (JFrame) w;
		return null;
	}

	static void click(Container c, String text) {
		// ShownWindow's find locates the button by its text anywhere inside the container.
		find(c, AbstractButton.class, text).doClick();
	}
}
