/*
 * A JTable whose header turns a click on a column into a sort request for its model. The header
 * listens to its own mouse clicks, maps the clicked view column to its model column index, and
 * sends that index as the command string of an action event. The table's listener parses the index
 * back, asks the model to sort by it and repaints.
 */
package ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class SortableJTable extends JTable
{
    public SortableJTable(SortableTableModel model)
    {
        super(model);
        setTableHeader( new SortableTableHeader( getColumnModel() ) );
        getTableHeader().addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The command holds the model column index set in fireActionEvent, not the view
                // position.
                getModel().sort( Integer.parseInt( e.getActionCommand() ) );
                repaint();
            }
        } );
    }

    @Override
    public SortableTableHeader getTableHeader()
    {
        // The cast holds because the constructor installs a SortableTableHeader.
        return (SortableTableHeader) super.getTableHeader();
    }

    @Override
    public SortableTableModel getModel()
    {
        // The cast relies on the model still being a SortableTableModel, as the constructor
        // requires.
        return (SortableTableModel) super.getModel();
    }

    private class SortableTableHeader extends JTableHeader implements
            MouseListener
    {
        public SortableTableHeader()
        {
            this(null);
        }

        public SortableTableHeader(TableColumnModel colModel)
        {
            super(colModel);
            addMouseListener(this);
        }

        private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

        public void addActionListener(ActionListener al)
        {
            listeners.add(al);
        }

        public void removeActionListener(ActionListener al)
        {
            listeners.remove(al);
        }

        protected void fireActionEvent(int column, long when, int modifiers)
        {
            // Converts the view column to its model index so sorting follows the data column; e.g.
            // view column 2 showing model column 4 sends the command "4".
            fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    Integer.toString(getTable().getColumnModel().getColumn(column).getModelIndex()), when,
                    modifiers));
        }

        protected void fireActionEvent(ActionEvent e)
        {
            // Listeners are called in the order they were added, on the thread that fired the
            // event.
            for (ActionListener al : listeners)
            {
                al.actionPerformed(e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A click outside any column gives -1 from columnAtPoint, and sorts nothing.
            int column = columnAtPoint(e.getPoint());
            if (column >= 0)
                fireActionEvent(column, e.getWhen(), e.getModifiers());
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }
    }
}
