/*
 * Produces a test report as XML by acting as a SAX XMLReader that reads no input and instead emits
 * SAX events built from a collection of TestInfo objects. runReport wraps the reader in a
 * SAXSource and passes it to an identity Transformer, which installs its own ContentHandler and
 * calls parse(InputSource), so the events are serialized to the output stream. parse writes a
 * sessions root and calls generate once per test. generate runs analyze first, because analyze
 * sets groupNames, which every later writer uses to label its groups, blocks and values. The
 * fields handler, tests, groupNames and anticipatoryTime are shared state across these calls.
 */
package reports;

import data.Medication;
import data.Norms;
import data.Prefs;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

import util.MeanVariance;

public class AnalysisXMLReader implements XMLReader, Report {
	/**
	 * Elements and attributes use an empty namespace URI, with the local name repeated as the
	 * qualified name.
	 */
	protected static final String nsuri = "";

    protected static final DateFormat date = 
		DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * Uses a fixed year/month/day pattern for the report date, while test dates use the locale's
	 * short style.
	 */
	protected static final DateFormat reportDate = 
		new SimpleDateFormat("yyyy/MM/dd");
    protected static final DateFormat time = 
		DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * The formatter is static, so the two-fraction-digit limit set in each constructor applies to
	 * every instance; medication dosage and interval are formatted with it.
	 */
	protected static final NumberFormat number =
		NumberFormat.getInstance();
	/**
	 * analyze copies the last len names into groupNames, so three groups become H1, H2, T and
	 * seven groups use every name.
	 */
	protected static final String[] allGroups = 
        {"Q1", "Q2", "Q3", "Q4", "H1", "H2", "T"};

	/**
	 * Passed to Analysis.analyze and TestInfo.getTypes to classify responses; it is also written
	 * out as the anticipatory-time attribute.
	 */
	protected int anticipatoryTime;
    protected ContentHandler handler;
	protected Collection<TestInfo> tests;
	/**
	 * Rebuilt for each test by analyze; index i names analysis[i], the i-th value in every
	 * statistics row, and the i-th raw-data block.
	 */
	protected String[] groupNames;

	public AnalysisXMLReader() {
		number.setMaximumFractionDigits(2);
		anticipatoryTime = 150;
	}

	public AnalysisXMLReader(Collection<TestInfo> t, int anticipatoryTime) {
		number.setMaximumFractionDigits(2);
		// The value given to setAnticipatoryTime on the next line replaces this default.
		this.anticipatoryTime = 150;
		setAnticipatoryTime(anticipatoryTime);
		setTests(t);
	}

	public void setTests(Collection<TestInfo> t) {
		tests = t;
	}
	/**
	 * A null value is written as an empty string, so the attribute is still present and the
	 * attribute indexes later code relies on stay in place.
	 */
	private void addAttribute(AttributesImpl attr, String name, String 
			value) {
		attr.addAttribute(nsuri, name, name, "CDATA", value == null ? "" : value);
	}

	/**
	 * Collects the subject and session details for the tova element; test-date and test-time are
	 * both formatted from the same test date.
	 */
	private AttributesImpl getTovaAttributes(TestInfo test) {
		SubjectInfo s = test.getSubject();
		AttributesImpl attr = new AttributesImpl();
		addAttribute(attr, "subjectid", Integer.toString(s.getSubject()));
		addAttribute(attr, "session", Integer.toString(test.getSession()));
		addAttribute(attr, "name", s.getName());
		addAttribute(attr, "gender", s.isMale()? "Male": "Female");
		addAttribute(attr, "birth-date", date.format(
					s.getBirthDate().getTime()));
		addAttribute(attr, "age", SubjectInfo.ageString(test.getAge()));
		addAttribute(attr, "weight", Double.toString(test.getWeight()));
		addAttribute(attr, "height", Double.toString(test.getHeight()));
		addAttribute(attr, "tester", test.getTester());
		addAttribute(attr, "test-date", date.format(
					test.getDate().getTime()));
		addAttribute(attr, "test-time", time.format(
					test.getDate().getTime()));
		addAttribute(attr, "version", test.getVersion());
		addAttribute(attr, "serial", test.getSerial());
		addAttribute(attr, "type", test.isVisual()? "Visual": "Auditory");
		addAttribute(attr, "format", Integer.toString(test.getFormat()));
		addAttribute(attr, "isi", Integer.toString(test.getIsi()));
		addAttribute(attr, "on-time", Integer.toString(test.getOnTime()));
		addAttribute(attr, "off-time", Integer.toString(test.getOffTime()));
		addAttribute(attr, "anticipatory-time", 
				Integer.toString(anticipatoryTime));
		addAttribute(attr, "comments", test.getComments());
		addAttribute(attr, "usable", 
				Interpretation.isUsable(test)? "true": "false");
        return attr;
    }

	/**
	 * One attribute set is reused: slots 0 and 1 are created as dosage and interval and then
	 * overwritten for each medication, whose name becomes the element text.
	 */
	private void medications(TestInfo test) throws SAXException {
		AttributesImpl attr = new AttributesImpl();
		addAttribute(attr, "dosage", "");
		addAttribute(attr, "interval", "");
		Iterator i = test.getMedications().iterator();
		while (i.hasNext()) {
			Medication m = (Medication) i.next();
			attr.setValue(0, number.format(m.getDosage()));
			attr.setValue(1, number.format(m.getInterval()));
			handler.startElement(nsuri, "medication", "medication", attr);
			handler.characters(m.getName().toCharArray(), 0, 
					m.getName().length());
			handler.endElement(nsuri, "medication", "medication");
		}
	}


    /**
     * Walks the response blocks in order; isi counts stimuli across all blocks, so it indexes both
     * the type list and pattern.isTarget. Each block takes its name from groupNames, so there can
     * be no more blocks than groups.
     */
    private void rawData(TestInfo test) throws SAXException {
		TestPattern pattern = TestPattern.getForTest(test);
		AttributesImpl blockAttr = new AttributesImpl();
		AttributesImpl isiAttr = new AttributesImpl();
		AttributesImpl respAttr = new AttributesImpl();
		AttributesImpl errorAttr = new AttributesImpl();

		addAttribute(blockAttr, "name", "");
		addAttribute(isiAttr, "target", "");
		addAttribute(respAttr, "time", "");
		addAttribute(errorAttr, "type", "");

		List<EnumSet<Response.Type>> types = test.getTypes(anticipatoryTime);

		Iterator b = test.blocks();
		int block = 0, isi = 0;
		while (b.hasNext()) {
			List<Response> l = (List<Response>) b.next();
			blockAttr.setValue(0, groupNames[block]);
			Iterator r = l.iterator();
			handler.startElement(nsuri, "block", "block", blockAttr);
			while (r.hasNext()) {
				Response resp = (Response) r.next();
				EnumSet<Response.Type> t = types.get(isi);
				// MULTIPLE is dropped from the set, so it never produces an error element here;
				// the set is changed in place in the list returned by getTypes.
				t.remove(Response.Type.MULTIPLE);
				// A post-commission stimulus adds a second attribute to respAttr; it is removed
				// once the first response is written, so only that response carries
				// postCommission="true".
				if (t.remove(Response.Type.POSTCOMMISSION)) 
						addAttribute(respAttr, "postCommission", "true");
				isiAttr.setValue(0, pattern.isTarget(isi)? "true": "false");
				handler.startElement(nsuri, "isi", "isi", isiAttr);
				for (int time: resp.getTime()) {
					respAttr.setValue(0, String.valueOf(time));
					handler.startElement(nsuri, "response", "response", 
							respAttr);
					handler.endElement(nsuri, "response", "response");
					if (respAttr.getLength() > 1) 
						respAttr.removeAttribute(1);
				}
				// Each remaining type in the set becomes an error element after the responses of
				// that stimulus.
				for (Response.Type e: t) {
					errorAttr.setValue(0, e.toString());
					handler.startElement(nsuri, "error", "error", errorAttr);
					handler.endElement(nsuri, "error", "error");
				}
				handler.endElement(nsuri, "isi", "isi");
				isi++;
			}
			handler.endElement(nsuri, "block", "block");
			block++;
		}
	}

	/**
	 * The element starts while attr is still empty, so validity itself has no attributes; the same
	 * object is then filled and reused for one group element per analysis.
	 */
	private void writeValidity(Analysis[] analysis) throws SAXException {
		AttributesImpl attr = new AttributesImpl();
		handler.startElement(nsuri, "validity", "validity", attr);
		addAttribute(attr, "name", "");
		addAttribute(attr, "usable", "");
		addAttribute(attr, "valid", "");
		for (int i = 0; i < analysis.length; i++) {
			attr.setValue(0, groupNames[i]);
			attr.setValue(1, analysis[i].isUsable()? "true": "false");
			attr.setValue(2, analysis[i].isValid()? "true": "false");
			handler.startElement(nsuri, "group", "group", attr);
			handler.endElement(nsuri, "group", "group");
		}
		handler.endElement(nsuri, "validity", "validity");
	}

	/**
	 * Writes an element of the given kind with a group child per value, named from groupNames.
	 * Doubles are printed with %f, so 2.5 becomes 2.500000; other numbers use toString. When
	 * ratios is given, each group also gets a ratio attribute, used for error totals.
	 */
	private void write(String kind, String name, 
			String units, Number[] values, Number[] ratios) 
		throws SAXException {
		AttributesImpl attr = new AttributesImpl();
		addAttribute(attr, "name", name);
		if (units != null) addAttribute(attr, "units", units);
		handler.startElement(nsuri, kind, kind, attr);
		attr.clear();
		addAttribute(attr, "name", "");
		addAttribute(attr, "value", "");
		if (ratios != null) addAttribute(attr, "ratio", "");
		for (int i = 0; i < values.length; i++) {
			attr.setValue(0, groupNames[i]);
			if (values[i] instanceof Double)
				attr.setValue(1, String.format("%f", values[i]));
			else
				attr.setValue(1, values[i].toString());
			if (ratios != null)
				attr.setValue(2, ratios[i].toString());
			handler.startElement(nsuri, "group", "group", attr);
			handler.endElement(nsuri, "group", "group");
		}
		handler.endElement(nsuri, kind, kind);
	}

	private void write(String kind, String name,
			String units, Number[] values) 
		throws SAXException {
		write(kind, name, units, values, null);
	}

	private void stat(String name, String units, Number[] values)
		throws SAXException {
		write("statistics", name, units, values);
	}

	private void stat(String name, String units, Number[] values, Number[] r)
		throws SAXException {
		write("statistics", name, units, values, r);
	}

	/**
	 * Computes sign*(mean - value)/stddev per group from the norms for this test's modality,
	 * format, age and sex. For example, mean 400, value 450, stddev 50 gives -1.0. Type 4 flips
	 * the sign, so mean 3, value 4, stddev 0.5 gives 2.0.
	 */
	private void zscore(TestInfo test, String name, int type, Number[] n) 
		throws IOException, SAXException {
		MeanVariance[] norm = Norms.getNorms(type, test.isVisual(), 
				test.getFormat(), test.getAge(), test.getSubject().isMale());
		Number[] values = new Number[n.length];
		int sign = (type == 4)? -1: 1;
		for (int i = 0; i < n.length; i++) 
			values[i] = sign*(norm[i].mean - n[i].doubleValue())/
				norm[i].stddev;
		write("zscore", name, null, values);
	}

	private void norm(TestInfo test, String name, int type)
    	throws IOException, SAXException {
		MeanVariance[] norm = Norms.getNorms(type, test.isVisual(), 
				test.getFormat(), test.getAge(), test.getSubject().isMale());
		// Writes nothing when no norms exist or there are more norm groups than group names.
		if (norm == null || groupNames.length < norm.length) return;
		Number[] values = new Number[norm.length];
		for (int i = 0; i < norm.length; i++)
			values[i] = norm[i].mean;
		write("norm", name+" Mean", null, values);
		for (int i = 0; i < norm.length; i++)
			values[i] = norm[i].stddev;
		write("norm", name+" StdDev", null, values);
	}

	/**
	 * result and color are added together only when result is set, so the adhd and summary headers
	 * carry only class and title.
	 */
	private void header(String klass, String title, String result,
			String color)
		throws SAXException {
		AttributesImpl attr = new AttributesImpl();
		addAttribute(attr, "class", klass);
		if (result != null) addAttribute(attr, "result", result);
		if (result != null) addAttribute(attr, "color", color);
		handler.startElement(nsuri, "header", "header", attr);
		handler.characters(title.toCharArray(), 0, title.length());
		handler.endElement(nsuri, "header", "header");
	}

	private void note(String klass, String severity, String note) 
		throws SAXException {
		AttributesImpl attr = new AttributesImpl();
		addAttribute(attr, "class", klass);
		if (severity != null) addAttribute(attr, "lead", severity);
		handler.startElement(nsuri, "note", "note", attr);
		handler.characters(note.toCharArray(), 0, note.length());
		handler.endElement(nsuri, "note", "note");
	}

	/**
	 * A note that starts with the WARNING or CAUTION lead text has that prefix moved into a lead
	 * attribute and the remainder written as text; other notes have no lead.
	 */
	private void note(String klass, String note) throws SAXException {
		if (note.startsWith(Interpretation.Validity.WARNING.lead))
			note(klass, Interpretation.Validity.WARNING.lead, 
					note.substring(Interpretation.Validity.WARNING.lead.
						length()));
		else if (note.startsWith(Interpretation.Validity.CAUTION.lead))
			note(klass, Interpretation.Validity.CAUTION.lead, 
					note.substring(Interpretation.Validity.CAUTION.lead.
						length()));
		else
			note(klass, null, note);
	}

	/**
	 * The number of analyses decides the group labels: with len 4, names are copied from index 3
	 * onward, giving Q1 through Q4.
	 */
	private Analysis[] analyze(TestInfo test) {
		int len;

		List<Analysis> analysis = Analysis.analyze(test, anticipatoryTime);
		len = analysis.size();
		groupNames = new String[len];
		System.arraycopy(allGroups, allGroups.length - len, groupNames, 0, 
				len);
		return analysis.toArray(new Analysis[len]);
	}


	/**
	 * The InputSource is ignored; the root element carries the time of this call and the version
	 * and serial from Prefs.
	 */
	public void parse(InputSource input) throws IOException, SAXException {
		Date date = new Date();
		Iterator j;
		Prefs prefs = Prefs.getPrefs();

		AttributesImpl attr = new AttributesImpl();

		addAttribute(attr, "report-date", 
				reportDate.format(date.getTime()));
		addAttribute(attr, "report-time", 
				time.format(date.getTime()));
		addAttribute(attr, "version", prefs.getVersion());
		addAttribute(attr, "serial", prefs.getSerial());

		handler.startDocument();
		handler.startElement(nsuri, "sessions", "sessions", attr);

		j = tests.iterator();
		while (j.hasNext()) generate((TestInfo) j.next());

		handler.endElement(nsuri, "sessions", "sessions");
		handler.endDocument();
	}


	/**
	 * Writes validity, norm, adhd and summary headers in that order, each followed by its notes;
	 * pattern notes go after the summary.
	 */
	private void interpret(TestInfo test, Analysis[] analysis) 
		throws SAXException {
		Interpretation interp = new Interpretation(test, analysis);

		header("validity", "Test and Response Validity", 
				interp.getValidity(), interp.getValidityColor());
		for (Iterator j = interp.getValidityNotes().iterator(); j.hasNext(); )
        	note("validity", (String) j.next());

		header("norm", "Comparison to the Normative Sample", 
				interp.getNormal(), interp.getNormalColor());
		for (Iterator j = interp.getNormNotes().iterator(); j.hasNext(); )
        	note("norm", (String) j.next());

		header("adhd", "Comparison to the ADHD Sample", 
				null, null);

		header("summary", "TOVA Interpretation Summary",
				null, null);
		if (interp.getSummary() != null)
			note("summary", interp.getSummary());
		for (Iterator j = interp.getPatternNotes().iterator(); j.hasNext(); )
			note("patterns", (String) j.next());
	}


	/**
	 * The order matters: analyze must run before any writer because it sets groupNames. values is
	 * reused for every row, which works because each row is written before the array is refilled.
	 */
	private void generate(TestInfo test) throws IOException, SAXException {
		Analysis[] analysis;

		analysis = analyze(test);

		handler.startElement(nsuri, "tova", "tova", getTovaAttributes(test));
		writeValidity(analysis);
		medications(test);
		Integer[] raw = new Integer[analysis.length];
		Integer[] total = new Integer[analysis.length];
		Number[] values = new Number[analysis.length];
		int i;

		// The square root of the variance gives the standard deviation of correct response times.
		for (i = 0; i < values.length; i++) 
			values[i] = Math.sqrt(analysis[i].correctResponse.variance);
		stat("RT Variability", "msec", values);
		zscore(test, "RT Variability", 1, values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].correctResponse.mean;
		// For response time, the norm mean and standard deviation rows are written before the
		// measured values.
		norm(test, "Response Time", 0);
		stat("Response Time", "msec", values);
		zscore(test, "Response Time", 0, values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].postCommission.n;
		stat("Post-commission Responses", "#", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].postCommission.mean;
		stat("    Response Time", "msec", values);

		for (i = 0; i < values.length; i++) 
			values[i] = Math.sqrt(analysis[i].postCommission.variance);
		stat("    Variability", "msec", values);

		// raw and total feed the count row with its ratio column, and values holds the percentage;
		// 3 commissions over 120 nontargets gives 2.5. A zero total makes the division NaN, which
		// is printed as such.
		for (i = 0; i < values.length; i++) {
			raw[i] = analysis[i].commission;
			total[i] = analysis[i].nontarget;
			values[i] = 100.0* raw[i]/total[i];
		}
		stat("Commission Errors", "#", raw, total);
		stat("    (Impulsivity)", "%", values);
		zscore(test, "Commission Errors", 2, values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].commissionTimes.mean;
		stat("    Response Time", "msec", values);

		for (i = 0; i < values.length; i++) {
			raw[i] = analysis[i].omission;
			total[i] = analysis[i].target;
			values[i] = 100.0* raw[i]/total[i];
		}
		stat("Omission Errors", "#", raw, total);
		stat("    (Inattention)", "%", values);
		zscore(test, "Omission Errors", 3, values);

		// Anticipatory responses are measured against all stimuli: 4 target plus 2 nontarget
		// anticipations over 80 targets plus 240 nontargets gives 1.875 percent.
		for (i = 0; i < values.length; i++) 
			values[i] = 100.0 * (analysis[i].anticipatoryTarget + 
					analysis[i].anticipatoryNontarget)/(analysis[i].target + 
						analysis[i].nontarget);
		stat("Anticipatory Responses", "%", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].anticipatoryNontarget;
		stat("    To Nontargets", "#", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].anticipatoryTarget;
		stat("    To Targets", "#", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].multiple;
		stat("Multiple Responses", "#", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].correctResponse.n;
		stat("Correct Responses", "#", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].correctNonresponse;
		stat("Correct Nonresponses", "#", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].getDPrime();
		stat("D Prime", null, values);
		zscore(test, "D Prime", 4, values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].getBeta();
		stat("Beta", null, values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].interrupt;
		stat("User interrupts", "#", values);

		for (i = 0; i < values.length; i++) 
			values[i] = analysis[i].error;
		stat("Hardware errors", "#", values);

		interpret(test, analysis);

		// Raw per-stimulus data comes last inside each tova element, after the interpretation.
		rawData(test);
		
		handler.endElement(nsuri, "tova", "tova");
	}

	// XMLReader handler methods
	public void setContentHandler(ContentHandler h) { handler = h; }
    /**
     * Returns the handler that parse and every writer send their events to.
     */
    public ContentHandler getContentHandler() { return handler; }
    public void setErrorHandler(ErrorHandler h) {
		// not implemented
	}
    public ErrorHandler getErrorHandler() { return null; }

	// XMLReader methods
    public void parse(String systemId) throws IOException, SAXException {
		// not implemented
	}
    public DTDHandler getDTDHandler() { return null; }
    public EntityResolver getEntityResolver() { return null;}
    public void setEntityResolver(EntityResolver resolver) {
		// not implemented
	}
    public void setDTDHandler(DTDHandler handler) {
		// not implemented
	}
    public Object getProperty(String name) { return null; }
    public void setProperty(String name, Object value) {
		// not implemented
	}
	public void setFeature(String name, boolean value) {
		// not implemented
	}
	public boolean getFeature(String name) { return false; }

	// Report methods
	public void runReport(Collection<TestInfo> tests,
			Map<TestInfo, String> names,
			OutputStream output) 
		throws IOException, SAXException, TransformerException {
		// An identity transform serializes the SAX events from this reader to the stream without
		// changing them.
		Transformer id = TransformerFactory.newInstance().newTransformer();
		setTests(tests);
		// The empty InputSource only satisfies SAXSource, since parse ignores its argument.
		SAXSource input = new SAXSource(this, new InputSource());
		id.transform(input, new javax.xml.transform.stream.StreamResult(
					output));
	}

	public void setAnticipatoryTime(int value) {
		anticipatoryTime = value;
	}

	public void setFlag(String flag) {
		// not implemented
	}
}
