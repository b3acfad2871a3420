/*
 * Test adapter over a static list model that is filled once from SelectionActionTest.data and
 * shared by all instances. getValueAt fails the test, because selection lookups are expected to go
 * through getRow and not through cell values.
 */
package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import javax.swing.DefaultListModel;

import org.junit.Assert;

class TestTableAdapter extends AbstractTableAdapter<Integer> {

    private static final DefaultListModel listModel =
    new DefaultListModel();

    static {
        for (Integer i : SelectionActionTest.data) {
            listModel.addElement(i);
        }
    }

    public TestTableAdapter() {
        super(listModel);
    }

    @Override
    public Object getValueAt(int row, int column) {
        Assert.fail("unexpected call to getValueAt on TestTableAdapter");
        return null;
    }
}
