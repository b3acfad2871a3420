/*
 * Exercises the subject screens against the test database: creating and editing in
 * ViewSubjectFrame, duplicate checks on save, search, the sorting and columns of the subject
 * table, deletion from BrowseSubjectsFrame, and the correction of birth dates. Setup adds a Grade
 * custom field and three subjects with Quill names that several cases search for. UI work runs on
 * the event thread through edt, dialogs are answered with ShownWindow's answer, and save and query
 * each run in their own committed transaction. Each case uses its own names and numbers, so cases
 * do not see each other's subjects.
 */
package ui;

import static org.junit.Assert.*;

import com.jgoodies.binding.value.ValueHolder;

import data.CustomFieldManager;
import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.TestDatabase;
import db.TransactionalAspect;

import java.awt.Component;
import java.awt.event.*;
import java.util.*;

import javax.swing.*;

import org.hibernate.Query;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import static util.ShownWindow.*;

public class SubjectsTest {

	@BeforeClass
	public static void database() throws Exception {
		TestDatabase.open();
		// Grade becomes the fourth text field in ViewSubjectFrame, after number, name and birth
		// date.
		new CustomFieldManager().addField("Grade");
		// In last-name order these are Cy (Quilla), Bo (Quillan), Al (Quillby), and the sort cases
		// check orders against that.
		save(subject("Bo Quillan", 9101, 2001, 0, 1), subject("Al Quillby", 9103, 1999, 0, 1),
				subject("Cy Quilla", 9102, 2003, 0, 1));
	}

	@Test
	public void newSubjectGetsNextNumberAndIsSavedOnOk() throws Exception {
		SubjectListModel open = list("Newcomb");
		// The frame for a new subject must offer one more than the highest stored number.
		Integer max = (Integer) query("select max(o.subject) from data.SubjectInfo o");
		ViewSubjectFrame frame = frame(null);
		List<JTextField> fields = all(frame, JTextField.class);
		assertEquals(max + 1, ((Number) ((JFormattedTextField) fields.get(0)).getValue()).intValue());
		// Three name words are split into first, middle and last name.
		enter(fields.get(1), "Nia Lou Newcomb");
		// Setting a birth date must also show an "Age:" label.
		edt(() -> ((JFormattedTextField) fields.get(2)).setValue(date(2012, 5, 9).getTime()));
		assertTrue(all(frame, JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).startsWith(" Age: ")));
		edt(() -> find(frame, AbstractButton.class, "Male").doClick());
		fields.get(3).setText("4th");
		// An empty list means OK saved the subject without any dialog.
		assertEquals(Arrays.asList(), answer(() -> find(frame, AbstractButton.class, "OK").doClick()));
		assertFalse(frame.isDisplayable());
		// The list opened before the save must already show the new subject.
		assertEquals("the open list refreshed", 1, open.getSize());
		SubjectInfo s = list("Newcomb").getElementAt(0);
		assertEquals(Arrays.asList("Nia", "Lou", "Newcomb", max + 1, true), Arrays.asList(s.getFirstName(),
				s.getMiddleName(), s.getLastName(), s.getSubject(), s.isMale()));
		assertEquals(date(2012, 5, 9).getTime(), s.getBirthDate().getTime());
		assertEquals("4th", custom(s, "Grade"));
	}

	@Test
	public void emptyNameAndMissingBirthDateAreRefused() throws Exception {
		ViewSubjectFrame frame = frame(null);
		// The name is checked before the birth date; each refusal keeps the frame open and saves
		// nothing.
		assertEquals(Arrays.asList("Message: Please fill in the name."),
				answer(() -> find(frame, AbstractButton.class, "OK").doClick(), "OK"));
		enter(all(frame, JTextField.class).get(1), "Val Empty");
		assertEquals(Arrays.asList("Message: Please fill in the birth date."),
				answer(() -> find(frame, AbstractButton.class, "OK").doClick(), "OK"));
		assertTrue(frame.isDisplayable());
		edt(frame::dispose);
		assertEquals(0, list("Empty").getSize());
	}

	@Test
	public void matchingBirthDateNameAndNumberAreWarnedAndCancelStopsTheSave() throws Exception {
		// Dup Twin, number 9401, born 4 April 1996 (month 3); the new subject repeats all three.
		save(subject("Dup Twin", 9401, 1996, 3, 4));
		ViewSubjectFrame frame = frame(null);
		List<JTextField> fields = all(frame, JTextField.class);
		edt(() -> ((JFormattedTextField) fields.get(0)).setValue(9401));
		enter(fields.get(1), "Dup Twin");
		edt(() -> ((JFormattedTextField) fields.get(2)).setValue(date(1996, 3, 4).getTime()));
		// Birth date, name and identifier are each asked about in turn, and Cancel on the third
		// stops the save.
		List<String> asked = answer(() -> find(frame, AbstractButton.class, "OK").doClick(), "OK", "OK", "Cancel");
		assertEquals("Duplicate Birthdate: There are subjects with matching birthdates: Dup Twin;  Continue?",
				asked.get(0));
		// The name warning lists the match's birth date in the default date format.
		assertEquals("Duplicate Name: There are subjects with matching names: "
				+ java.text.DateFormat.getDateInstance().format(date(1996, 3, 4).getTime()) + ";  Continue?",
				asked.get(1));
		assertTrue(asked.get(2).startsWith("Duplicate Identifier: "));
		assertEquals(1, answer(() -> find(frame, AbstractButton.class, "OK").doClick(), (String) null).size()); // closed: stops too
		// "Enforce unique IDs" refuses the taken number, naming its subject, with no way to continue
		Prefs.getPrefs().setUniqueIDs(true);
		try {
			asked = answer(() -> find(frame, AbstractButton.class, "OK").doClick(), "OK", "OK", "OK");
			// With unique IDs enforced, the identifier message has no Continue, and OK still
			// leaves the frame open.
			assertEquals("Duplicate Identifier: There are subjects with matching identifiers: Dup Twin; ", asked.get(2));
		} finally {
			Prefs.getPrefs().setUniqueIDs(false);
		}
		assertTrue(frame.isDisplayable());
		edt(frame::dispose);
		// Only the first Dup Twin was ever stored.
		assertEquals(1, list("Twin").getSize());
	}

	@Test
	public void shownSubjectKeepsItsEditsAndCustomFields() throws Exception {
		save(subject("Ed Oldname", 9301, 1997, 2, 3));
		// Editing a stored subject must keep its number 9301 and save the new Grade value.
		ViewSubjectFrame frame = frame(list("Oldname").getElementAt(0));
		List<JTextField> fields = all(frame, JTextField.class);
		enter(fields.get(1), "Ed Newname");
		fields.get(3).setText("7");
		assertEquals(Arrays.asList(), answer(() -> find(frame, AbstractButton.class, "OK").doClick()));
		assertEquals(0, list("Oldname").getSize());
		SubjectInfo s = list("Newname").getElementAt(0);
		assertEquals(9301, s.getSubject());
		assertEquals("7", custom(s, "Grade"));
	}

	@Test
	public void searchFindsNamePartsNumbersBirthDatesAndSessionDays() throws Exception {
		// Search must match name parts in any case, subject numbers, birth dates and session days
		// written as yyyy-MM-dd.
		SubjectInfo cy = list("Quilla").getElementAt(0);
		TestInfo test = new TestInfo();
		test.setSubject(cy);
		// A session on 5 March 2024 (month 2), so 2024-03-05 finds Cy and the next day finds
		// nobody.
		test.setDate(new GregorianCalendar(2024, 2, 5, 10, 30));
		save(test);
		assertEquals("[Al]", firstNames(list("UILLB")));
		assertEquals("[Cy]", firstNames(list("9102")));
		// Bo was born on 1 January 2001; month 0 is January.
		assertEquals("[Bo]", firstNames(list("2001-01-01")));
		assertEquals("[Cy]", firstNames(list("2024-03-05")));
		assertEquals("[]", firstNames(list("2024-03-06")));
	}

	@Test
	public void headerClicksSortAndSortAgainReverses() throws Exception {
		// Restored in finally because Prefs is shared with the other tests.
		Prefs.SubjectShow was = Prefs.getPrefs().getSubjectUI();
		Prefs.getPrefs().setSubjectUI(Prefs.SubjectShow.NAME);
		try {
			SubjectListModel list = new SubjectListModel();
			SortableJTable table = new SortableJTable(new SubjectTableModel(list));
			list.setSearchTerm("quill");
			// With no header click yet, the rows come in last-name order: Quilla, Quillan,
			// Quillby.
			assertEquals("by last name", "[Cy, Bo, Al]", firstNames(list));
			// With names shown, column 1 is First: one click sorts by it ascending, and a second
			// click reverses the order.
			click(table, 1);
			assertEquals("[Al, Bo, Cy]", firstNames(list));
			click(table, 1);
			assertEquals("[Cy, Bo, Al]", firstNames(list));
			// Column 4 is Age, and this order puts Al, born earliest, first.
			click(table, 4);
			assertEquals("by age", "[Al, Bo, Cy]", firstNames(list));
		} finally {
			Prefs.getPrefs().setSubjectUI(was);
		}
	}

	@Test
	public void subjectTablesFollowShowInSubjectList() {
		Prefs.SubjectShow was = Prefs.getPrefs().getSubjectUI();
		try {
			// The model follows the current preference, so changing it changes the columns of this
			// same table.
			JTable table = new SortableJTable(new SubjectTableModel(list("Quillan")));
			Prefs.getPrefs().setSubjectUI(Prefs.SubjectShow.ID);
			assertEquals("Subject ID|Birthdate|Age|Gender", header(table));
			// With only the ID shown, column 0 is Bo Quillan's number.
			assertEquals(9101, table.getValueAt(0, 0));
			Prefs.getPrefs().setSubjectUI(Prefs.SubjectShow.NAME);
			assertEquals("Last|First|Middle|Birthdate|Age|Gender", header(table));
			Prefs.getPrefs().setSubjectUI(Prefs.SubjectShow.NAME_ID);
			assertEquals("Subject ID|Last|First|Middle|Birthdate|Age|Gender", header(table));
			assertEquals("Quillan", table.getValueAt(0, 1));
		} finally {
			Prefs.getPrefs().setSubjectUI(was);
		}
	}

	@Test
	public void deleteKeyAsksThenRemovesTheSubjectWithAllSessions() throws Exception {
		// One session is saved before Browse opens and another after it, so the delete must remove
		// both.
		SubjectInfo gone = subject("Del Gonewith", 9501, 1995, 1, 2);
		TestInfo first = new TestInfo();
		first.setSubject(gone);
		save(gone, first);
		BrowseSubjectsFrame browse = browse("Gonewith");
		TestInfo later = new TestInfo();
		later.setSubject(gone);
		save(later);
		JTable subjects = browse.subjects;
		for (String no : new String[] { "Cancel", null }) { // null closes the question
			assertEquals(Arrays.asList("Delete Subject: Are you sure you want to delete Del Gonewith and all their test data?"),
					answer(deleteKey(subjects), no));
			assertEquals(1, subjects.getRowCount());
		}
		answer(deleteKey(subjects), "OK");
		// OK deletes the subject, and the table must refresh at once.
		assertEquals("the table refreshed", 0, subjects.getRowCount());
		assertEquals(0, list("Gonewith").getSize());
		// Both sessions, including the one saved after Browse opened, must be gone.
		assertEquals(0L, sessions(gone));
		edt(browse::dispose);
	}

	@Test
	public void deleteKeyOnASessionAsksAndClosingTheQuestionKeepsIt() throws Exception {
		SubjectInfo kept = subject("Ses Keepit", 9601, 1994, 1, 2);
		TestInfo test = new TestInfo();
		test.setSubject(kept);
		test.setDate(date(2024, 1, 2));
		save(kept, test);
		BrowseSubjectsFrame browse = browse("Keepit");
		edt(() -> browse.tests.setRowSelectionInterval(0, 0));
		// Closing the question (null) must keep the session.
		assertTrue(answer(deleteKey(browse.tests), (String) null).get(0)
				.startsWith("Delete Test: Are you sure you want to delete Ses Keepit's test from "));
		assertEquals(1L, sessions(kept));
		answer(deleteKey(browse.tests), "OK");
		assertEquals(0L, sessions(kept));
		// Deleting the session must keep its subject.
		assertEquals(1, list("Keepit").getSize());
		edt(browse::dispose);
	}

	@Test
	public void birthDatesWithTwoDigitOrImpossibleYearsMoveIntoTheLastHundredYears() throws Exception {
		ValueHolder birth = new ValueHolder();
		CalendarConverter converter = new CalendarConverter(birth);
		// Year 15 is moved into the last hundred years with the same last two digits, with no
		// message.
		converter.setValue(new GregorianCalendar(15, 2, 14).getTime());
		assertPlausible((Calendar) birth.getValue(), 15);
		// 1890 is more than a hundred years back and three years ahead is in the future. Each is
		// reported and then moved to the same last two digits with an age below 101; for example,
		// 1890 becomes 1990.
		for (int year : new int[] { 1890, new GregorianCalendar().get(Calendar.YEAR) + 3 }) {
			List<String> told = answer(() -> converter.setValue(date(year, 6, 4).getTime()), "OK");
			// The date appears as 07/04/year because month 6 is July.
			assertTrue(told.get(0), told.get(0).startsWith("Invalid birth date: This birth date, '07/04/" + year));
			assertPlausible((Calendar) birth.getValue(), year % 100);
		}
	}

	private static void assertPlausible(Calendar birth, int lastDigits) {
		// The age must lie in [0, 101) and the year must keep its last two digits.
		double age = SubjectInfo.getAge(new GregorianCalendar(), birth);
		assertTrue(birth.getTime() + " " + age, birth.get(Calendar.YEAR) % 100 == lastDigits && age >= 0 && age < 101);
	}

	private static SubjectInfo subject(String name, int number, int year, int month, int day) {
		SubjectInfo s = new SubjectInfo();
		s.setName(name);
		s.setSubject(number);
		s.setBirthDate(date(year, month, day));
		return s;
	}

	private static GregorianCalendar date(int year, int month, int day) {
		return new GregorianCalendar(year, month, day);
	}

	/**
	 * Saves every object in argument order in one committed transaction.
	 */
	private static void save(Object... objects) {
		Session session = TransactionalAspect.getCurrentSession();
		session.beginTransaction();
		for (Object o : objects) session.save(o);
		session.getTransaction().commit();
	}

	/**
	 * Binds values to the positional ? parameters starting at index 0 and returns the single
	 * result.
	 */
	private static Object query(String hql, Object... values) {
		Session session = TransactionalAspect.getCurrentSession();
		session.beginTransaction();
		Query query = session.createQuery(hql);
		for (int i = 0; i < values.length; i++) query.setParameter(i, values[i]);
		Object result = query.uniqueResult();
		session.getTransaction().commit();
		return result;
	}

	private static long sessions(SubjectInfo s) {
		// Counts sessions by the subject's database id, not by its subject number.
		return ((Number) query("select count(*) from data.SessionInfo s where s.subject.subjectid = ?", s.getId())).longValue();
	}

	/** Browse with the subjects found by the term, the first selected. */
	private static BrowseSubjectsFrame browse(String term) throws Exception {
		// A one-element array lets the lambda that runs on the event thread hand the frame back.
		BrowseSubjectsFrame[] browse = new BrowseSubjectsFrame[1];
		edt(() -> {
			browse[0] = new BrowseSubjectsFrame();
			JTextField search = all(browse[0], JTextField.class).get(0);
			search.setText(term);
			// postActionEvent runs the search field's action as pressing Enter would; a row can
			// only be selected once results are in.
			search.postActionEvent();
			browse[0].subjects.setRowSelectionInterval(0, 0);
		});
		return browse[0];
	}

	/** The Delete key's action on the table. */
	private static Runnable deleteKey(JTable table) {
		// Runs the action that the table's input map binds to the Delete key directly, as a key
		// press would.
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		return () -> table.getActionMap().get(table.getInputMap().get(key))
				.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
	}

	private static SubjectListModel list(String term) {
		SubjectListModel list = new SubjectListModel();
		// Sorted by last name, so results come in a set order.
		list.sort("lastName");
		list.setSearchTerm(term);
		return list;
	}

	private static String firstNames(SubjectListModel list) {
		List<String> names = new ArrayList<String>();
		for (SubjectInfo s : list.getList()) names.add(s.getFirstName());
		return names.toString();
	}

	private static String custom(SubjectInfo s, String field) {
		return s.getCustomFields().get(new CustomFieldManager().getFieldDef(field));
	}

	private static String header(JTable table) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < table.getColumnCount(); i++) names.append(i > 0 ? "|" : "").append(table.getColumnName(i));
		return names.toString();
	}

	/**
	 * TableColumn's default width is 75, so x = column * 75 + 10 lands 10 pixels inside that
	 * column; for example, column 4 is hit at x = 310.
	 */
	private static void click(SortableJTable table, int column) {
		Component header = table.getTableHeader();
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, column * 75 + 10, 5, 1, false));
	}

	private static ViewSubjectFrame frame(SubjectInfo subject) throws Exception {
		ViewSubjectFrame[] frame = new ViewSubjectFrame[1];
		// Built on the event thread; null opens a blank frame for a new subject.
		edt(() -> frame[0] = new ViewSubjectFrame(subject));
		return frame[0];
	}

	/** Types into a bound text field and leaves it, as the user does. */
	private static void enter(JTextField field, String text) throws Exception {
		edt(() -> {
			field.setText(text);
			// The focus listeners are called directly instead of moving focus, so the bound value
			// is committed without a focused window.
			for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		});
	}

	private static void edt(Runnable r) throws Exception {
		// invokeAndWait wraps a failure thrown by r in InvocationTargetException, so assertion
		// errors inside still fail the test.
		SwingUtilities.invokeAndWait(r);
	}
}
