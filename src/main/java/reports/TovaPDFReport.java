/*
 * Renders reports by feeding an XML view of the tests' analyses through a compiled XSLT stylesheet
 * and a chart filter into Apache FOP, which outputs PDF, RTF or an AWT preview. The stylesheet is
 * compiled once per instance and a new Transformer is made per run. previewPanel renders on a
 * background thread and keeps the AWTRenderer in a field that getNumberOfPages and getPageable
 * read, so a preview must be started before those are called. The anticipatory time set here goes
 * to every analysis run.
 */
package reports;

import data.TestInfo;
import data.bound;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.print.Pageable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.fop.render.awt.viewer.PreviewPanel;
import org.xml.sax.InputSource;

import ui.ExceptionDialog;
import ui.ReportPanel;

import xml.Filters;
import xml.SAXObjectFilter;

public class TovaPDFReport implements Report {
	public static final String TEST_REPORT = "report.xsl", COMPARE_REPORT = "compare.xsl";
	
	/**
	 * Shared by all instances and created once in the static initializer.
	 */
	protected static final TransformerFactory xsltFactory;
	protected static final FopFactory fopFactory;

	/**
	 * Passed to AnalysisXMLReader on every run and changed through setAnticipatoryTime.
	 */
	protected int anticipatoryTime = 150;
	/**
	 * Reused across runs; generate points its content handler at the current Fop each time.
	 */
	protected final SAXObjectFilter chartFilter;
	protected final Templates xslt;
	protected AWTRenderer renderer; // only for preview.
	
	static {
		xsltFactory = TransformerFactory.newInstance();
		fopFactory = FopFactory.newInstance();
	}
	
	private FOUserAgent getAgent(Collection<TestInfo> tests) {
		FOUserAgent agent = fopFactory.newFOUserAgent();
		agent.setCreator("TOVA 8.0");
		// The title is set only for a single test, from its subject's name; with several tests it
		// stays unset.
		if (tests.size() == 1) {
			Iterator<TestInfo> i = tests.iterator();
			agent.setTitle("TOVA for " + i.next().getSubject().getName());
		}
		return agent;
	}
	
	private void generate(Collection<TestInfo> tests, Fop fop) throws FOPException, TransformerException {
        // The reader turns the tests into SAX events, the stylesheet transforms them, and the
        // result passes through chartFilter into FOP's handler; the empty InputSource only fills
        // the SAXSource argument.
        Source src = new SAXSource(new AnalysisXMLReader(tests, anticipatoryTime), 
        		new InputSource());
	    chartFilter.setContentHandler(fop.getDefaultHandler());
	    Transformer transformer = xslt.newTransformer();

	    Result res = new SAXResult(chartFilter);

	    transformer.transform(src, res);
	}
	
	public TovaPDFReport() throws TransformerConfigurationException {
		this(TEST_REPORT);
	}
	
	public TovaPDFReport(String report) throws TransformerConfigurationException {
		// getSystemResource returns null for a name not on the system class path, so toString
		// would then throw NullPointerException.
		String path = ClassLoader.getSystemResource(report).toString();
		StreamSource source = new StreamSource(path);
		xslt = xsltFactory.newTemplates(source);
		chartFilter = new Filters(xsltFactory);
	}
	
	/**
	 * Puts a loading box into rp at once and returns the panel before rendering ends; the panel
	 * replaces the box on the event thread once rendering finishes. Each call replaces the
	 * renderer field.
	 */
	public PreviewPanel previewPanel(final Collection<TestInfo> tests, final ReportPanel rp) {
		final FOUserAgent agent = getAgent(tests);
		renderer = new AWTRenderer();
		agent.setRendererOverride(renderer);
		renderer.setPreviewDialogDisplayed(false);
		renderer.setUserAgent(agent);
		final PreviewPanel panel = new PreviewPanel(agent, null, renderer);
		renderer.clearViewportList();
		final Box loadingPanel = Box.createVerticalBox();
		loadingPanel.add(Box.createVerticalGlue());
		JLabel l = new JLabel("Loading Test Info");
		l.setAlignmentX(Component.CENTER_ALIGNMENT);
		loadingPanel.add(l);
		loadingPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		Box b = Box.createHorizontalBox();
		b.add(Box.createHorizontalGlue());
		JProgressBar bar = new JProgressBar(0, 100);
		bar.setIndeterminate(true);
		b.add(bar);
		b.add(Box.createHorizontalGlue());
		loadingPanel.add(b);
		loadingPanel.add(Box.createVerticalGlue());
		rp.add(loadingPanel, BorderLayout.CENTER);
		// Rendering runs off the calling thread and the panel is swapped in on the event thread;
		// any failure is shown in an exception dialog instead of being thrown to the caller.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// The agent's renderer override sends FOP's output to the AWT renderer.
					generate(tests, fopFactory.newFop(renderer.getMimeType(), agent, null));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							rp.remove(loadingPanel);
							rp.add(panel, BorderLayout.CENTER);
							rp.validate();
							panel.reload();
						}
					});
				} catch (Exception e) {
					new ExceptionDialog(e);
				}
			}
		};
		t.start();
		return panel;
	}
	
	public int getNumberOfPages() {
		// Reads the renderer from the latest previewPanel call; before any call it is null.
		return renderer.getNumberOfPages();
	}

	public Pageable getPageable() {
		return renderer;
	}
	
	public void preview(Collection<TestInfo> tests) throws FOPException, TransformerException {
		// Uses FOP's AWT preview output, which needs no stream.
		generate(tests, MimeConstants.MIME_FOP_AWT_PREVIEW, null);
	}
	
	public void generatePDF(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
		generate(tests, MimeConstants.MIME_PDF, out);
	}
	
	public void generateRTF(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
		generate(tests, MimeConstants.MIME_RTF, out);
	}

	public void generate(Collection<TestInfo> tests, String format, OutputStream out) throws FOPException, TransformerException {
		// Builds a Fop for the given MIME type that writes to out.
		generate(tests, fopFactory.newFop(format, getAgent(tests), out));
	}
	
	public void runReport(Collection<TestInfo> tests, Map<TestInfo, String> names,
			OutputStream output) throws IOException, FOPException, TransformerException {
		// Always writes PDF to output.
		generatePDF(tests, output);
	}

	@bound
	public void setAnticipatoryTime(int time) {
		anticipatoryTime = time;
	}
	
	@bound
	public void setFlag(String flag) {}
}
