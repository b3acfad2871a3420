/*
 * Adapts the session list model to a read-only table, turning each TestInfo into six display
 * columns, of which only the first columnCount are shown.
 */
package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import data.TestInfo;

import java.text.DateFormat;

/**
 * Table of a subject's sessions in the order of the session list (by date), so table rows and list
 * indexes match.
 */
@SuppressWarnings("serial")
public class TestTableModel extends AbstractTableAdapter<TestInfo> {
	private static final String[] columnNames =
		{ "Session", "Date", "Type", "Format", "Tester", "Comments" };

	private static final DateFormat dateFormat =
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	private int columnCount = columnNames.length;

	public TestTableModel(SessionListModel sessions) {
		super(sessions, columnNames);
	}

	/** Shows only the first columns. */
	public void setColumnCount(int columnCount) {
		// Clamped at six: asking for 3 shows Session, Date and Type, asking for 10 shows all six.
		this.columnCount = Math.min(columnCount, columnNames.length);
		// Tells the JTable to rebuild its columns for the new count.
		fireTableStructureChanged();
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	public Object getValueAt(int row, int column) {
		TestInfo test = getRow(row);
		switch (column) {
		case 0:
			return test.getSession();
		case 1:
			// A missing date shows as an empty cell.
			return test.getDate() == null ? "" : dateFormat.format(test.getDate().getTime());
		case 2:
			if (test.getTestType() == TestInfo.VISUAL) return "Visual";
			if (test.getTestType() == TestInfo.AUDITORY) return "Auditory";
			// Any type that is neither visual nor auditory shows as both.
			return "Visual and auditory";
		case 3:
			return ViewTestFrame.formatString(test.getFormat());
		case 4:
			return test.getTester();
		case 5:
			return test.getComments();
		}
		// Columns past the last case have no value.
		return null;
	}
}
