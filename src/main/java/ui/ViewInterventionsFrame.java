/*
 * Loads every test with its subject and medications once, when the frame is built, and shows one
 * read-only row per medication. loadRows runs a single query ordered by test date inside the
 * transaction handling of TransactionalAspect and turns each medication into a row. The rows are
 * not reloaded afterwards, so medications saved while the frame is open do not appear.
 */
package ui;

import data.Medication;
import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the interventions on record: every medication stored with a test, one row each, by test
 * date.
 */
@SuppressWarnings("serial")
public class ViewInterventionsFrame extends JFrame {
	private static final String[] columnNames =
		{ "Subject", "Test Date", "Medication", "Dose (mg)", "Interval (hrs)", "Challenge" };
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	public ViewInterventionsFrame() {
		super("Interventions");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// The subject list preference is read once here and decides how every row names its
		// subject.
		List<Object[]> rows = loadRows(Prefs.getPrefs().getSubjectUI());
		// Cells are never editable, so the rows stay as loaded.
		JTable table = new JTable(new DefaultTableModel(rows.toArray(new Object[0][]), columnNames) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		table.getTableHeader().setReorderingAllowed(false);
		table.setPreferredScrollableViewportSize(new Dimension(760, 300));

		JLabel label = new JLabel(rows.isEmpty() ? "No medications are recorded with any test."
				: "Medications recorded with tests:");
		label.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(label, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel bottom = new JPanel();
		bottom.add(new JButton(new DisposeAction(this, "Close")));
		add(bottom, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * One row per medication of every test; the subject is shown as the subject list preference
	 * says (ID, name or both).
	 */
	@Transactional
	private static List<Object[]> loadRows(Prefs.SubjectShow show) {
		try {
			// The TransactionalAspect calls bracket the query: one before it, one after it returns
			// and one when anything is thrown, which is then rethrown unchanged.
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			List<?> tests = TransactionalAspect.getCurrentSession()
				.createQuery("select t from data.TestInfo t order by t.date").list();
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Object o : tests) {
				TestInfo test = (TestInfo) o;
				SubjectInfo subject = test.getSubject();
				// With only the ID shown, subject 17 gives "17 ", which the trim below cuts to
				// "17"; with neither shown the cell is empty.
				String who = (show.isShowID() ? subject.getSubject() + " " : "")
					+ (show.isShowName() ? subject.getName() : "");
				String date = test.getDate() == null ? "" : dateFormat.format(test.getDate().getTime());
				// A test without medications adds no row, so the empty-list label means no test
				// holds any.
				for (Medication m : test.getMedications()) {
					rows.add(new Object[] { who.trim(), date, m.getName(), m.getDosage(), m.getInterval(),
							m.isChallenge() ? "Yes" : "" });
				}
			}
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
			return rows;
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}
}
