package reports;

import data.TestInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * Writes a report of the given tests to a stream. names may be null.
 */
public interface Report {
	/**
	 * names, when not null, maps a TestInfo key to its text.
	 */
	public void runReport(Collection<TestInfo> tests, Map<TestInfo, String> names,
			OutputStream output) throws IOException, SAXException, TransformerException;
}
