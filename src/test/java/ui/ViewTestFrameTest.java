/*
 * Drives the test-view frame, its report panel, the compare action and the XML export end to end.
 * Three tests are stored once for the class: two for one subject, plus a child's test with one
 * commission added. Swing work is built and run on the event thread through edt. The report is
 * rendered in background threads, which preview and settle wait for by polling and joining. The
 * checks cover saving to PDF and RTF, turning pages, zooming, printing, editing and saving test
 * info in preference units, raw data beside its norms, comparing two tests, and export.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jgoodies.binding.value.ValueHolder;

import data.Norms;
import data.Prefs;
import data.TestInfo;
import data.Units;

import db.TestDatabase;
import db.TransactionalAspect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.awt.print.Pageable;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.fop.render.awt.viewer.PreviewPanel;
import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import static util.ShownWindow.*;

import reports.Analysis;
import reports.AnalysisTest;

public class ViewTestFrameTest {
	/**
	 * Filled once by store before any test runs; the tests then build frames and models from them.
	 */
	static TestInfo standard, other, child;

	@BeforeClass
	public static void store() throws Exception {
		TestDatabase.open();
		standard = AnalysisTest.make(1, 10, 30);
		other = AnalysisTest.make(3, 11, 30);
		// Giving other the same subject as standard gives that subject two tests, which the
		// compare and export tests select as rows 0 and 1.
		other.setSubject(standard.getSubject());
		other.setTester(null); // as an imported file without them leaves them
		other.setComments(null);
		child = AnalysisTest.make(6, 10, 4);
		AnalysisTest.set(child, AnalysisTest.nontarget(child, 162), 300); // a commission in H2
		// The saves run between the aspect's before and after-returning advice, which are called
		// directly here.
		TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
		// Each subject is saved before the test that refers to it.
		for (Object o : new Object[] { standard.getSubject(), standard, other, child.getSubject(), child })
			TransactionalAspect.getCurrentSession().save(o);
		TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
	}

	/**
	 * Runs c on the event thread, waits for it and returns its value; the list carries the result
	 * out of the lambda. A checked exception is wrapped in a RuntimeException, which invokeAndWait
	 * then wraps in an InvocationTargetException.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		List<T> r = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.add(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return r.get(0);
	}

	/** The rendered report preview, once it stands in the panel and its pages are laid out; not the given earlier one. */
	static PreviewPanel preview(ReportPanel p, PreviewPanel earlier) throws Exception {
		// 1200 rounds of 50 ms give the rendering about a minute before the AssertionError.
		for (int i = 0; i < 1200; i++, Thread.sleep(50))
			for (Component c : p.getComponents())
				if (c instanceof PreviewPanel && c != earlier) {
					// Finding the panel is not enough: settle also waits for the layout and for
					// any reloads still running.
					settle();
					return (PreviewPanel) c;
				}
		throw new AssertionError("no report");
	}

	/** Waits for the rendering, its swap on the event thread and the preview's reloads (zooming reloads; a reload shows page 0 till it ends). */
	static void settle() throws Exception {
		// Threads are matched by class-name prefix, which also catches the report's nested and
		// anonymous classes. Report threads are joined first and preview reloaders second.
		for (String thread : new String[] { "reports.TovaPDFReport$", "org.apache.fop.render.awt.viewer.PreviewPanel$Reloader" }) {
			// Flushing the event queue before each scan lets queued events start their threads
			// first, so getAllStackTraces can see them.
			edt(() -> null);
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(thread)) t.join();
		}
		// A last flush runs whatever the joined threads posted back to the event thread.
		edt(() -> null);
	}

	/**
	 * Saves through the file handler of the panel's save action, writing to a temp file with the
	 * given suffix. It returns the first five characters, read as ISO-8859-1 so that each byte
	 * maps to one char. Five characters are enough to tell a PDF header from an RTF one.
	 */
	static String save(ReportPanel p, String suffix) throws Exception {
		File f = File.createTempFile("report", suffix);
		((FileAction) p.getActionMap().get("save")).handler.handleFiles(new File[] { f });
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").substring(0, 5);
	}

	@Test
	public void reportSavesPrintsTurnsPagesAndZooms() throws Exception {
		List<Boolean> onEdt = new ArrayList<Boolean>(); // where the rendered preview is put in place
		ViewTestFrame f = edt(() -> {
			ViewTestFrame v = new ViewTestFrame(standard);
			v.reportPanel.addContainerListener(new ContainerAdapter() {
				public void componentAdded(ContainerEvent e) { onEdt.add(SwingUtilities.isEventDispatchThread()); }
			});
			return v;
		});
		ReportPanel p = f.reportPanel;
		PreviewPanel preview = preview(p, null);
		// Exactly one component was added, and it was added on the event thread.
		assertEquals("[true]", onEdt.toString());
		assertEquals("%PDF-", save(p, ".pdf"));
		assertEquals("{\\rtf", save(p, ".RTF"));
		// The closing start and next leave page 1, whatever end and the first next did; zoomin
		// then zooms one step.
		for (String key : new String[] { "end", "next", "start", "next", "zoomin" })
			edt(() -> { p.getActionMap().get(key).actionPerformed(null); return null; });
		// A reload shows page 0 until it ends, so the page is read only after settle.
		settle();
		assertEquals(1, preview.getPage());
		assertEquals("118%", all(p, JComboBox.class).get(0).getSelectedItem());
		edt(() -> { all(p, JComboBox.class).get(0).setSelectedItem("300%"); return null; }); // the list's last choice
		edt(() -> { p.getActionMap().get("zoomout").actionPerformed(null); return null; });
		// Zooming out one step from 300% selects 252%.
		assertEquals("252%", all(p, JComboBox.class).get(0).getSelectedItem());
		// The report field is private, so reflection reads it to reach the Pageable that printing
		// uses.
		Field report = ReportPanel.class.getDeclaredField("report");
		report.setAccessible(true);
		Pageable pages = ((reports.TovaPDFReport) report.get(p)).getPageable(); // what Print prints
		assertEquals(2, pages.getNumberOfPages());
		// 612 by 792 points is a US letter page at 72 points per inch. The page is printed on the
		// event thread and must report that it exists.
		assertEquals(0, (int) edt(() -> pages.getPrintable(1).print( // PAGE_EXISTS
				new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics(), pages.getPageFormat(1), 1)));
		f.dispose();
	}

	@Test
	public void testInfoSavesInPreferenceUnitsAndRefreshesTheReport() throws Exception {
		// Units are imperial while the frame is built and metric afterwards. Finding the height
		// field by its inch label therefore shows that the frame kept its build-time units. The
		// stored height is 70 × 2.54 = 177.8.
		Prefs.getPrefs().setUnits(Units.IMPERIAL);
		ViewTestFrame f = edt(() -> new ViewTestFrame(standard));
		Prefs.getPrefs().setUnits(Units.METRIC);
		PreviewPanel first = preview(f.reportPanel, null);
		Container info = (Container) edt(() -> {
			JTabbedPane tabs = all(f.getContentPane(), JTabbedPane.class).get(0);
			// Tab 1 holds the test info; validate lays it out so the label width can be compared
			// with its preferred width.
			tabs.setSelectedIndex(1);
			f.validate();
			return tabs.getSelectedComponent();
		});
		edt(() -> {
			JLabel session = find(info, JLabel.class, "Session:"); // fixed rows are shown whole
			assertEquals(session.getPreferredSize().width, session.getWidth());
			JTextField tester = find(info, JTextField.class, "Tester:");
			tester.setText("Dr. Rivera");
			for (FocusListener l : tester.getFocusListeners()) // the edit is taken on leaving the field
				l.focusLost(new FocusEvent(tester, FocusEvent.FOCUS_LOST));
			JFormattedTextField height = find(info, JFormattedTextField.class, "Height (in):");
			height.setText("70.0");
			// setText alone leaves the value of a JFormattedTextField unchanged; commitEdit parses
			// the text into the value before Save reads it.
			height.commitEdit();
			find(info, AbstractButton.class, "Save").doClick();
			return null;
		});
		// The test is looked up by the new tester, so finding it shows the focus-lost edit was
		// saved. uniqueResult also fails if more than one test matches.
		TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
		TestInfo stored = (TestInfo) TransactionalAspect.getCurrentSession().createCriteria(TestInfo.class)
				.add(Restrictions.eq("tester", "Dr. Rivera")).uniqueResult();
		TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		assertEquals(177.8, stored.getHeight(), 1e-6);
		// Waiting for a preview other than the first shows that saving re-rendered the report.
		preview(f.reportPanel, first);
		f.dispose();
	}

	@Test
	public void rawDataShowsABlockBesideItsNorms() throws Exception {
		ViewTestFrame f = edt(() -> new ViewTestFrame(child));
		assertFalse(find(f, AbstractButton.class, "Q1").isEnabled());
		// For this child's test Q1 is disabled; clicking H2 fills the raw data model with that
		// block.
		edt(() -> { find(f, AbstractButton.class, "H2").doClick(); return null; });
		RawDataTableModel table = f.rawDataTableModel;
		assertEquals(162, table.getRowCount());
		assertEquals(163, table.getValueAt(0, 0));
		// nontarget counts over the whole test; subtracting 162, the row count of the block before
		// H2, gives its row in this table, whose first row is numbered 163.
		int row = AnalysisTest.nontarget(child, 162) - 162;
		assertEquals("Nontarget 300 Commission", table.getValueAt(row, 1) + " " + table.getValueAt(row, 2) + " "
				+ table.getValueAt(row, 3));
		List<String> stats = new ArrayList<String>();
		for (JLabel l : all(f.statsTop, JLabel.class))
			stats.add(l.getText());
		Analysis h2 = Analysis.analyze(child, 150).get(1);
		// The expected norm is the norm mean times the block's nontarget count over 100, printed
		// with one decimal. The count of 1 is the single commission added in store.
		double norm = Norms.getNorms(2, true, 6, child.getAge(), true)[1].mean * h2.nontarget / 100;
		// The two labels after "Comm:" hold the count and the norm.
		assertEquals(String.format("1 %.1f", norm), stats.get(stats.indexOf("Comm:") + 1) + " "
				+ stats.get(stats.indexOf("Comm:") + 2));
		f.dispose();
	}

	@Test
	public void compareShowsTheSelectedTests() throws Exception {
		// Rows 0 and 1 are the subject's two tests, and both are selected.
		TestTableModel model = new TestTableModel(new SessionListModel(new ValueHolder(standard.getSubject())));
		DefaultListSelectionModel selection = new DefaultListSelectionModel();
		selection.setSelectionInterval(0, 1);
		edt(() -> { new CompareSessionAction("Compare", selection, model).actionPerformed(null); return null; });
		// The action opens its frame itself, so the test finds it as a showing
		// CompareSessionsFrame among all frames.
		for (Frame w : Frame.getFrames())
			if (w instanceof CompareSessionsFrame && w.isShowing()) {
				ReportPanel p = all(w, ReportPanel.class).get(0);
				preview(p, null);
				assertEquals("%PDF-", save(p, ".pdf"));
				w.dispose();
				return;
			}
		throw new AssertionError("no comparison");
	}

	@Test
	public void exportWritesTheAnalysisOfTheSelectedTest() throws Exception {
		SessionListModel sessions = new SessionListModel(new ValueHolder(standard.getSubject()));
		JTable table = new JTable(new TestTableModel(sessions));
		table.setRowSelectionInterval(1, 1);
		File xml = File.createTempFile("export", ".xml");
		int anticipatory = Prefs.getPrefs().getAnticipatoryTime();
		// The preference is set only around the export and restored in finally, so the other tests
		// keep their value.
		Prefs.getPrefs().setAnticipatoryTime(120);
		try {
			new SaveHandler(table, sessions).setReport(new reports.AnalysisXMLReader()).handleFiles(new File[] { xml });
		} finally {
			Prefs.getPrefs().setAnticipatoryTime(anticipatory);
		}
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// Ending with the closing tags shows the document was written out in full.
		assertTrue(text.contains(" format=\"3\" ") && text.endsWith("</block></tova></sessions>"));
		// The null tester and comments set on other in store come out as empty attributes.
		assertTrue(text.contains(" tester=\"\" ") && text.contains(" comments=\"\" "));
		assertTrue(text.contains("anticipatory-time=\"120\""));
		// Where /proc exists, each open descriptor of this process is resolved and compared with
		// the export file; elsewhere the check is skipped.
		File fds = new File("/proc/self/fd");
		if (fds.isDirectory()) // the file is closed
			for (File fd : fds.listFiles())
				assertFalse(xml.getCanonicalPath().equals(fd.getCanonicalPath()));
	}
}
