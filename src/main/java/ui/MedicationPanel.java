/*
 * Shows a subject's medications in a single-selection table and lets the user append or delete
 * entries through a row of input fields and two buttons. The inner table model reads and changes
 * the caller's list in place, so the list passed to the constructor ends up holding every addition
 * and removal. The Add action parses the fields, appends through the model and clears the inputs.
 * The Remove action deletes the selected row, and a selection listener keeps Remove enabled only
 * while a row is selected.
 */
package ui;

import data.Medication;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Panel for editing list of medications for a subject.
 *
 */
public class MedicationPanel extends JPanel {
    /**
     * Column order must match the cases in getValueAt: index 0 is the challenge flag, 1 the name,
     * 2 the dosage and 3 the interval.
     */
    protected static final String[] columnNames =
        new String[] {"Challenge", "Medication", "Dose (mg)", "Interval (hrs)"};

    /**
     * Table model backed directly by the medication list; edits through
     * this model modify the list.
     */
    class MedicationTableModel extends AbstractTableModel {
        /**
         * The same list instance the panel was built with, so every change made here is visible to
         * whoever owns that list.
         */
        private List<Medication> meds;

        public MedicationTableModel(List<Medication> meds) {
            this.meds = meds;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return meds.size();
        }

        public Object getValueAt(int row, int col) {
            Medication m = meds.get(row);

            switch (col) {
            case 0:
                // The challenge column shows "Yes" or a blank cell rather than a boolean.
                return m.isChallenge() ? "Yes" : "";
            case 1:
                return m.getName();
            case 2:
                return m.getDosage();
            case 3:
                return m.getInterval();
            }

            // Reached only for a column index outside 0 to 3.
            return null;
        }

        public void add(Medication m) {
            meds.add(m);
            // A full data-changed event makes the table re-read both the row count and every cell
            // after the list grows.
            fireTableDataChanged();
        }

        public void remove(int row) {
            // Treats the view row as the list index, which holds because no row sorter or filter
            // is installed on this table.
            meds.remove(row);
            fireTableDataChanged();
        }
    }

    JTable medsTable;   // currently displayed medications table
    JCheckBox challenge;
    JTextField name;
    JTextField dose;
    JTextField time;

    public MedicationPanel(List<Medication> meds) {
        super(new BorderLayout(6, 6));

        // current medication list in table
        MedicationTableModel medsModel = new MedicationTableModel(meds);
        medsTable = new JTable(medsModel);
        Dimension dim = medsTable.getPreferredScrollableViewportSize();
        // The viewport is sized for the list size plus one row, with at least five rows; for
        // example 2 medications give 5 rows and 7 medications give 8 rows.
        dim.height = medsTable.getRowHeight() * Math.max(meds.size() + 1, 5);
        medsTable.setPreferredScrollableViewportSize(dim);
        medsTable.setColumnSelectionAllowed(false);
        medsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        medsTable.getTableHeader().setReorderingAllowed(false);
        add(new JScrollPane(medsTable), BorderLayout.CENTER);

        // components for adding new active ingredient
        challenge = new JCheckBox("Challenge");
        name = new JTextField();
        Dimension nameSize = name.getPreferredSize();
        // Only the width is overridden, so the height stays the field's natural preferred height.
        nameSize.width = 100;
        dose = new JTextField();
        Dimension doseSize = dose.getPreferredSize();
        doseSize.width = 50;
        time = new JTextField();

        JPanel bottom = new JPanel(new BorderLayout());
        JPanel fields = new JPanel();
        fields.add(challenge);
        name.setPreferredSize(nameSize);
        fields.add(name);
        dose.setPreferredSize(doseSize);
        fields.add(dose);
        // The interval field reuses the dose size, so both fields are 50 pixels wide.
        time.setPreferredSize(doseSize);
        fields.add(time);
        JPanel buttons = new JPanel();

        JButton addMed = new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                String nameStr = name.getText().trim();
                String doseStr = dose.getText().trim();
                String timeStr = time.getText().trim();
                // Any blank field silently cancels the add and reports nothing.
                if (nameStr.length() == 0 || doseStr.length() == 0 ||
                    timeStr.length() == 0)
                    return;
                double dosage;
                double minutes = 0.0;
                double hours;

                try {
                    dosage = Double.parseDouble(doseStr);
                    // The interval may be plain hours or hours:minutes; for example "1:30" sets
                    // minutes to 30 and timeStr to "1", giving hours = 1 + 30 / 60.0 = 1.5.
                    int colon = timeStr.indexOf(":");
                    if (colon >= 0) {
                        minutes = Double.parseDouble(timeStr.substring(colon + 1));
                        timeStr = timeStr.substring(0, colon);
                    }
                    hours = Double.parseDouble(timeStr) + minutes / 60.0;
                } catch (NumberFormatException nfe) {
                    // A malformed dose or interval also abandons the add without feedback and
                    // leaves the fields as typed.
                    return;
                }

                medsModel.add(new Medication(nameStr, dosage, hours,
                                             challenge.isSelected()));

                // The inputs are reset only after a successful add.
                challenge.setSelected(false);
                name.setText("");
                dose.setText("");
                time.setText("");
            }
        });
        final Action removeMed = new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                int row = medsTable.getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected.
                if (row < 0) {
                    return;
                }

                medsModel.remove(row);
            }
        };

        // enable remove only when there is a selected row in table
        medsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {{
                // This instance initializer runs once during construction so Remove starts
                // disabled when nothing is selected; passing null works because valueChanged never
                // reads its event.
                valueChanged(null);     // compute initial selection
            }
            public void valueChanged(ListSelectionEvent e) {
                int row = medsTable.getSelectedRow();
                removeMed.setEnabled(row >= 0);
            }
        });

        buttons.add(addMed);
        buttons.add(new JButton(removeMed));
        bottom.add(fields, BorderLayout.NORTH);
        bottom.add(buttons, BorderLayout.SOUTH);
        add(bottom, BorderLayout.SOUTH);
    }
}
