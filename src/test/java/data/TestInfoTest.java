/*
 * Checks TestInfo's handling of responses: they come back unchanged after being turned into timed
 * events and back, stored times are clamped into each trial's interval, and a format 6 test splits
 * into two equal blocks. The database is opened once before the tests run.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import db.TestDatabase;

public class TestInfoTest {

	@BeforeClass
	public static void database() throws Exception {
		TestDatabase.open();
	}

	private static TestInfo standardTest(int format) {
		TestInfo test = new TestInfo();
		test.setFormat(format);
		test.setIsi(2000);
		test.setOnTime(200);
		test.setOffTime(300);
		test.setVisual(true);
		test.setDate(new GregorianCalendar(2026, 0, 5, 10, 0));
		return test;
	}

	private static List<Response> someResponses(int count) {
		// The fixed seed makes the responses the same on every run. About one trial in three gets
		// a time of 100 to 699, one in twenty a second time of 900 to 1399 and one in fifty an
		// error, and only the last trial is an interrupt.
		Random random = new Random(7);
		List<Response> responses = new ArrayList<Response>();
		for (int i = 0; i < count; i++) {
			List<Integer> times = new ArrayList<Integer>();
			if (random.nextInt(3) == 0) times.add(100 + random.nextInt(600));
			if (random.nextInt(20) == 0) times.add(900 + random.nextInt(500));
			responses.add(new Response(i == count - 1, random.nextInt(50) == 0, times));
		}
		return responses;
	}

	private static void assertSameResponses(List<Response> expected, List<Response> actual) {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals("times of " + i, expected.get(i).getTime(), actual.get(i).getTime());
			assertEquals("error of " + i, expected.get(i).isError(), actual.get(i).isError());
			assertEquals("interrupt of " + i, expected.get(i).isInterrupt(), actual.get(i).isInterrupt());
		}
	}

	@Test
	public void responsesSurviveTheEventStream() {
		TestInfo test = standardTest(1);
		List<Response> responses = someResponses(TestPattern.getForTest(test).size());
		test.setResponses(responses);
		List<TestEvent> events = new ArrayList<TestEvent>(test.getEvents());
		// Collections.sort is stable, so after shuffling, events of equal time stay in random
		// order; the round trip is thus checked without relying on the order in which getEvents
		// returned them.
		Collections.shuffle(events, new Random(3));
		Collections.sort(events, new EventsByTime(this));
		assertSameResponses(responses, test.eventsToResponses(events));
	}

	@Test
	public void responseTimesAreClampedIntoTheirInterval() {
		TestInfo test = standardTest(1);
		List<Response> responses = someResponses(TestPattern.getForTest(test).size());
		responses.set(0, new Response(false, false, Arrays.asList(-400, 1500, 5000)));
		test.setResponses(responses);
		// -400 rises to -200 and 5000 falls to 1799, while 1500 is kept.
		assertEquals(Arrays.asList(-200, 1500, 1799), test.getResponses().get(0).getTime());
	}

	@Test
	public void blocksAndHalvesFollowThePattern() {
		TestInfo test = standardTest(6);
		test.setResponses(someResponses(324));
		// 324 responses in format 6 make two blocks of 162, and half 1 is one of them.
		assertEquals(162, test.getBlockLength());
		Iterator<List<Response>> blocks = test.blocks();
		assertEquals(162, blocks.next().size());
		assertEquals(162, blocks.next().size());
		assertTrue(!blocks.hasNext());
		assertEquals(162, test.getHalf(1).size());
	}

	/** Compares test events by time. Used for sorting a list of test events. */
	private static final class EventsByTime implements Comparator<TestEvent> {
		final TestInfoTest outer;

		EventsByTime(TestInfoTest test) {
			outer = test;
		}

		public int compare(TestEvent e1, TestEvent e2) {
			return (int)(e1.getTime() - e2.getTime());
		}
	}
}
