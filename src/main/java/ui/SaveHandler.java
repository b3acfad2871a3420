/*
 * Writes the session selected in the table to each chosen file, either as a Tova7File dump or,
 * when a report has been set, as that report's output. Before any file is written, handleFiles
 * passes the anticipatory time from the preferences to Tova7File, and also to the report when it
 * is an AnalysisXMLReader. setReport returns this so that it can be chained onto the constructor.
 */
package ui;

import data.Prefs;
import data.TestInfo;

import file.Tova7File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import reports.AnalysisXMLReader;
import reports.Report;

public class SaveHandler implements FileHandler {

    protected final JTable table;

    protected final SessionListModel sessionList;

    private Report report;

    public SaveHandler setReport(Report report) {
        this.report = report;
        return this;
    }

    public SaveHandler(JTable table, SessionListModel sessionList) {
        this.table = table;
        this.sessionList = sessionList;
    }

    @Override
    public void handleFiles(File[] files) {
        Tova7File.useAnticipatoryTime(Prefs.getPrefs().getAnticipatoryTime());
        if (report instanceof AnalysisXMLReader)
            ((AnalysisXMLReader) report).setAnticipatoryTime(Prefs.getPrefs().getAnticipatoryTime());

        for (File file : files) {
            handleFile(file);
        }
    }

    private void handleFile(File outfile) {
        // Each file gets the same selected row; a row that is not a TestInfo writes nothing and
        // creates no file.
        Object o = sessionList.getElementAt(table.getSelectedRow());
        if (o instanceof TestInfo) {
            TestInfo test = (TestInfo) o;
            try (OutputStream out = new FileOutputStream(outfile)) {
                if (report != null) {
                    List<TestInfo> t = new ArrayList<TestInfo>();
                    t.add(test);
                    report.runReport(t, null, out);
                } else {
                    new Tova7File(test).dump(out);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
