/*
 * Turns one TestInfo, with its subject and trial responses, into the checksummed text layout and
 * back. dump builds the whole text in memory, sums its bytes with CRC32 and writes it out. The
 * stream constructor reads lines through a summing stream and checks the layout and the checksum.
 * It then groups the header lines by key and hands them, with the trial lines, to read, which
 * rebuilds the objects. Error words are written with the static threshold, but read checks them
 * against the threshold stored in the file.
 */
package file;

import data.Medication;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import util.CRC32InputStream;

/**
 * A plain-text (UTF-8, '\n') file of one test: a first line naming the layout, "Key: value" lines
 * for the subject and the test settings, "Trials: n", n tab-separated trial lines (number,
 * stimulus, response times, error words) and a last line "Checksum: hex", the CRC32 of every byte
 * before that line's ':'. Null values are left out; text values escape \, newline, return and tab.
 */
public class Tova7File {
	private static final String MAGIC = "Test data file 1";
	private static final String TRIALS = "Trials: ", CHECKSUM = "Checksum";
	private static final String[] TYPES = { "Auditory", "Visual", "Auditory and visual" };
	private static final String[] SEXES = { "Female", "Male" };
	private static final String DATE = "yyyy-MM-dd", DATE_TIME = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * readLine refuses a line once more than 1,048,576 bytes have gathered and another non-newline
	 * byte arrives, so a file without newlines is refused rather than read whole.
	 */
	private static final int MAX_LINE = 1 << 20;

	// The threshold dump writes the error words with; the file records it.
	private static int anticipatoryTime = 150;

	private final TestInfo test;

	/**
	 * Shared by every instance and thread: it changes the Anticipatory field and error words of
	 * each later dump, but not how files are read.
	 */
	public static void useAnticipatoryTime(int time) {
		anticipatoryTime = time;
	}

	public Tova7File(TestInfo aTest) {
		test = aTest;
	}

	/**
	 * Reads the whole file and closes the stream. A file that is not in this layout, or that
	 * fails its checksum, is refused with an IOException.
	 */
	public Tova7File(InputStream stream) throws IOException {
		// Reads go through in so that its CRC can be compared with the checksum line; the raw
		// stream is kept only to be closed.
		CRC32InputStream in = new CRC32InputStream(stream);
		try {
			if (!MAGIC.equals(readLine(in)))
				throw new IOException("Not a test file.");
			List<String> header = new ArrayList<String>();
			String line;
			// Every line before the first one starting with "Trials: " is a header line; a file
			// that never has one ends in readLine's end-of-file IOException.
			while (!(line = readLine(in)).startsWith(TRIALS))
				header.add(line);
			List<String> trials = new ArrayList<String>();
			// "Trials: 648" takes the next 648 lines as trials, whatever they hold; a count that
			// is not a number becomes an IOException below, and a negative one reads none.
			for (int n = Integer.parseInt(line.substring(TRIALS.length())); trials.size() < n; )
				trials.add(readLine(in));
			// The sum covers everything up to the checksum line's ':'
			in.setSumSeparator(':');
			line = readLine(in);
			// The hex is lower case without leading zeros, as dump writes it with
			// Long.toHexString, and any byte after the checksum line's newline refuses the file.
			if (!line.equals(CHECKSUM + ": " + Long.toHexString(in.getCRC())) || in.read() != -1)
				throw new IOException("The file is damaged: its checksum does not match.");
			Map<String, List<String>> fields = new HashMap<String, List<String>>();
			for (String field : header) {
				// Split at the first ": " only, so a value may itself contain ": "; a repeated key
				// such as Medication or Error keeps all its values in file order.
				int colon = field.indexOf(": ");
				if (colon < 0)
					throw new IOException("Not a test file: " + field);
				if (!fields.containsKey(field.substring(0, colon)))
					fields.put(field.substring(0, colon), new ArrayList<String>());
				fields.get(field.substring(0, colon)).add(field.substring(colon + 2));
			}
			test = read(fields, trials);
		} catch (NumberFormatException e) {
			throw new IOException("Not a test file: " + e.getMessage());
		} catch (ParseException e) {
			throw new IOException("Not a test file: " + e.getMessage());
		} finally {
			stream.close();
		}
	}

	public TestInfo getTestInfo() {
		return test;
	}

	/**
	 * Writes the test and closes the stream. A test without events gets no trial lines.
	 */
	public void dump(OutputStream out) throws IOException {
		SubjectInfo s = test.getSubject();
		StringBuilder b = new StringBuilder(MAGIC).append('\n');
		field(b, "Subject", s.getSubject());
		text(b, "First name", s.getFirstName());
		text(b, "Middle name", s.getMiddleName());
		text(b, "Last name", s.getLastName());
		field(b, "Group", s.getGroup());
		field(b, "Birth date", format(DATE, s.getBirthDate()));
		field(b, "Sex", SEXES[s.isMale() ? 1 : 0]);
		field(b, "Session", test.getSession());
		field(b, "Date", format(DATE_TIME, test.getDate()));
		field(b, "Type", TYPES[test.getTestType()]);
		field(b, "Format", test.getFormat());
		field(b, "ISI", test.getIsi());
		field(b, "On time", test.getOnTime());
		field(b, "Off time", test.getOffTime());
		text(b, "Tester", test.getTester());
		text(b, "Serial", test.getSerial());
		text(b, "Version", test.getVersion());
		field(b, "Height", test.getHeight());
		field(b, "Weight", test.getWeight());
		for (Medication m : test.getMedications())
			field(b, "Medication", escape(m.getName()) + "\t" + m.getDosage() + "\t" + m.getInterval() + "\t" + m.isChallenge());
		for (String e : test.getErrors())
			text(b, "Error", e);
		text(b, "Comments", test.getComments());
		field(b, "Anticipatory", anticipatoryTime);

		TestPattern pattern = TestPattern.getForTest(test);
		// No events means "Trials: 0" and the responses are never asked for; otherwise the pattern
		// sets the count, 324 for format 6 and 648 for the others, and the response list must hold
		// that many.
		int n = test.getEvents() == null ? 0 : pattern.size();
		List<Response> responses = n == 0 ? null : test.getResponses();
		b.append(TRIALS).append(n).append('\n');
		for (int i = 0; i < n; i++) {
			Response r = responses.get(i);
			b.append(i + 1).append('\t').append(stimulus(pattern.isTarget(i))).append('\t');
			for (int t = 0; t < r.getTime().size(); t++)
				b.append(t > 0 ? ", " : "").append(r.getTime().get(t));
			b.append('\t').append(r.errorString(anticipatoryTime, pattern.isTarget(i))).append('\n');
		}

		// Appending "Checksum" before summing puts it inside the CRC, while the ':' and the hex
		// after it stay outside, the same span the reader sums.
		byte[] body = b.append(CHECKSUM).toString().getBytes("UTF-8");
		CRC32 crc = new CRC32();
		crc.update(body);
		out.write(body);
		out.write((": " + Long.toHexString(crc.getValue()) + "\n").getBytes("UTF-8"));
		out.close();
	}

	private static TestInfo read(Map<String, List<String>> f, List<String> trials) throws IOException, ParseException {
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(Integer.parseInt(get(f, "Subject")));
		subject.setFirstName(opt(f, "First name"));
		subject.setMiddleName(opt(f, "Middle name"));
		subject.setLastName(opt(f, "Last name"));
		subject.setGroup(Integer.parseInt(get(f, "Group")));
		subject.setBirthDate(calendar(DATE, get(f, "Birth date")));
		subject.setMale(choice(f, "Sex", SEXES) == 1);

		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(Integer.parseInt(get(f, "Session")));
		test.setDate(calendar(DATE_TIME, get(f, "Date")));
		test.setTestType((short) choice(f, "Type", TYPES));
		test.setFormat(Integer.parseInt(get(f, "Format")));
		test.setIsi(Integer.parseInt(get(f, "ISI")));
		test.setOnTime(Integer.parseInt(get(f, "On time")));
		test.setOffTime(Integer.parseInt(get(f, "Off time")));
		test.setTester(opt(f, "Tester"));
		test.setSerial(opt(f, "Serial"));
		test.setVersion(opt(f, "Version"));
		test.setHeight(Double.parseDouble(get(f, "Height")));
		test.setWeight(Double.parseDouble(get(f, "Weight")));
		List<Medication> medications = new ArrayList<Medication>();
		for (String m : all(f, "Medication")) {
			// The -1 limit keeps trailing empty parts, so the count stays four even when the last
			// part is empty; Boolean.parseBoolean gives false for anything but "true".
			String[] p = m.split("\t", -1);
			if (p.length != 4)
				throw new IOException("Not a test file: medication " + m);
			medications.add(new Medication(unescape(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Boolean.parseBoolean(p[3])));
		}
		test.setMedications(medications);
		List<String> errors = new ArrayList<String>();
		for (String e : all(f, "Error"))
			errors.add(unescape(e));
		test.setErrors(errors);
		test.setComments(opt(f, "Comments"));

		// Responses are rebuilt from the times and the Interrupt and Hardware words; every error
		// word must be what the recorded threshold gives.
		int anticipatory = Integer.parseInt(get(f, "Anticipatory"));
		if (trials.isEmpty())
			return test;
		TestPattern pattern = TestPattern.getForTest(test);
		// The format just read picks the pattern, so a format-6 file needs 324 trials and any
		// other 648.
		if (trials.size() != pattern.size())
			throw new IOException("Not a test file: " + trials.size() + " trials for format " + test.getFormat());
		List<Response> responses = new ArrayList<Response>();
		for (int i = 0; i < trials.size(); i++) {
			String[] p = trials.get(i).split("\t", -1);
			if (p.length != 4)
				throw new IOException("Not a test file: trial " + trials.get(i));
			List<Integer> times = new ArrayList<Integer>();
			if (p[2].length() > 0)
				for (String t : p[2].split(", "))
					times.add(Integer.valueOf(t));
			// Only the Interrupt and Hardware flags come from the words, found as substrings; the
			// remaining words follow from the times and the target.
			Response r = new Response(p[3].contains(Response.Type.INTERRUPT.toString()), p[3].contains(Response.Type.HARDWARE.toString()), times);
			boolean target = pattern.isTarget(i);
			// Each line must carry its own number, the pattern's stimulus word and exactly the
			// error words this response gives under the file's threshold, or the whole file is
			// refused.
			if (!p[0].equals(Integer.toString(i + 1)) || !p[1].equals(stimulus(target)) || !p[3].equals(r.errorString(anticipatory, target)))
				throw new IOException("Not a test file: trial " + trials.get(i));
			responses.add(r);
		}
		test.setResponses(responses);
		return test;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Bytes are gathered up to the newline, which is dropped, and decoded as UTF-8 only once
		// the line is whole, so multi-byte characters stay intact.
		for (int c; (c = in.read()) != '\n'; line.write(c))
			if (c < 0 || line.size() > MAX_LINE)
				throw new IOException("Not a test file: it ends early.");
		return line.toString("UTF-8");
	}

	private static String stimulus(boolean target) {
		return target ? "Target" : "Nontarget";
	}

	private static void field(StringBuilder b, String key, Object value) {
		if (value != null)
			b.append(key).append(": ").append(value).append('\n');
	}

	private static void text(StringBuilder b, String key, String value) {
		field(b, key, value == null ? null : escape(value));
	}

	private static List<String> all(Map<String, List<String>> f, String key) {
		return f.containsKey(key) ? f.get(key) : new ArrayList<String>();
	}

	private static String opt(Map<String, List<String>> f, String key) {
		List<String> values = all(f, key);
		// Only the first value of a repeated key counts, and it is unescaped even for numeric
		// fields, where no backslash means no change.
		return values.isEmpty() ? null : unescape(values.get(0));
	}

	private static String get(Map<String, List<String>> f, String key) throws IOException {
		String value = opt(f, key);
		if (value == null)
			throw new IOException("Not a test file: no " + key);
		return value;
	}

	private static int choice(Map<String, List<String>> f, String key, String[] choices) throws IOException {
		int i = Arrays.asList(choices).indexOf(get(f, key));
		if (i < 0)
			throw new IOException("Not a test file: " + key + " " + get(f, key));
		return i;
	}

	private static String format(String pattern, Calendar c) {
		// The US locale keeps digits and names the same on every machine; a null calendar yields
		// null, so field leaves the line out.
		return c == null ? null : new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
	}

	private static Calendar calendar(String pattern, String text) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		// Non-lenient parsing refuses out-of-range parts such as a 13th month instead of rolling
		// them over; the Z in the pattern carries the zone in the text.
		f.setLenient(false);
		Calendar c = new GregorianCalendar();
		c.setTime(f.parse(text));
		return c;
	}

	private static String escape(String s) {
		// Backslashes are doubled first, since doing it later would double the backslashes the
		// other replacements add.
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash before n, r or t gives that control character and before any other
			// character gives that character, so a doubled backslash yields one; a lone backslash
			// at the end is kept as is.
			if (c == '\\' && ++i < s.length())
				c = "nrt".indexOf(s.charAt(i)) < 0 ? s.charAt(i) : "\n\r\t".charAt("nrt".indexOf(s.charAt(i)));
			b.append(c);
		}
		return b.toString();
	}
}
