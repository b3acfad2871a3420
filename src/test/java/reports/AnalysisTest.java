/*
 * Tests Analysis, Interpretation and the reports on synthetic tests. make builds a full visual
 * test in which every target is answered once and no nontarget is; set then overwrites single
 * trials to plant omissions, commissions or anticipations. Analysis.analyze returns seven groups,
 * checked here in the order Q1 to Q4, H1, H2 and T. groups skips the analysis and builds those
 * seven groups straight from the norms, so validity rules can be tested at exact deviations.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.Norms;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import util.MeanVariance;
import util.ZTransform;

public class AnalysisTest {

	@BeforeClass
	public static void database() throws Exception {
		db.TestDatabase.open(); // the event types responses are stored with
	}

	/** A visual test of the given format, hour and subject age, every target answered. */
	public static TestInfo make(int format, int hour, int age) {
		SubjectInfo s = new SubjectInfo();
		s.setName("Pat Q Tester");
		s.setMale(true);
		// Birth is set age years before the test's year, on its first day, so the subject is age
		// years old on the test date.
		s.setBirthDate(new GregorianCalendar(2026 - age, 0, 1));
		TestInfo t = new TestInfo();
		t.setSubject(s);
		t.setFormat(format);
		t.setIsi(2000);
		t.setOnTime(200);
		t.setOffTime(300);
		t.setVisual(true);
		t.setDate(new GregorianCalendar(2026, 5, 1, hour, 0));
		t.setTester("Dr. Lane");
		t.setSerial("SIM0001");
		t.setVersion("1.0");
		t.setComments("");
		TestPattern p = TestPattern.getForTest(t);
		List<Response> r = new ArrayList<Response>();
		for (int i = 0; i < p.size(); i++)
			r.add(new Response(false, false, p.isTarget(i) ? Arrays.asList(380 + i % 9 * 15) : new ArrayList<Integer>()));
		t.setResponses(r);
		return t;
	}

	public static void set(TestInfo t, int i, Integer... times) {
		List<Response> r = t.getResponses();
		// With no times the trial gets an empty response, which on a target is an omission.
		r.set(i, new Response(false, false, Arrays.asList(times)));
		t.setResponses(r);
	}

	/** The first nontarget from i on. */
	public static int nontarget(TestInfo t, int i) {
		while (TestPattern.getForTest(t).isTarget(i)) i++;
		return i;
	}

	private static Interpretation interpret(TestInfo t) {
		return new Interpretation(t, Analysis.analyze(t, 150).toArray(new Analysis[0]));
	}

	/** An adult's groups: the quarters at their norms; H1, H2 and T dz norm deviations slower and more variable, T with omissions. */
	private static Analysis[] groups(TestInfo t, int dz, int omissions) throws Exception {
		MeanVariance[] rt = Norms.getNorms(0, true, 1, t.getAge(), true), sd = Norms.getNorms(1, true, 1, t.getAge(), true);
		MeanVariance none = new MeanVariance(new ArrayList<Integer>().iterator());
		Analysis[] a = new Analysis[7];
		for (int i = 0; i < 7; i++) {
			// Targets per group: 36 in Q1 and Q2, 126 in Q3 and Q4, 72 in H1, 252 in H2, 324 in T.
			// Only H1, H2 and T are shifted by dz, and only T loses om targets.
			int targets = new int[] { 36, 36, 126, 126, 72, 252, 324 }[i], z = i < 4 ? 0 : dz, om = i == 6 ? omissions : 0;
			List<Integer> times = new ArrayList<Integer>();
			// k % 2 * 2 - 1 alternates -1 and +1, so the times swing below and above the
			// response-time norm by the variability norm, both shifted by z deviations: with z 0,
			// k = 0 gives rt - sd and k = 1 gives rt + sd. Starting at om leaves om targets
			// without a time.
			for (int k = om; k < targets; k++)
				times.add((int) (rt[i].mean + z * rt[i].stddev + (k % 2 * 2 - 1) * (sd[i].mean + z * sd[i].stddev)));
			// Quarters hold 162 stimuli, halves 324 and T 648, so Q1 has 162 - 36 = 126
			// nontargets.
			int nontargets = (i < 4 ? 162 : i < 6 ? 324 : 648) - targets;
			a[i] = new Analysis(new MeanVariance(times.iterator()), none, none, 0, nontargets, om, 0, targets, nontargets, 0, 0, 0, 0);
		}
		return a;
	}

	@Test
	public void adultWithManyOmissionsAndVariableResponsesIsCautioned() throws Exception {
		TestInfo t = make(1, 10, 30);
		// Five norm deviations slower and more variable, with seven omissions in T.
		Interpretation i = new Interpretation(t, groups(t, 5, 7));
		assertEquals("Caution", i.getValidity());
		assertTrue(i.getValidityNotes().get(0).contains("a deliberate effort to exaggerate symptoms should be considered"));
	}

	@Test
	public void cautionSummaryLeavesOutANormalResultMatchingADHD() throws Exception {
		TestInfo late = make(1, 15, 30);
		// A test at hour 15 gets Caution, as the report test below also shows; the summary must
		// stay null although the result is normal and matches ADHD.
		Interpretation i = new Interpretation(late, groups(late, 5, 0));
		assertTrue(i.getValidity().equals("Caution") && i.isNormal() && i.matchesADHD());
		assertEquals(null, i.getSummary()); // as for a valid or a warning test: not "not within normal limits"
	}

	@Test
	public void blocksAndHalvesAddUp() {
		TestInfo t = make(1, 10, 30);
		set(t, nontarget(t, 0), 300); // a commission in Q1
		set(t, nontarget(t, 324), 300); // and one in Q3
		List<Analysis> a = Analysis.analyze(t, 150);
		// The Q1 and Q3 commissions count once in their quarter and in H1 and H2, and twice in T.
		// A format 6 test for a four-year-old has first groups of 36, 126 and 162 targets.
		int[] targets = { 36, 36, 126, 126, 72, 252, 324 }, commissions = { 1, 0, 1, 0, 1, 1, 2 };
		for (int i = 0; i < 7; i++) {
			assertEquals(targets[i], a.get(i).target);
			assertEquals(commissions[i], a.get(i).commission);
		}
		a = Analysis.analyze(make(6, 10, 4), 150);
		assertEquals(Arrays.asList(36, 126, 162), Arrays.asList(a.get(0).target, a.get(1).target, a.get(2).target));
	}

	@Test
	public void postCommissionCarriesOverBlocksButNotAnticipations() {
		TestInfo t = make(1, 10, 30);
		set(t, 323, 300); // the last stimulus of Q2, a nontarget; 324 opens Q3 with a target
		set(t, 2, 100); // anticipatory, before target 3
		List<Analysis> a = Analysis.analyze(t, 150);
		// The anticipation at trial 2 gives Q1 no post-commission time, while the commission at
		// 323 in Q2 is measured at target 324 in Q3; T's mean is that one time.
		assertEquals(0, a.get(0).postCommission.n);
		assertEquals(1, a.get(2).postCommission.n);
		assertEquals(t.getResponses().get(324).getTime().get(0), a.get(6).postCommission.mean, 0);
	}

	@Test
	public void threeOmissionsInARowMakeOneEpisode() {
		TestInfo t = make(1, 10, 30);
		List<Integer> tg = new ArrayList<Integer>();
		// Indices of all targets among the 648 stimuli.
		for (int i = 0; i < 648; i++)
			if (TestPattern.getForTest(t).isTarget(i)) tg.add(i);
		// Clears target numbers 0 to 2 and 4 to 8; target 3 keeps its time and splits the two
		// runs.
		for (int k : new int[] { 0, 1, 2, 4, 5, 6, 7, 8 }) // runs of 3 and 5
			set(t, tg.get(k));
		// k moves on until the next target is not the very next stimulus, so tg.get(k) + 1 is a
		// nontarget that can take the commission.
		int k = 11; // two targets with a nontarget after them, apart from the runs above
		while (tg.get(k + 1) == tg.get(k) + 1) k++;
		set(t, tg.get(k - 1));
		set(t, tg.get(k));
		set(t, tg.get(k) + 1, 300); // a commission ends that run
		set(t, tg.get(k + 1));
		// 3 + 5 omissions from the runs plus 3 around the commission make 11, yet only 2 episodes,
		// since the commission splits the last three.
		Analysis total = Analysis.analyze(t, 150).get(6);
		assertEquals(2, total.omissionBlocks);
		assertEquals(11, total.omission);
		assertTrue(interpret(t).getPatternNotes().toString().contains("There were 2 episodes"));
	}

	@Test
	public void nonStandardTestsGetValidityNotesAndStillReport() throws Exception {
		// Format 3 is aborted and the hour 15 test gets Caution, and both still produce a report:
		// an XML validity note and a PDF.
		Interpretation i = interpret(make(3, 10, 30));
		assertEquals("Aborted", i.getValidity());
		assertTrue(i.getValidityNotes().get(0).startsWith("Test format 3 was used"));
		TestInfo late = make(1, 15, 30);
		assertEquals("Caution", interpret(late).getValidity());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new AnalysisXMLReader().runReport(Arrays.asList(late), null, out);
		assertTrue(out.toString("UTF-8").contains("<note class=\"validity\" lead=\"CAUTION: \">This TOVA was administered"));
		out.reset();
		new TovaPDFReport().generatePDF(Arrays.asList(make(3, 15, 30)), out);
		// ISO-8859-1 maps each byte to one char, so the PDF header can be read from binary output.
		assertTrue(out.toString("ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void zScoresAreSignedSoWorseIsNegative() throws Exception {
		assertEquals(1.959964, ZTransform.z(0.975), 1e-6);
		TestInfo t = make(1, 10, 30);
		Analysis total = Analysis.analyze(t, 150).get(6);
		// With no misses or false alarms the rates are clipped to 0.99999 and 0.00001, keeping d'
		// finite.
		assertEquals(ZTransform.z(0.99999) - ZTransform.z(0.00001), total.getDPrime(), 1e-9); // no errors: clipped
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new AnalysisXMLReader().runReport(Arrays.asList(t), null, out);
		MeanVariance rt = Norms.getNorms(0, true, 1, t.getAge(), true)[6], dp = Norms.getNorms(4, true, 1, t.getAge(), true)[6];
		// %s is the score name and %f the value for group T; [^z]* cannot cross the closing zscore
		// tag, so the match stays within one score's groups.
		String xml = out.toString("UTF-8"), z = "<zscore name=\"%s\">[^z]*<group name=\"T\" value=\"%f\"/></zscore>.*";
		// Response-time z is the norm mean minus the measured mean over the norm's standard
		// deviation, so slower is negative, while d' is measured minus norm, so weaker
		// discrimination is negative.
		assertTrue(xml.matches(".*" + String.format(z, "Response Time", (rt.mean - total.correctResponse.mean) / rt.stddev)));
		assertTrue(xml.matches(".*" + String.format(z, "D Prime", (total.getDPrime() - dp.mean) / dp.stddev)));
	}
}
