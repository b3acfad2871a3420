/*
 * Checks that TestSelectionAction returns the selected rows' values in table order, whatever order
 * they were selected in, and an empty list when nothing is selected.
 */
package ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.DefaultListSelectionModel;

import org.junit.Test;

public class SelectionActionTest {

	static final Integer[] data = { 10, 20, 30, 40, 50 };

	@Test
	public void selectedRowsComeInTableOrder() {
		DefaultListSelectionModel selection = new DefaultListSelectionModel();
		// Rows 3 to 4, then row 1, must come back as 20, 40, 50.
		selection.addSelectionInterval(3, 4);
		selection.addSelectionInterval(1, 1);
		TestSelectionAction action = new TestSelectionAction(selection, new TestTableAdapter());
		assertEquals(Arrays.asList(20, 40, 50), action.selections());
	}

	@Test
	public void noSelectionGivesNoRows() {
		TestSelectionAction action = new TestSelectionAction(new DefaultListSelectionModel(), new TestTableAdapter());
		assertEquals(Collections.emptyList(), action.selections());
	}
}
