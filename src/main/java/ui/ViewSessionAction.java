package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import data.TestInfo;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

/** Launch a view of a session from a list action;
** Makes the assumption that the underlying object
** is a TestInfo.
*/
public class ViewSessionAction extends SelectionAction<TestInfo>
{
    public ViewSessionAction(String label, ListSelectionModel selection, AbstractTableAdapter<TestInfo> model)
    {
        super(label, selection, model);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        // Opens one ViewTestFrame per selected row, and an empty selection opens none.
        for (TestInfo session : getSelections())
            new ViewTestFrame(session);
    }
}
