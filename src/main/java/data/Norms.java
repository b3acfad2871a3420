package data;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import util.MeanVariance;

/**
 * Normative means and standard deviations, read once from the resource norms.txt (whose numbers
 * are placeholders: the normative tables are not in the source).
 */
public class Norms {
	// "layout modality sex type" -> age band start -> one norm per analysis group
	private static Map<String, TreeMap<Double, MeanVariance[]>> table;

	/**
	 * One norm per group of Analysis.analyze's list: Q1, Q2, Q3, Q4, H1, H2, T for every format but
	 * 6, H1, H2, T for format 6. Type 0 response time, 1 variability, 2 commission %, 3 omission %,
	 * 4 d'. The band the age falls in is used; ages below the youngest band use that band.
	 */
	public static MeanVariance[] getNorms(int type, boolean visual, int format, double age, boolean male) throws IOException {
		// A key looks like "standard V M 0". The type is a plain integer here, so norms.txt must
		// write it the same way (0, not 0.0).
		String key = (format == 6 ? "short" : "standard") + " " + (visual ? "V" : "A") + " " + (male ? "M" : "F") + " " + type;
		TreeMap<Double, MeanVariance[]> bands = table().get(key);
		if (bands == null)
			throw new IOException("No norms for " + key);
		// An age between band starts takes the lower band: with bands at 6 and 8, age 7.5 uses 6.
		// A NaN age sorts above every key under Double.compareTo, so it gets the oldest band.
		Map.Entry<Double, MeanVariance[]> band = bands.floorEntry(age);
		if (band == null)
			band = bands.firstEntry();
		// Cloned so callers can't replace entries of the cached array; the MeanVariance objects
		// themselves are shared.
		return band.getValue().clone();
	}

	/**
	 * Synchronized so the file is read once even when several threads call first. Later calls
	 * return the cached map.
	 */
	private static synchronized Map<String, TreeMap<Double, MeanVariance[]>> table() throws IOException {
		if (table != null)
			return table;
		InputStream in = Norms.class.getResourceAsStream("norms.txt");
		if (in == null)
			throw new FileNotFoundException("data/norms.txt");
		Map<String, TreeMap<Double, MeanVariance[]>> t = new HashMap<String, TreeMap<Double, MeanVariance[]>>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// Fields are layout, modality, sex, age band start and type, then a mean and
				// deviation pair per group: 11 fields for short, 19 for standard. The age is left
				// out of the key and becomes the band key.
				String[] f = line.split("\\s+");
				int groups = f[0].equals("short") ? 3 : 7;
				if (f.length != 5 + 2 * groups)
					throw new IOException("Bad norms line: " + line);
				MeanVariance[] norms = new MeanVariance[groups];
				for (int i = 0; i < groups; i++)
					norms[i] = new MeanVariance(Double.parseDouble(f[5 + 2 * i]), Double.parseDouble(f[6 + 2 * i]));
				String key = f[0] + " " + f[1] + " " + f[2] + " " + f[4];
				if (!t.containsKey(key))
					t.put(key, new TreeMap<Double, MeanVariance[]>());
				t.get(key).put(Double.parseDouble(f[3]), norms);
			}
		} catch (NumberFormatException e) {
			throw new IOException("Bad number in norms: " + e.getMessage(), e);
		} finally {
			reader.close();
		}
		table = t;
		return table;
	}
}
