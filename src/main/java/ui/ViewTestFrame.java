/*
 * Shows one stored test in a maximized window with three tabs: a report, editable test details and
 * raw response data with per-block statistics. A PresentationModel over the test binds the detail
 * fields; tester, comments, height and weight edits stay buffered until Save commits them and
 * writes the test through the Hibernate session inside the TransactionalAspect hooks, after which
 * the report panel is refreshed. On the raw data tab, radio buttons pick a block; showBlock maps
 * the label to a statistics index, points the table model at it and rebuilds the side panel of
 * summary values beside age- and sex-matched norms.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;

import data.Norms;
import data.Prefs;
import data.TestInfo;
import data.Units;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.hibernate.Session;

import reports.Analysis;

import util.MeanVariance;

public class ViewTestFrame extends JFrame {

	private final static DateFormat dateFormat = DateFormat.getDateInstance();
	private final static DateFormat timeFormat = DateFormat.getTimeInstance();
	/**
	 * Used for both the height and weight fields, so both show one decimal place.
	 */
	private final static DecimalFormat heightFormat = new DecimalFormat("0.0");
	/**
	 * Editable fields use buffered models from this, so edits reach the test only when Save calls
	 * triggerCommit.
	 */
	private final PresentationModel<TestInfo> testModel;
	TestInfo test;
	/**
	 * Read once from Prefs at construction and passed to every analysis and to the raw data model,
	 * so a later preference change does not affect an open frame.
	 */
	int anticipatoryTime;
	RawDataTableModel rawDataTableModel;
	JPanel statsTop;
	ReportPanel reportPanel;

	public ViewTestFrame(TestInfo test_) {
		super("View Test");
		test = test_;
		anticipatoryTime = Prefs.getPrefs().getAnticipatoryTime();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		testModel = new PresentationModel<TestInfo>(test);
		JTabbedPane tabs = new JTabbedPane();
		add(tabs);
		reportPanel = new ReportPanel(test_);
		tabs.addTab("Report", reportPanel);
		tabs.addTab("Test Info", testInfoTab());
		tabs.addTab("Raw Data", rawDataTab());
		pack();
		setExtendedState(getExtendedState() | MAXIMIZED_BOTH);
		// Runs after pack and the maximize request, once the report panel has been laid out in the
		// frame.
		reportPanel.scaleToFit();
		setVisible(true);
	}

	private JPanel testInfoTab() {
		JPanel testInfo = new JPanel(new BorderLayout());
		JPanel fields = new LabelledPanel();
		// One converted date model drives both the date and the time labels, each with its own
		// format.
		ValueModel dateModel = new CalendarConverter(testModel.getModel("date"));
		fields.add("Test Date:", BasicComponentFactory.createLabel(dateModel, dateFormat));
		fields.add("Test Time:", BasicComponentFactory.createLabel(dateModel, timeFormat));
		fields.add("Tester:", BasicComponentFactory.createTextField(testModel.getBufferedModel("tester")));
		JLabel medlabel = new JLabel("Medications:", JLabel.TRAILING);
		// Top-aligned so the label sits level with the first row of the taller medication panel.
		medlabel.setAlignmentY(TOP_ALIGNMENT);
		fields.add(new MedicationPanel(test.getMedications()), medlabel);

		JTextArea commentsText = BasicComponentFactory.createTextArea(testModel.getBufferedModel("comments"));
		commentsText.setRows(2);
		fields.add("Comments:", new JScrollPane(commentsText));

		Units units = Prefs.getPrefs().getUnits();
		// Height and weight pass through UnitsConverter into the preferred units, whose names
		// appear in the field labels.
		ValueModel heightModel = UnitsConverter.fromCM(testModel.getBufferedModel("height"), units);
		ValueModel weightModel = UnitsConverter.fromKG(testModel.getBufferedModel("weight"), units);
		JTextField heightText = BasicComponentFactory.createFormattedTextField(heightModel, heightFormat);
		JTextField weightText = BasicComponentFactory.createFormattedTextField(weightModel, heightFormat);
		fields.add("Height (" + units.getLengthUnits() + "):", heightText);
		fields.add("Weight (" + units.getWeightUnits() + "):", weightText);
		fields.add("Format:", new JLabel(formatString(test.getFormat())));
		// Date and session use unbuffered models because they are shown only as labels.
		fields.add("Session:", BasicComponentFactory.createLabel(testModel.getModel("session"), NumberFormat.getIntegerInstance()));
		fields.add("Serial number:", new JLabel(test.getSerial()));
		fields.add("Version:", new JLabel(test.getVersion()));
		fields.add("Inter-stimulus interval:", new JLabel(Integer.toString(test.getIsi())));
		fields.add("On time:", new JLabel(Integer.toString(test.getOnTime())));
		fields.add("Off time:", new JLabel(Integer.toString(test.getOffTime())));
		fields.add("Anticipatory time:", new JLabel(Integer.toString(anticipatoryTime)));
		// The errors list is added only when the test recorded at least one error.
		if (!test.getErrors().isEmpty())
			fields.add("Errors:", new JScrollPane(new JList(test.getErrors().toArray())));
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				// Commits the buffered edits into the test before it is written, otherwise the
				// save would store the old values.
				testModel.triggerCommit();
				save(test);
			}
		}));
		testInfo.add(fields, BorderLayout.CENTER);
		testInfo.add(buttons, BorderLayout.SOUTH);
		return testInfo;
	}

	/**
	 * Runs saveBody between the aspect's before and after-returning methods; on any Throwable the
	 * after-throwing method runs and the throwable is rethrown unchanged.
	 */
	@Transactional
	private void save(TestInfo test) {
		// transaction handling of TransactionalAspect
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			saveBody(test);
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private void saveBody(TestInfo test) {
		// Uses the session the aspect opened for this call, so saveBody must run only from save.
		Session session = TransactionalAspect.getCurrentSession();
		session.update(test);
		// Redraws the report from the just-saved values.
		reportPanel.refresh(test);
	}

	private final static String[] blockLabels = { "T", "H1", "H2", "Q1", "Q2", "Q3", "Q4" };
	/**
	 * Maps each label position to its statistics index: T to 6, H1 to 4, H2 to 5 and Q1 to Q4 to 0
	 * to 3.
	 */
	private final static int[] labelToBlock = { 6, 4, 5, 0, 1, 2, 3 };

	private JPanel rawDataTab() {
		Box blocks = Box.createVerticalBox();
		ButtonGroup blocksGroup = new ButtonGroup();
		boolean firstBlock = true;
		int num_blocks = 0;
		/* For some of the tests, not all of the blocks are there.
		 * We find that out from the statistics.
		 */
		ArrayList<Analysis> statList = Analysis.analyze(test, anticipatoryTime);
		for (String label : blockLabels) {
			JRadioButton block = new JRadioButton(new AbstractAction(label) {
				public void actionPerformed(ActionEvent e) {
					showBlock(e.getActionCommand());
				}
			});
			blocks.add(block);
			blocksGroup.add(block);
			// T, the first label, starts selected.
			if (firstBlock)
				block.setSelected(true);
			firstBlock = false;
			// The first statList.size() buttons in label order stay enabled and the rest are
			// disabled; with three results, T, H1 and H2 are enabled and Q1 to Q4 are not. A null
			// result disables all of them.
			if (statList != null && num_blocks != statList.size()) {
				++num_blocks;
			} else
				block.setEnabled(false);
		}
		rawDataTableModel = new RawDataTableModel(test, anticipatoryTime);
		JTable table = new JTable(rawDataTableModel);
		table.getTableHeader().setReorderingAllowed(false);
		DefaultTableCellRenderer rightAlign = new DefaultTableCellRenderer();
		rightAlign.setHorizontalAlignment(SwingConstants.RIGHT);
		DefaultTableCellRenderer centerAlign = new DefaultTableCellRenderer();
		centerAlign.setHorizontalAlignment(SwingConstants.CENTER);
		TableColumnModel colModel = table.getColumnModel();
		// Column 0 is narrow and right-aligned, column 1 centred.
		colModel.getColumn(0).setMaxWidth(40);
		colModel.getColumn(0).setPreferredWidth(40);
		colModel.getColumn(0).setCellRenderer(rightAlign);
		colModel.getColumn(1).setMaxWidth(80);
		colModel.getColumn(1).setPreferredWidth(80);
		colModel.getColumn(1).setCellRenderer(centerAlign);
		colModel.getColumn(2).setPreferredWidth(80);
		statsTop = new JPanel(new BorderLayout());
		// Shows stats for the last enabled button's index, which is T's: seven blocks give index
		// 6, three give index 2. With no blocks this is -1 and the panel stays empty.
		recalcStats(num_blocks - 1);
		JPanel raw = new JPanel(new BorderLayout());
		raw.add(blocks, BorderLayout.WEST);
		raw.add(new JScrollPane(table), BorderLayout.CENTER);
		raw.add(statsTop, BorderLayout.EAST);
		return raw;
	}

	static String formatString(int format) {
		// Format 6 also shifts block indexes down by four in showBlock.
		switch (format) {
		case 1:
			return "Standard";
		case 6:
			return "Short form";
		default:
			return "Test format " + format;
		}
	}

	void showBlock(String block) {
		// Finds the label's position by linear search, then maps it through labelToBlock; "Q2" is
		// at position 4 and becomes index 1.
		int b = 0;
		while (!blockLabels[b].equals(block))
			++b;
		b = labelToBlock[b];
		// Short-form tests have only T, H1 and H2, stored at 0 to 2, so "H1" becomes 4 - 4 = 0 and
		// "T" becomes 2.
		if (test.getFormat() == 6)
			b -= 4;
		rawDataTableModel.setBlock(b);
		// Removes the previous stats panel, if any, before recalcStats adds the new one at NORTH.
		statsTop.removeAll();
		recalcStats(b);
		statsTop.revalidate();
		statsTop.repaint();
	}

	void recalcStats(int block) {
		ArrayList<Analysis> statList = Analysis.analyze(test, anticipatoryTime);
		// Returns without adding anything when there is no analysis or the index is out of range,
		// leaving statsTop empty.
		if (statList == null || block < 0 || statList.size() <= block)
			return;
		Analysis analysis = statList.get(block);
		double age = test.getAge();
		boolean male = test.getSubject().isMale();
		double normCorrect = 0.0;
		double normVariance = 0.0;
		double normCommissions = 0.0;
		double normOmissions = 0.0;
		boolean norm = false;
		// The first argument to getNorms selects the norm table: 0 for mean RT, 1 for the Var row,
		// 2 for commissions and 3 for omissions, each read at this block's index.
		try {
			MeanVariance[] norms;
			MeanVariance total;
			norms = Norms.getNorms(0, test.isVisual(), test.getFormat(), age, male);
			total = norms[block];
			// Commission and omission norms are percentages scaled by this block's counts; for
			// example 5% of 200 nontargets gives 10.0.
			int targets = analysis.target;
			int nontargets = analysis.nontarget;
			normCorrect = total.mean;
			norms = Norms.getNorms(1, test.isVisual(), test.getFormat(), age, male);
			total = norms[block];
			normVariance = total.mean;
			norms = Norms.getNorms(2, test.isVisual(), test.getFormat(), age, male);
			total = norms[block];
			normCommissions = total.mean * nontargets / 100;
			norms = Norms.getNorms(3, test.isVisual(), test.getFormat(), age, male);
			total = norms[block];
			normOmissions = total.mean * targets / 100;
			norm = true;
		} catch (IOException e1) {
			new ExceptionDialog(e1);
		}
		// Three columns per row: caption, this test's value and the norm value, or blank where no
		// norm applies.
		JPanel stats = new JPanel(new GridLayout(0, 3));
		stats.add(new JLabel());
		stats.add(new JLabel("Summary", JLabel.RIGHT));
		stats.add(new JLabel("Norms", JLabel.RIGHT));
		stats.add(new JLabel("RT:", JLabel.RIGHT));
		stats.add(new JLabel(String.format("%.1f", analysis.correctResponse.mean), JLabel.RIGHT));
		stats.add(new JLabel(norm ? String.format("%.1f", normCorrect) : "", JLabel.RIGHT));
		stats.add(new JLabel("Var:", JLabel.RIGHT));
		// The Var row shows the standard deviation of correct response times.
		stats.add(new JLabel(String.format("%.1f", analysis.correctResponse.stddev), JLabel.RIGHT));
		stats.add(new JLabel(norm ? String.format("%.1f", normVariance) : "", JLabel.RIGHT));
		stats.add(new JLabel("Comm:", JLabel.RIGHT));
		stats.add(new JLabel(Integer.toString(analysis.commission), JLabel.RIGHT));
		stats.add(new JLabel(norm ? String.format("%.1f", normCommissions) : "", JLabel.RIGHT));
		stats.add(new JLabel("Om:", JLabel.RIGHT));
		stats.add(new JLabel(Integer.toString(analysis.omission), JLabel.RIGHT));
		stats.add(new JLabel(norm ? String.format("%.1f", normOmissions) : "", JLabel.RIGHT));
		stats.add(new JLabel("Ant:", JLabel.RIGHT));
		// Anticipatory responses to targets and nontargets are summed into one count.
		stats.add(new JLabel(Integer.toString(analysis.anticipatoryNontarget + analysis.anticipatoryTarget), JLabel.RIGHT));
		stats.add(new JLabel());
		stats.add(new JLabel("Mult:", JLabel.RIGHT));
		stats.add(new JLabel(Integer.toString(analysis.multiple), JLabel.RIGHT));
		stats.add(new JLabel());
		statsTop.add(stats, BorderLayout.NORTH);
	}

}
