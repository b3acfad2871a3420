/*
 * Stores one subject with three tests, two of which carry medications, and checks that the
 * interventions frame shows one table row per medication in test-date order. The subject column
 * shows the id and the name. The subject display preference is changed only while the frame is
 * built and is restored right after, so the frame must read that preference during construction.
 */
package ui;

import static org.junit.Assert.assertEquals;

import data.Medication;
import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.TestDatabase;
import db.TransactionalAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import javax.swing.JTable;

import org.hibernate.Session;
import org.junit.Test;

import util.ShownWindow;

public class ViewInterventionsFrameTest {

	@Test
	public void listsTheMedicationsOfStoredTests() throws Exception {
		TestDatabase.open();
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(7);
		subject.setName("Ann Lee");
		subject.setBirthDate(new GregorianCalendar(2015, 2, 14));
		Session session = TransactionalAspect.getCurrentSession();
		session.beginTransaction();
		session.save(subject);
		// the later test first: rows come by test date
		session.save(test(subject, 9, new Medication("Guanfacine", 1, 12, true)));
		session.save(test(subject, 3, new Medication("Methylphenidate", 10, 4, false),
				new Medication("Melatonin", 3, 24, false)));
		// A test with no medications adds no row, which is why the table has three rows.
		session.save(test(subject, 5));
		session.getTransaction().commit();

		Prefs prefs = Prefs.getPrefs();
		Prefs.SubjectShow show = prefs.getSubjectUI();
		prefs.setSubjectUI(Prefs.SubjectShow.NAME_ID);
		ViewInterventionsFrame frame = new ViewInterventionsFrame();
		prefs.setSubjectUI(show);
		JTable table = ShownWindow.find(frame, JTable.class, null);
		frame.dispose();
		assertEquals(3, table.getRowCount());
		// A medication built with 10 and 4 and false comes back as the doubles 10.0 and 4.0 and an
		// empty flag, while true shows as "Yes".
		assertEquals(Arrays.asList("7 Ann Lee", "Methylphenidate", 10.0, 4.0, ""), row(table, 0));
		assertEquals(Arrays.asList("7 Ann Lee", "Melatonin", 3.0, 24.0, ""), row(table, 1));
		assertEquals(Arrays.asList("7 Ann Lee", "Guanfacine", 1.0, 12.0, "Yes"), row(table, 2));
	}

	/**
	 * Builds an unsaved test for the subject on the given day of the month, and reuses the day as
	 * its session number so each test differs. Each list is a fresh ArrayList, and the medications
	 * are copied out of the varargs array.
	 */
	private static TestInfo test(SubjectInfo subject, int day, Medication... medications) {
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setDate(new GregorianCalendar(2026, 10, day, 10, 30));
		test.setSession(day);
		test.setFormat(1);
		test.setErrors(new ArrayList<String>());
		test.setEvents(new ArrayList<data.TestEvent>());
		test.setMedications(new ArrayList<Medication>(Arrays.asList(medications)));
		return test;
	}

	/**
	 * Takes columns 0 and 2 to 5 and skips column 1, so a row compares as subject, medication, two
	 * numbers and a yes-or-blank flag.
	 */
	private static java.util.List<Object> row(JTable table, int row) {
		return Arrays.asList(table.getValueAt(row, 0), table.getValueAt(row, 2), table.getValueAt(row, 3),
				table.getValueAt(row, 4), table.getValueAt(row, 5));
	}
}
