/*
 * Base class for actions that work on the selected rows of a table, mapping the selected indexes
 * of the selection model to row objects from the table adapter.
 */
package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

public abstract class SelectionAction<T> extends AbstractAction {

    private final ListSelectionModel selection;

    private final AbstractTableAdapter<? extends T> model;

    public SelectionAction(String label,
                           ListSelectionModel selection,
                           AbstractTableAdapter<? extends T> model) {
        super(label);
        this.selection = selection;
        this.model = model;
    }

    protected List<T> getSelections() {
        List<T> selections = new ArrayList<T>();
        int min = selection.getMinSelectionIndex();
        int max = selection.getMaxSelectionIndex();
        // Scans only from the lowest to the highest selected index and skips the gaps: with rows 1
        // and 3 selected, it returns the rows at 1 and 3 in that order.
        for (int row = min; row <= max; row++) {
            if (selection.isSelectedIndex(row)) {
                selections.add(model.getRow(row));
            }
        }
        return selections;
    }

}
