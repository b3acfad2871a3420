/*
 * Gets each chart element from SAXObjectFilter as a DOM tree. In object() it reads the chart's
 * sizes and scale from attributes, falling back to defaults, and writes the SVG straight to the
 * next content handler. Drawing runs in a fixed order: title, grid lines with their values, dashed
 * reference lines, x labels, the plot frame, and last each series with its line, dots and legend
 * entry, so later shapes paint over earlier ones. Every value maps to a height by the same rule, y
 * = top + plotH * (max - v) / (max - min); with the sample chart, 85 lands at 22 + 178 * 45 / 90 =
 * 111.
 */
package xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The reports' chart filter. The stylesheets write each chart as
 * <pre>
 * &lt;c:chart xmlns:c="urn:report:chart" width="470" height="220" min="40" max="130" step="10" title="..."&gt;
 *   &lt;c:line value="85" label="Borderline"/&gt;        (dashed reference lines)
 *   &lt;c:series name="..."&gt;&lt;c:point label="Q1" value="97"/&gt;...&lt;/c:series&gt;
 * &lt;/c:chart&gt;
 * </pre>
 * (sizes in points) and this filter puts an SVG line chart in an fo:instream-foreign-object in
 * its place. Points are placed by label along the x axis; values that are no number are left out.
 */
public class Filters extends SAXObjectFilter {
	private static final String CHART = "urn:report:chart";
	private static final String FO = "http://www.w3.org/1999/XSL/Format",
		SVG = "http://www.w3.org/2000/svg";
	private static final String[] colors =
		{"#1f4e9c", "#c0392b", "#2e8b3e", "#8e44ad", "#d68910", "#555555"};

	public Filters(TransformerFactory factory) {
		super(factory, CHART);
	}

	/**
	 * Locale.ROOT keeps the decimal point a dot whatever the default locale, as SVG numbers need;
	 * one decimal, so 12.345 becomes 12.3.
	 */
	private static String f(double d) {
		return String.format(Locale.ROOT, "%.1f", d);
	}

	/**
	 * A DOM attribute that is absent reads as the empty string, which parseDouble rejects, so
	 * missing and unreadable values both give otherwise.
	 */
	private static double number(Element e, String name, double otherwise) {
		try {
			return Double.parseDouble(e.getAttribute(name));
		} catch (NumberFormatException x) {
			return otherwise;
		}
	}

	/**
	 * getElementsByTagNameNS searches all descendants, not only direct children, and keeps
	 * document order.
	 */
	private static List<Element> children(Element e, String name) {
		List<Element> l = new ArrayList<Element>();
		NodeList n = e.getElementsByTagNameNS(CHART, name);
		for (int i = 0; i < n.getLength(); i++) l.add((Element) n.item(i));
		return l;
	}

	/**
	 * attrs alternate name and value, so they must come in pairs.
	 */
	private void start(String name, String... attrs) throws SAXException {
		AttributesImpl a = new AttributesImpl();
		for (int i = 0; i < attrs.length; i += 2)
			a.addAttribute("", attrs[i], attrs[i], "CDATA", attrs[i + 1]);
		getContentHandler().startElement(SVG, name, "svg:" + name, a);
	}

	private void end(String name) throws SAXException {
		getContentHandler().endElement(SVG, name, "svg:" + name);
	}

	private void empty(String name, String... attrs) throws SAXException {
		start(name, attrs);
		end(name);
	}

	private void text(double x, double y, String anchor, String s, String... attrs)
		throws SAXException {
		// x, y and text-anchor come first, then the caller's extra pairs.
		String[] a = new String[attrs.length + 6];
		System.arraycopy(new String[] {"x", f(x), "y", f(y), "text-anchor", anchor}, 0, a, 0, 6);
		System.arraycopy(attrs, 0, a, 6, attrs.length);
		start("text", a);
		getContentHandler().characters(s.toCharArray(), 0, s.length());
		end("text");
	}

	@Override
	protected void object(Element chart) throws SAXException {
		double width = number(chart, "width", 470), height = number(chart, "height", 220);
		double min = number(chart, "min", 0), max = number(chart, "max", 100);
		// With the default range 0 to 100 the default step is 20, giving six grid lines.
		double step = number(chart, "step", (max - min) / 5);
		String title = chart.getAttribute("title");
		// Left room holds the value labels, right room the reference-line labels and the legend.
		// With the sample chart plotW = 470 - 32 - 150 = 288 and, with a title, plotH = 220 - 22 -
		// 20 = 178.
		double left = 32, right = 150, top = title.length() > 0? 22: 8, bottom = 20;
		double plotW = width - left - right, plotH = height - top - bottom;
		List<Element> series = children(chart, "series");
		List<String> labels = new ArrayList<String>();
		// Labels come from the points of all series, each once in first-seen order, so a label
		// missing from one series still keeps its column.
		for (Element p: children(chart, "point"))
			if (!labels.contains(p.getAttribute("label"))) labels.add(p.getAttribute("label"));
		// Each label gets an equal column with its points at the centre: four labels over 288 give
		// dx 72 and centres at x 68, 140, 212 and 284. Math.max keeps dx finite when there are no
		// points.
		double dx = plotW / Math.max(1, labels.size());

		AttributesImpl a = new AttributesImpl();
		getContentHandler().startElement(FO, "instream-foreign-object",
				"fo:instream-foreign-object", a);
		// The svg prefix is declared inside fo:instream-foreign-object and undeclared after svg
		// ends, so the mapping covers only the SVG.
		getContentHandler().startPrefixMapping("svg", SVG);
		start("svg", "width", f(width) + "pt", "height", f(height) + "pt",
				"viewBox", "0 0 " + f(width) + " " + f(height),
				"font-family", "Helvetica", "font-size", "8");
		if (title.length() > 0)
			text(left + plotW / 2, 12, "middle", title, "font-size", "10", "font-weight", "bold");
		// The small tolerance still draws the grid line at max when repeated adding of step lands
		// just above it.
		for (double v = min; v <= max + 1e-9; v += step) {
			double y = top + plotH * (max - v) / (max - min);
			empty("line", "x1", f(left), "y1", f(y), "x2", f(left + plotW), "y2", f(y),
					"stroke", "#dddddd", "stroke-width", "0.5");
			// Drops a trailing .0, so 40.0 is labelled 40 while 2.5 stays.
			text(left - 3, y + 3, "end", f(v).replaceAll("\\.0$", ""));
		}
		for (Element line: children(chart, "line")) {
			double v = number(line, "value", Double.NaN);
			// Reference lines outside the range are left out, not clamped.
			if (Double.isNaN(v) || v < min || v > max) continue;
			double y = top + plotH * (max - v) / (max - min);
			empty("line", "x1", f(left), "y1", f(y), "x2", f(left + plotW), "y2", f(y),
					"stroke", "#888888", "stroke-width", "0.8", "stroke-dasharray", "4,3");
			text(left + plotW + 3, y + 3, "start", line.getAttribute("label"), "fill", "#666666");
		}
		for (int i = 0; i < labels.size(); i++)
			text(left + dx * (i + 0.5), top + plotH + 12, "middle", labels.get(i));
		empty("rect", "x", f(left), "y", f(top), "width", f(plotW), "height", f(plotH),
				"fill", "none", "stroke", "black", "stroke-width", "0.8");

		for (int k = 0; k < series.size(); k++) {
			// Colours repeat from the seventh series on.
			String color = colors[k % colors.length];
			StringBuilder points = new StringBuilder();
			List<String[]> dots = new ArrayList<String[]>();
			for (Element p: children(series.get(k), "point")) {
				double v = number(p, "value", Double.NaN);
				if (Double.isNaN(v) || Double.isInfinite(v)) continue;
				// Out-of-range values are clamped onto the frame's edge: with min 40 and max 130,
				// a value of 150 is drawn at 130, y = top.
				v = Math.max(min, Math.min(max, v));
				// indexOf always finds the label, because labels were gathered from every point of
				// the chart, these included.
				String x = f(left + dx * (labels.indexOf(p.getAttribute("label")) + 0.5));
				String y = f(top + plotH * (max - v) / (max - min));
				points.append(x).append(',').append(y).append(' ');
				dots.add(new String[] {x, y});
			}
			// A lone point gets a dot but no line.
			if (dots.size() > 1)
				empty("polyline", "points", points.toString().trim(), "fill", "none",
						"stroke", color, "stroke-width", "1.5");
			for (String[] d: dots)
				empty("circle", "cx", d[0], "cy", d[1], "r", "2.5", "fill", color);
			// Legend rows stand 12 apart, starting 40 below the plot top; x starts 44 right of the
			// frame, since left + plotW equals width - right.
			double y = top + 40 + 12 * k;
			empty("line", "x1", f(width - right + 44), "y1", f(y - 3), "x2", f(width - right + 58),
					"y2", f(y - 3), "stroke", color, "stroke-width", "1.5");
			text(width - right + 62, y, "start", series.get(k).getAttribute("name"));
		}
		end("svg");
		getContentHandler().endPrefixMapping("svg");
		getContentHandler().endElement(FO, "instream-foreign-object", "fo:instream-foreign-object");
	}
}
