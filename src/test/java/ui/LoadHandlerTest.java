/*
 * Writes test records to files with Tova7File, imports them through LoadHandler.handleFiles into
 * the database opened by TestDatabase, and then checks what was stored and which windows opened.
 * Each case gives its subjects their own birth day, and stored(day) finds that case's tests by it,
 * so the cases share one database without seeing each other's rows. importFiles blocks until the
 * import's threads and the queued event-thread work are done, so every assertion sees the final
 * state. The cases cover whole imports, skipped repeats, the duplicate-subject chooser, refused
 * files and the CRC32InputStream checksum.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.CustomFieldManager;
import data.FieldDef;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import db.TestDatabase;
import db.TransactionalAspect;

import file.Tova7File;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.CRC32;

import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import util.CRC32InputStream;

/** Imports files through LoadHandler.handleFiles, as the Import button does. */
public class LoadHandlerTest {
	/**
	 * Directory of the test database, returned by TestDatabase.open; every dumped import file is
	 * written into it.
	 */
	private static File dir;

	@BeforeClass
	public static void database() throws Exception {
		dir = TestDatabase.open();
	}

	/**
	 * Builds an unsaved visual test for a subject named first plus "Importer", born in May 2011 on
	 * birthDay (GregorianCalendar months start at 0, so 4 is May), and taken on 3 March 2025 at
	 * hour:15:42. The birth day lets stored find this case's rows, and the hour tells two tests of
	 * one subject apart.
	 */
	private static TestInfo test(String first, int number, int birthDay, int hour) {
		SubjectInfo s = new SubjectInfo();
		s.setFirstName(first);
		s.setLastName("Importer");
		s.setSubject(number);
		s.setGroup(1);
		s.setBirthDate(new GregorianCalendar(2011, 4, birthDay));
		s.setMale(true);
		TestInfo t = new TestInfo();
		t.setSubject(s);
		t.setSession(1);
		t.setDate(new GregorianCalendar(2025, 2, 3, hour, 15, 42));
		t.setFormat(1);
		t.setIsi(2000);
		t.setOnTime(200);
		t.setOffTime(300);
		t.setVisual(true);
		t.setMedications(new ArrayList<data.Medication>());
		t.setErrors(new ArrayList<String>());
		TestPattern pattern = TestPattern.getForTest(t);
		List<Response> responses = new ArrayList<Response>();
		for (int i = 0; i < pattern.size(); i++) {
			List<Integer> times = new ArrayList<Integer>();
			// Targets get a response unless the index is a multiple of 9, and non-targets only at
			// multiples of 23, so both kinds of trial have responses and some targets have none.
			// The time 120 + i % 500 varies by trial; for example, a non-target at i = 46 gets
			// 166.
			if (pattern.isTarget(i) ? i % 9 != 0 : i % 23 == 0) times.add(120 + i % 500);
			// Every 31st trial, including trial 0, also gets a late second time of 1300, so some
			// trials carry two times.
			if (i % 31 == 0) times.add(1300);
			// Only trials 50 and 60 set the two Response flags, so each flag is true on exactly
			// one trial.
			responses.add(new Response(i == 50, i == 60, times));
		}
		t.setResponses(responses);
		return t;
	}

	/**
	 * Writes the test in Tova7File's dump form to the named file in dir and returns that file.
	 */
	private static File dump(TestInfo t, String name) throws Exception {
		File f = new File(dir, name);
		new Tova7File(t).dump(new FileOutputStream(f));
		return f;
	}

	/** Runs the import and waits for its thread and the event queue. */
	private static void importFiles(File... files) throws Exception {
		// The import may go on in threads of classes nested in LoadHandler; joining each one found
		// waits for all of them to finish.
		new LoadHandler(null).handleFiles(files);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == LoadHandler.class)
				t.join();
		// An empty task run with invokeAndWait returns only after all work already queued on the
		// event thread, such as windows the import posted.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@SuppressWarnings("unchecked")
	private static List<TestInfo> stored(int birthDay) {
		Session s = TransactionalAspect.getCurrentSession();
		s.beginTransaction();
		List<TestInfo> tests = s.createCriteria(TestInfo.class).createCriteria("subject")
			.add(Restrictions.eq("birthDate", new GregorianCalendar(2011, 4, birthDay))).list();
		s.getTransaction().commit();
		return tests;
	}

	/**
	 * Collects the windows of the given type that are showing right now, such as dialogs that an
	 * import opened.
	 */
	private static <W extends Window> List<W> showing(Class<W> type) {
		List<W> found = new ArrayList<W>();
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				found.add(type.cast(w));
		return found;
	}

	@Test
	public void importsNewSubjectWithItsResponses() throws Exception {
		TestInfo original = test("Nora", 7, 1, 9);
		importFiles(dump(original, "new.txt"));

		List<TestInfo> tests = stored(1);
		assertEquals(1, tests.size());
		TestInfo t = tests.get(0);
		assertEquals("Nora Importer", t.getSubject().getName());
		assertEquals(7, t.getSubject().getSubject());
		assertEquals(original.getDate().getTimeInMillis(), t.getDate().getTimeInMillis());
		List<Response> expected = original.getResponses(), actual = t.getResponses();
		assertEquals(expected.size(), actual.size());
		// Each response must come back in the same place with the same times and both flags.
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i).getTime(), actual.get(i).getTime());
			assertEquals(expected.get(i).isInterrupt(), actual.get(i).isInterrupt());
			assertEquals(expected.get(i).isError(), actual.get(i).isError());
		}
	}

	@Test
	public void skipsStoredTestAndKeepsTheSameSubject() throws Exception {
		File first = dump(test("Sam", 8, 2, 9), "first.txt");
		// The same file twice: the second copy must be skipped as an already stored test, while
		// later.txt, taken at 11, adds a second test to the same subject.
		importFiles(first, first, dump(test("Sam", 8, 2, 11), "later.txt"));

		List<TestInfo> tests = stored(2);
		assertEquals(2, tests.size());
		assertEquals(tests.get(0).getSubject(), tests.get(1).getSubject());
	}

	@Test
	public void resolvesDuplicatesByChoice() throws Exception {
		importFiles(dump(test("Dan", 9, 3, 9), "dan.txt"));
		// Gives the stored Dan a School value, so the case can later check that a merge keeps his
		// custom fields.
		CustomFieldManager fields = new CustomFieldManager();
		fields.addField("School");
		FieldDef school = fields.getFieldDef("School");
		SubjectInfo dan = stored(3).get(0).getSubject();
		dan.setCustomFields(Collections.singletonMap(school, "Lincoln High"));
		Session s = TransactionalAspect.getCurrentSession();
		s.beginTransaction();
		s.update(dan);
		// Eve and Eva share birth day 6 with the Evan import, so Evan also has stored candidates;
		// only their subjects are saved, with no tests.
		s.save(test("Eve", 10, 6, 9).getSubject());
		s.save(test("Eva", 11, 6, 9).getSubject());
		s.getTransaction().commit();
		// Daniel matches Dan's birth day 3 and Evan matches day 6, so the import opens a single
		// ResolveDuplicatesFrame that steps through both files.
		importFiles(dump(test("Daniel", 19, 3, 10), "daniel.txt"), dump(test("Evan", 12, 6, 11), "evan.txt"));

		List<ResolveDuplicatesFrame> frames = showing(ResolveDuplicatesFrame.class);
		assertEquals(1, frames.size());
		final ResolveDuplicatesFrame f = frames.get(0);
		// Page one (Daniel) picks the existing Dan. Page two (Evan) lists two existing subjects
		// and starts on none. Back must restore page one's choice, and then Evan is given the
		// imported subject before Done.
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(f.none.isSelected());
			f.existingButtons.get(0).doClick();
			f.next.doClick();
			assertEquals("Done", f.next.getText());
			assertEquals(2, f.existingButtons.size());
			// After the page change the frame must be at least its preferred height, so no choice
			// is cut off.
			assertTrue(f.getHeight() >= f.getPreferredSize().height);
			assertTrue(f.none.isSelected());
			f.back.doClick();
			// Back shows the first choice again, and only that one
			assertTrue(f.existingButtons.get(0).isSelected());
			assertFalse(f.none.isSelected());
			f.next.doClick();
			f.useImported.doClick();
			f.next.doClick();
		});
		// Pressing Done must have closed and disposed the frame.
		assertFalse(f.isDisplayable());

		List<TestInfo> tests = stored(3);
		assertEquals(2, tests.size());
		assertEquals(tests.get(0).getSubject(), tests.get(1).getSubject());
		// the stored subject took the imported information but kept its number
		assertEquals("Daniel Importer", tests.get(0).getSubject().getName());
		assertEquals(9, tests.get(0).getSubject().getSubject());
		assertEquals("Lincoln High", tests.get(0).getSubject().getCustomFields().get(school));
		// Evan's test is the only one for day 6, because Eve and Eva were saved without tests; it
		// carries the imported name.
		tests = stored(6);
		assertEquals(1, tests.size());
		assertEquals("Evan Importer", tests.get(0).getSubject().getName());
	}

	@Test
	public void refusedFilesLeaveTheOthers() throws Exception {
		File text = new File(dir, "notes.txt");
		Files.write(text.toPath(), "Shopping list\n".getBytes("UTF-8"));
		File damaged = dump(test("Dora", 4, 4, 9), "damaged.txt");
		// Changing the group after the dump leaves the file's checksum stale, so this file must be
		// refused with the checksum message.
		Files.write(damaged.toPath(), new String(Files.readAllBytes(damaged.toPath()), "UTF-8")
			.replace("Group: 1", "Group: 2").getBytes("UTF-8"));
		TestInfo undated = test("Una", 5, 5, 9);
		// A subject without a birth date must be refused with the "no Birth date" message.
		undated.getSubject().setBirthDate(null);
		File good = dump(test("Gus", 6, 4, 10), "good.txt");

		// Three of the four files are bad, and each raises an ExceptionDialog; good.txt, which
		// comes after them, must still be imported.
		importFiles(text, damaged, dump(undated, "undated.txt"), good);

		List<ExceptionDialog> dialogs = showing(ExceptionDialog.class);
		List<String> texts = new ArrayList<String>();
		for (ExceptionDialog d : dialogs) {
			texts.add(util.ShownWindow.text(d));
			// Disposing each dialog keeps it out of showing() in later cases.
			d.dispose();
		}
		assertEquals(3, dialogs.size());
		assertTrue(texts.toString(), texts.toString().contains("checksum does not match"));
		assertTrue(texts.toString(), texts.toString().contains("no Birth date"));
		// Dora and Gus share birth day 4, and only Gus's test may be stored.
		List<TestInfo> tests = stored(4);
		assertEquals(1, tests.size());
		assertEquals("Gus Importer", tests.get(0).getSubject().getName());
	}

	@Test
	public void checksumCoversTheBytesReadToTheEnd() throws Exception {
		byte[] bytes = "Trials: 0\n".getBytes("UTF-8");
		CRC32InputStream in = new CRC32InputStream(new ByteArrayInputStream(bytes));
		while (in.read() != -1)
			;
		CRC32 crc = new CRC32();
		crc.update(bytes);
		assertEquals(crc.getValue(), in.getCRC());
	}
}
