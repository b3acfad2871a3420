/*
 * Drives PrefsFrame's controls and checks that each choice is written to the preference store and
 * read back by other parts of the UI. The shared Prefs values are saved before each case and
 * written back afterwards, because the store persists between runs. The file also checks
 * LabelledPanel's row handling and custom-field management, including that removing a field
 * removes the values stored subjects hold for it.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jgoodies.binding.value.ValueHolder;

import data.CustomFieldManager;
import data.Prefs;
import data.SubjectInfo;
import data.Units;

import db.TestDatabase;
import db.TransactionalAspect;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static util.ShownWindow.*;

public class PrefsFrameTest {
	/**
	 * The shared preferences that the frame edits; restore puts this same instance back after each
	 * case.
	 */
	private final Prefs prefs = Prefs.getPrefs();
	/**
	 * Values read before the case, in the order that restore writes them back.
	 */
	private Object[] saved;
	private PrefsFrame frame;

	@BeforeClass
	public static void database() throws Exception {
		TestDatabase.open();
	}

	@Before
	public void open() {
		// target/prefs outlives the run: put every value back afterwards
		saved = new Object[] { prefs.isAutomaticUpdate(), prefs.getUnits(), prefs.getSubjectUI(), prefs.isUniqueIDs(),
				prefs.getISI(), prefs.getOnTime(), prefs.getOffTime(), prefs.getAnticipatoryTime() };
		frame = new PrefsFrame();
	}

	@After
	public void restore() {
		frame.dispose();
		// The casts depend on the same order that open used when filling saved.
		prefs.setAutomaticUpdate((Boolean) saved[0]);
		prefs.setUnits((Units) saved[1]);
		prefs.setSubjectUI((Prefs.SubjectShow) saved[2]);
		prefs.setUniqueIDs((Boolean) saved[3]);
		prefs.setISI((Integer) saved[4]);
		prefs.setOnTime((Integer) saved[5]);
		prefs.setOffTime((Integer) saved[6]);
		prefs.setAnticipatoryTime((Integer) saved[7]);
	}

	@Test
	public void settingsAreKeptAndTakeEffect() throws Exception {
		// Known starting values, so each click below has a predictable result, confirmed on a
		// fresh instance.
		prefs.setAutomaticUpdate(true);
		prefs.setUniqueIDs(false);
		prefs.setUnits(Units.METRIC);
		prefs.setSubjectUI(Prefs.SubjectShow.NAME);
		find(frame, AbstractButton.class, "Check for updates at startup").doClick();
		find(frame, AbstractButton.class, "Imperial (lb/in)").doClick();
		find(frame, AbstractButton.class, "Subject ID only").doClick();
		find(frame, AbstractButton.class, "Enforce unique IDs").doClick();
		// The time fields in frame order are ISI, on, off and anticipatory, as the read-back
		// shows; commitEdit turns each typed text into the field's value so that it is saved.
		List<JFormattedTextField> times = all(frame, JFormattedTextField.class);
		int[] values = { 1800, 150, 250, 120 };
		for (int i = 0; i < 4; i++) {
			times.get(i).setText(Integer.toString(values[i]));
			times.get(i).commitEdit();
		}

		// A new start reads the store afresh
		Constructor<Prefs> start = Prefs.class.getDeclaredConstructor();
		// The constructor is not accessible, so reflection is needed to get a second instance that
		// reads the store again.
		start.setAccessible(true);
		Prefs next = start.newInstance();
		assertFalse(next.isAutomaticUpdate());
		assertEquals(Units.IMPERIAL, next.getUnits());
		assertEquals(Prefs.SubjectShow.ID, next.getSubjectUI());
		assertTrue(next.isUniqueIDs());
		assertEquals(Arrays.asList(1800, 150, 250, 120),
				Arrays.asList(next.getISI(), next.getOnTime(), next.getOffTime(), next.getAnticipatoryTime()));

		// View Test shows 127 cm as 50 in; the subject table drops the three name columns and the ID stays
		assertEquals(50.0, (Double) UnitsConverter.fromCM(new ValueHolder(127.0), prefs.getUnits()).getValue(), 1e-9);
		SubjectTableModel table = new SubjectTableModel(new SubjectListModel());
		// With ID only, four columns remain: ID, birthdate, age and gender.
		assertEquals(4, table.getColumnCount());
		assertEquals("Subject ID", table.getColumnName(0));
		TestAdvancedFrame advanced = new TestAdvancedFrame(true, 1);
		// The advanced test frame must start from the new ISI, on and off times.
		assertEquals(Arrays.asList("1800", "150", "250"),
				Arrays.asList(advanced.isiText.getText(), advanced.onText.getText(), advanced.offText.getText()));
		advanced.dispose();
	}

	@Test
	public void labelledRowsAreAddedAgainAndRemovedWhole() {
		LabelledPanel p = new LabelledPanel(); // the form the settings stand in
		JTextField field = new JTextField();
		p.add("ISI", field);
		// The panel holds each row as one component. Adding the same field under a second label
		// still leaves one, and removing the field takes the whole row out.
		p.add("On", field);
		assertEquals(1, p.getComponentCount());
		p.remove(field);
		assertEquals(0, p.getComponentCount());
	}

	@Test
	public void customFieldsAreAddedOnceAndRemovedWithTheirValues() throws Exception {
		// The blank name and the space-padded repeat of School are refused, so only School and
		// Referral remain, in the order added.
		for (String name : new String[] { "School", "  ", " School ", "Referral" }) {
			// The click is queued so its input dialog opens on the event thread, while answer with
			// no action types the name and presses OK.
			SwingUtilities.invokeLater(find(frame, AbstractButton.class, "Add")::doClick);
			answer(null, "OK", name);
		}
		// Waits for the last Add to finish before the field list is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(Arrays.asList("School", "Referral"), new CustomFieldManager().fieldNames());

		SubjectInfo subject = new SubjectInfo();
		subject.setName("Ann Lee");
		subject.setBirthDate(new GregorianCalendar(2015, 2, 14));
		// The subject gets only a Referral value, so the view must show an empty School field.
		subject.setCustomFields(Collections.singletonMap(new CustomFieldManager().getFieldDef("Referral"), "Dr Smith"));
		Session session = TransactionalAspect.getCurrentSession();
		session.beginTransaction();
		session.save(subject);
		session.getTransaction().commit();
		ViewSubjectFrame view = new ViewSubjectFrame(subject);
		assertEquals("Dr Smith", view.custom.get("Referral").getText());
		assertEquals("", view.custom.get("School").getText());
		view.dispose();

		// Index 1 is Referral, the second field added.
		find(frame, JList.class, null).setSelectedIndex(1);
		find(frame, AbstractButton.class, "Remove").doClick();
		assertEquals(Collections.singletonList("School"), new CustomFieldManager().fieldNames());
		session = TransactionalAspect.getCurrentSession();
		session.beginTransaction();
		SubjectInfo stored = (SubjectInfo) session.get(SubjectInfo.class, subject.getId());
		// Removing the field must also have removed the subject's stored value for it.
		assertTrue(stored.getCustomFields().isEmpty());
		session.getTransaction().commit();
	}
}
