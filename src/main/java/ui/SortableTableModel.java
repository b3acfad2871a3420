/*
 * A table model that can reorder its rows by a given column.
 */
package ui;

import javax.swing.table.TableModel;

interface SortableTableModel
    extends TableModel
{

    void sort( int uiColumn );

}
