/*
 * Shows a rendered report for one or several tests in a preview, with a toolbar and keyboard
 * shortcuts for saving, printing, paging and zooming. The constructor builds the report and
 * preview through initReportPanel, then wires each action to a toolbar button, a key binding, or
 * both. Every action reads the report and previewPanel fields when it runs, so refresh can swap
 * them for a single test without rewiring anything. All zoom paths (the toolbar combo, the fit
 * commands and the zoom keys) go through setScale, which clamps the factor, writes the percentage
 * back into the combo and applies it to the preview.
 */
package ui;

import data.Prefs;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.awt.viewer.PreviewPanel;

import reports.TovaPDFReport;

public class ReportPanel extends JPanel {

    /**
     * Rebuilt by initReportPanel on construction and on each refresh; save, print and the
     * page-count checks read it at the moment they run.
     */
    private TovaPDFReport report;

    /**
     * Replaced together with report; the page and zoom actions act on whichever panel is current.
     */
    private PreviewPanel previewPanel;

    private final JComboBox scaleCombo;

    /**
     * Current zoom factor, kept by setScale between 0.25 and 3.0; the zoom keys multiply or divide
     * it by scaleStep.
     */
    private double scale = 1;

    /**
     * Fourth root of two, about 1.189, so four zoom-in steps double the scale: 1.0, 1.189, 1.414,
     * 1.682, 2.0.
     */
    private static final double scaleStep = Math.pow(2.0, 0.25);

    /**
     * A single test gets the report.xsl stylesheet; the collection constructor uses compare.xsl
     * instead.
     */
    public ReportPanel(TestInfo test) {
        this(Arrays.asList(test), "report.xsl");
    }

    public ReportPanel(Collection<TestInfo> tests) {
        this(tests, "compare.xsl");
    }

    /**
     * tests is final because the save handler captures it and regenerates the output from those
     * same tests.
     */
    private ReportPanel(final Collection<TestInfo> tests, String reportXSL) {
        setLayout(new BorderLayout());
        initReportPanel(tests, reportXSL);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        AbstractAction saveAction =
            new FileAction("Save", new FileHandler() {
                    @Override
                    public void handleFiles(File[] files) {
                        for (File file : files) {
                            handleFile(file);
                        }
                    }

                    private void handleFile(File outfile) {
                        // Only a name ending in .rtf, in any letter case, gives RTF; every other
                        // name, such as out.pdf or out.txt, is written as PDF.
                        boolean pdfOrRtf = true;
                        String name = outfile.getName().toLowerCase();
                        if (name.endsWith(".rtf")) {
                            pdfOrRtf = false;
                        }

                        try (OutputStream out =
                                new BufferedOutputStream(new FileOutputStream(outfile))) {
                            if (pdfOrRtf) {
                                report.generatePDF(tests, out);
                            } else {
                                report.generateRTF(tests, out);
                            }
                        } catch (Exception e) {
                            // Wrapped unchecked because handleFiles declares no exceptions; the
                            // stream is closed first.
                            throw new RuntimeException(e);
                        }
                    }
                });

        AbstractAction printAction = new AbstractAction("Print") {
                public void actionPerformed(ActionEvent event) {
                    PrinterJob pj = PrinterJob.getPrinterJob();

                    // The job is given the report's own pagination, and printing starts only when
                    // the user confirms the dialog; a print failure is shown in a dialog rather
                    // than thrown.
                    pj.setPageable(report.getPageable());
                    if (pj.printDialog()) {
                        try {
                            pj.print();
                        } catch (PrinterException e) {
                            new ExceptionDialog(e);
                        }
                    }
                }
            };

        AbstractAction startAction = new AbstractAction("|<") {
                public void actionPerformed(ActionEvent e) {
                    previewPanel.setPage(0);
                }
            };

        AbstractAction prevAction = new AbstractAction("<") {
                public void actionPerformed(ActionEvent e) {
                    int p = previewPanel.getPage();
                    // Page indexes start at 0, so on the first page this does nothing.
                    if (p > 0) {
                        previewPanel.setPage(p - 1);
                    }
                }
            };

        AbstractAction nextAction = new AbstractAction(">") {
                public void actionPerformed(ActionEvent e) {
                    int p = previewPanel.getPage();
                    // Stops at the last index, which is the page count minus one; with 5 pages the
                    // step from 3 to 4 is allowed and the step from 4 is not.
                    if (p + 1 < report.getNumberOfPages()) {
                        previewPanel.setPage(p + 1);
                    }
                }
            };

        AbstractAction endAction = new AbstractAction(">|") {
                public void actionPerformed(ActionEvent e) {
                    previewPanel.setPage(report.getNumberOfPages() - 1);
                }
            };

        String defaultItem = "100%";
        String items[] =
            {
                "Fit to Window",
                "Fit to Width",
                "25%", "50%", "75%", defaultItem, "150%", "200%", "300%"
            };

        scaleCombo = new JComboBox(items);
        Dimension size = scaleCombo.getPreferredSize();
        // Keeps the combo's natural height but fixes its width at 120; the maximum size stops the
        // toolbar from stretching it.
        size.width = 120;
        scaleCombo.setPreferredSize(size);
        scaleCombo.setMaximumSize(size);
        scaleCombo.setSelectedItem(defaultItem);
        // Editable so that a custom zoom can be typed; the default 100% is selected before the
        // listener is added, so that selection triggers no rescale.
        scaleCombo.setEditable(true);
        scaleCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The first two entries are fit modes; a typed value that matches no list
                        // entry gives index -1 and falls to the default branch.
                        switch (scaleCombo.getSelectedIndex()) {
                        case 0:
                            setScale(previewPanel.getScaleToFitWindow());
                            break;

                        case 1:
                            setScale(previewPanel.getScaleToFitWidth());
                            break;

                        default:
                            String item = (String) scaleCombo.getSelectedItem();
                            // The trailing percent sign is optional: "80%" and "80" both parse to
                            // 80 and set a scale of 0.8, while a value outside 25 to 300 is
                            // ignored.
                            int percent = item.indexOf('%');
                            if (percent >= 0) {
                                item = item.substring(0, percent);
                            }
                            double parsed = Double.parseDouble(item);
                            // The bounds take in "25%" and "300%", the ends of the list.
                            if (parsed >= 25 && parsed <= 300) {
                                setScale(parsed / 100.0);
                            }
                            break;
                        }
                    } catch (FOPException x) {
                        new ExceptionDialog(x);
                    } catch (NumberFormatException x) {
                        // A non-numeric typed entry puts back the current scale.
                        setScale(scale);
                    }
                }
            });

        toolBar.add(new JButton(saveAction));
        toolBar.add(new JButton(printAction));
        toolBar.addSeparator();
        toolBar.add(new JButton(startAction));
        toolBar.add(new JButton(prevAction));
        toolBar.add(new JButton(nextAction));
        toolBar.add(new JButton(endAction));
        toolBar.addSeparator(new Dimension(20, 0));
        toolBar.add(new JLabel("Zoom "));
        toolBar.add(scaleCombo);

        // Keyboard commands

        int modifiers = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // WHEN_IN_FOCUSED_WINDOW makes these keys work while focus is anywhere in the window, not
        // only on this panel.
        InputMap imap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap amap = this.getActionMap();

        String name = "save";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifiers), name);
        amap.put(name, saveAction);

        name = "print";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, modifiers), name);
        amap.put(name, printAction);

        name = "start";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), name);
        amap.put(name, startAction);

        name = "prev";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), name);
        amap.put(name, prevAction);

        name = "next";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), name);
        amap.put(name, nextAction);

        name = "end";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), name);
        amap.put(name, endAction);

        name = "zoomin";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, modifiers), name);
        // Equals is bound as well because on many keyboards plus is the shifted equals key, so the
        // unshifted press arrives as VK_EQUALS.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, modifiers), name);
        amap.put(name, new AbstractAction("Zoom In") {
                public void actionPerformed(ActionEvent e) {
                    // setScale clamps the result, so zooming in at 3.0 stays at 3.0.
                    setScale(scale * scaleStep);
                }
            });

        name = "zoomout";
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, modifiers), name);
        amap.put(name, new AbstractAction("Zoom Out") {
                public void actionPerformed(ActionEvent e) {
                    setScale(scale / scaleStep);
                }
            });

        add(toolBar, BorderLayout.NORTH);
    }

    /**
     * Builds a fresh report from the stylesheet and gives it the anticipatory time from the
     * preferences before any rendering. It then asks the report for a preview of the tests bound
     * to this panel. Failures are shown in an ExceptionDialog instead of being thrown.
     */
    private void initReportPanel(Collection<TestInfo> tests, String reportXSL) {
        try {
            report = new TovaPDFReport(reportXSL);
            report.setAnticipatoryTime(Prefs.getPrefs().getAnticipatoryTime());
        } catch (TransformerConfigurationException e) {
            new ExceptionDialog(e);
        }

        try {
            previewPanel = report.previewPanel(tests, this);
        } catch (Exception e) {
            new ExceptionDialog(e);
        }
    }

    /**
     * The old panel is removed before initReportPanel replaces the field; the new one goes in the
     * center, and revalidate plus repaint make the layout pick it up.
     */
    public void refresh(TestInfo test) {
        remove(previewPanel);
        initReportPanel(Arrays.asList(test), "report.xsl");
        add(previewPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * If the fit cannot be computed, the scale stays as it was.
     */
    public void scaleToFit() {
        try {
            setScale(previewPanel.getScaleToFitWindow());
        } catch (FOPException x) {
            // Ignore
        }
    }

    public void setScale(double scale) {
        // Clamps to the range of the zoom list, 25% to 300%: 5.0 becomes 3.0 and 0.1 becomes 0.25.
        this.scale = Math.max(0.25, Math.min(3.0, scale));
        // The label truncates rather than rounds, so a scale of 1.189 shows as 118%.
        scaleCombo.setSelectedItem("" + (int) (this.scale * 100) + "%");
        previewPanel.setScaleFactor(this.scale);
    }

}
