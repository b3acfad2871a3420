/*
 * Builds a Derby database with the old schema in a fresh temporary home, fills it through JDBC,
 * then starts the program on it with TestDatabase.reopen and reads the tests back through
 * Hibernate. The upgrade must keep every subject, test and response, record version 1 in
 * tovaschema, drop TOVARESPONSES and the VISUAL column, and leave the data alone on a second
 * start. A database marked version 2 must make the start fail.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.hibernate.criterion.Order;
import org.junit.Test;

/**
 * Opens databases left by older and newer programs through the start path.
 */
public class SchemaUpgraderTest {

	// The version 0 schema: tests kept their responses, one row per trial, with the times in
	// TOVATIMES; VISUAL, BLOCKLENGTH and ANTICIPATORYTIME stood where TESTTYPE stands now.
	private static final String[] VERSION0 = {
		"create table hibernate_unique_key (next_hi integer)",
		"insert into hibernate_unique_key values (1)",
		"create table SUBJECTS (SUBJECTID bigint not null primary key,"
			+ " SUBJECTNUMBER integer, FIRSTNAME varchar(255), MIDDLENAME varchar(255), LASTNAME varchar(255),"
			+ " SUBJECTGROUP integer, BIRTHDATE date, MALE smallint)",
		"create table SESSIONS (SESSIONID bigint not null primary key,"
			+ " SUBJECTID bigint not null references SUBJECTS, SESSIONDATE timestamp, SESSIONNUMBER integer)",
		"create table TOVATESTS (SESSIONID bigint primary key references SESSIONS, TESTER varchar(255),"
			+ " SERIAL varchar(255), VERSION varchar(255), FORMAT integer, ISI integer, ONTIME integer, OFFTIME integer,"
			+ " HEIGHT double, WEIGHT double, VISUAL smallint, BLOCKLENGTH integer, ANTICIPATORYTIME integer,"
			+ " COMMENTS varchar(4000))",
		"create table TOVARESPONSES (RESPONSEID bigint not null primary key,"
			+ " INTERRUPT smallint, ERROR smallint, SESSIONID bigint references TOVATESTS, POS integer)",
		"create table TOVATIMES (RESPONSEID bigint not null references TOVARESPONSES, POS integer not null,"
			+ " RESPONSETIME integer, primary key (RESPONSEID, POS))",
	};

	// Per test: format, visual, then the trials' responses as {interrupt, error, times...}.
	private static final Object[][] TESTS = {
		{ 1, 1, new int[][] { { 0, 0, 420 }, { 0, 0 }, { 0, 1, 95, 700 }, { 1, 0, 1500 } } },
		{ 6, 0, new int[][] { { 0, 0 }, { 0, 0, 380 } } },
		{ 1, 0, new int[][] { { 0, 0, 510 }, { 1, 1 } } },
	};

	private static File home(String... sql) throws Exception {
		// The database goes to .tova/data under the new home, the place the start path opens once
		// user.home points there; create=true makes it, and the statements run in the order given.
		File home = Files.createTempDirectory("tova-v0").toFile();
		// Creating the embedded driver loads it, so DriverManager can serve jdbc:derby URLs.
		new EmbeddedDriver();
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + home + "/.tova/data;create=true");
				Statement st = c.createStatement()) {
			for (String s : sql)
				st.executeUpdate(s);
		}
		return home;
	}

	/** Fills a version 0 database: two subjects, three tests with their responses. */
	private static void version0Data(File home) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + home + "/.tova/data")) {
			// Columns: id, subject number, first name, null middle name, last name, group 0, birth
			// date, male flag.
			insert(c, "SUBJECTS values (?, ?, ?, null, ?, 0, ?, ?)", 1, 1, "Ann", "Old", "2010-03-04", 0);
			insert(c, "SUBJECTS values (?, ?, ?, null, ?, 0, ?, ?)", 2, 2, "Bob", "Older", "2009-05-06", 1);
			// r runs across all tests so each RESPONSEID is unique, while POS counts from 0 within
			// each test.
			for (int t = 0, r = 0; t < TESTS.length; t++) {
				// Tests 0 and 1 belong to subject 1 and test 2 to subject 2; session dates rise
				// with t, so tests() returns them in TESTS order.
				insert(c, "SESSIONS values (?, ?, ?, ?)", t + 1, t / 2 + 1, "2008-01-0" + (t + 1) + " 10:00:00", t + 1);
				// Only the id, FORMAT and VISUAL vary; ISI 2000, ONTIME 200, OFFTIME 300,
				// BLOCKLENGTH 162 and ANTICIPATORYTIME 150 are the same for every test.
				insert(c, "TOVATESTS values (?, 'tester', null, null, ?, 2000, 200, 300, 120, 25, ?, 162, 150, null)",
						t + 1, TESTS[t][0], TESTS[t][1]);
				int[][] trials = (int[][]) TESTS[t][2];
				for (int i = 0; i < trials.length; i++) {
					insert(c, "TOVARESPONSES values (?, ?, ?, ?, ?)", ++r, trials[i][0], trials[i][1], t + 1, i);
					// Times after the two flags become TOVATIMES rows with POS from 0: trial {0,
					// 1, 95, 700} gives times 95 and 700.
					for (int k = 2; k < trials[i].length; k++)
						insert(c, "TOVATIMES values (?, ?, ?)", r, k - 2, trials[i][k]);
				}
			}
		}
	}

	private static void insert(Connection c, String into, Object... values) throws Exception {
		try (PreparedStatement st = c.prepareStatement("insert into " + into)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
	}

	private static List<TestInfo> tests() {
		TransactionalAspect.getCurrentSession().beginTransaction();
		try {
			// Ordering by date gives the tests in the order they were inserted.
			return TransactionalAspect.getCurrentSession().createCriteria(TestInfo.class).addOrder(Order.asc("date")).list();
		} finally {
			TransactionalAspect.getCurrentSession().getTransaction().commit();
		}
	}

	/**
	 * The old VISUAL flag must come back as the test type, and each test must now hold one
	 * response per trial of its pattern; trials past the stored ones must be empty, with no
	 * interrupt or error.
	 */
	private static void assertSameTests(List<TestInfo> tests) {
		assertEquals(TESTS.length, tests.size());
		for (int t = 0; t < TESTS.length; t++) {
			TestInfo test = tests.get(t);
			assertEquals("subject of " + t, t / 2 + 1, test.getSubject().getSubject());
			assertEquals("type of " + t, (int) TESTS[t][1], test.getTestType());
			List<Response> responses = test.getResponses();
			assertEquals(TestPattern.getForTest(test).size(), responses.size());
			int[][] trials = (int[][]) TESTS[t][2];
			for (int i = 0; i < responses.size(); i++) {
				Response r = responses.get(i);
				List<Integer> times = new ArrayList<Integer>();
				// The i bound yields an empty list for trials that were never stored.
				for (int k = 2; i < trials.length && k < trials[i].length; k++)
					times.add(trials[i][k]);
				assertEquals(t + "/" + i, times, r.getTime());
				assertEquals(t + "/" + i, i < trials.length && trials[i][0] == 1, r.isInterrupt());
				assertEquals(t + "/" + i, i < trials.length && trials[i][1] == 1, r.isError());
			}
		}
	}

	@Test
	public void version0IsUpgradedOnStart() throws Exception {
		File home = home(VERSION0);
		version0Data(home);
		TestDatabase.reopen(home);
		// No dialog, such as a progress window, may still be showing once the start is done.
		for (Window w : Window.getWindows())
			assertFalse("progress left open", w instanceof JDialog && w.isShowing());
		assertSameTests(tests());

		try (Connection c = DriverManager.getConnection("jdbc:derby:" + home + "/.tova/data");
				Statement st = c.createStatement()) {
			ResultSet r = st.executeQuery("select version from tovaschema");
			assertTrue(r.next());
			assertEquals(1, r.getInt(1));
			// After the upgrade TOVARESPONSES is gone and TOVATESTS has no VISUAL column.
			assertFalse(c.getMetaData().getTables(null, null, "TOVARESPONSES", null).next());
			assertFalse(c.getMetaData().getColumns(null, null, "TOVATESTS", "VISUAL").next());
		}
		// A second start finds version 1 and leaves the tests alone.
		TestDatabase.reopen(home);
		assertSameTests(tests());
	}

	@Test
	public void newerDatabaseIsRefused() throws Exception {
		// Only a tovaschema table at version 2, with no other tables or data.
		File home = home("create table tovaschema (version integer)", "insert into tovaschema values (2)");
		try {
			TestDatabase.reopen(home);
			fail("a version 2 database was opened");
		} catch (RuntimeException e) {
			// The start path wraps the refusal, so the message is read from the cause.
			assertEquals("Can't use old software on a newer database!", e.getCause().getMessage());
		}
	}
}
