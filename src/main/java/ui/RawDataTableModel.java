package ui;

import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.util.EnumSet;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Raw data model for displaying response time on each ISI for one
 * test, flag errors.
 */
public class RawDataTableModel extends AbstractTableModel {
    protected static final String[] columnNames =
            new String[] {"ISI", "Stimulus", "Time", "Errors"};

    TestInfo test;
    private final TestPattern pattern;
    int offset;                         // starting data row
    int length; // displayed rows in table
    List<Response> responses;
    List<EnumSet<Response.Type>> errors;

    /**
     * To show raw data for a test, pass the test data to the table
     * model.
     */
    RawDataTableModel(TestInfo test, int anticipatoryTime) {
        this.test = test;
        pattern = TestPattern.getForTest(test);
        responses = test.getResponses();
        errors = test.getTypes(anticipatoryTime);
        // Starts showing every response, the same as setBlock with an out-of-range block.
        offset = 0;                     // starting response number
        length = responses.size();      // all responses to start
    }

    /**
     * Convert the array of times to a string
     */
    private String times(Response r) {
        StringBuffer b = new StringBuffer();

        boolean first = true;
        for (Integer time : r.getTime()) {
            if (!first) {
                b.append(", ");
            }
            b.append(time);
            first = false;
        }

        return b.toString();
    }

    /**
     * Select which responses are shown: blocks 0-3 use the test's block
     * length, 4-5 are the first and second half of the responses, any
     * other value shows all responses. For format 6 the block is shifted
     * by 4.
     * @param block block to show
     */
    public void setBlock(int block) {
        // Format 6 has no fixed-length blocks, so blocks 0 and 1 map to the halves (4 and 5) and
        // anything higher shows all.
        if (test.getFormat() == 6) {
            block += 4;
        }

        switch (block) {
        case 0:
        case 1:
        case 2:
        case 3:
            // fixed-length blocks
            length = test.getBlockLength();
            // E.g. block length 100: block 2 shows responses 200 to 299.
            offset = block * length;
            break;
        case 4:
        case 5:
            // first or second half of the responses
            length = responses.size() / 2;
            offset = (block - 4) * length;
            // The second half of an odd count takes the extra response, as TestInfo.getHalf does.
            if (block == 5) {
                length = responses.size() - offset;
            }
            break;
        default:
            length = responses.size();
            offset = 0;
            break;
        }
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public int getRowCount() {
        return length;
    }

    public Object getValueAt(int row, int col) {
        // Display rows are relative to the block; offset turns them into a response index, shown
        // 1-based in column 0.
        int isi = row + offset;
        Response r = responses.get(isi);
        // A missing response shows as an empty cell in every column.
        if (r == null) {
            return "";
        }

        switch (col) {
        case 0:
            return isi + 1;
        case 1:
            return pattern.isTarget(isi) ? "Target" : "Nontarget";
        case 2:
            return times(r);
        case 3:
            return Response.errorString(errors.get(isi), ", ");
        }
        return null;
    }
}
