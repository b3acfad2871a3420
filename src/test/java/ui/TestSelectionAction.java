/*
 * Test helper that makes the protected getSelections callable from tests; actionPerformed fails
 * the test because the action is never expected to fire.
 */
package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ListSelectionModel;

import org.junit.Assert;

class TestSelectionAction extends SelectionAction<Integer> {

    public TestSelectionAction(ListSelectionModel selection,
                               AbstractTableAdapter<? extends Integer> model) {
        super("test action", selection, model);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Assert.fail("unexpected call to actionPerformed on TestSelectionAction");
    }

    public List<Integer> selections() {
        return getSelections();
    }

}
