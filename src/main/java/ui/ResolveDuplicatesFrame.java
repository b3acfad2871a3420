/*
 * Walks the user through imported test sessions whose subject may match existing subjects, one
 * session at a time, and asks which existing subject, if any, is the same person. addProblems must
 * run before the first pack call, because pack reads the test list, builds the navigation row once
 * and shows the first test. Each Back or Next records the current radio choice in solutions, which
 * is indexed like tests, and showTest restores that choice when the user returns. On the last test
 * Next becomes Done, which saves every session in one transactional call and closes the frame.
 */
package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.hibernate.Session;

public class ResolveDuplicatesFrame extends JFrame {

    private static final DateFormat dateFormat = DateFormat.getDateInstance();

    JPanel imported; // Subject in the tests
    Box existing;
    /**
     * Holds the shown test's candidate buttons in the same order as problems.get(shown), so a
     * button's index picks the matching subject; the None button is not in this list.
     */
    ArrayList<JRadioButton> existingButtons =
        new ArrayList<JRadioButton>();
    JRadioButton none = new JRadioButton("None of the above");
    /**
     * There is one checkbox for the whole frame: its state when Done is pressed applies to every
     * test that is linked to an existing subject.
     */
    JCheckBox useImported = new JCheckBox("<html>Use imported subject information<br>" +
                                          "instead of existing subject information</html>");
    JPanel buttons;
    JLabel progress;
    JButton back;
    JButton next;

    /**
     * Stays -1 until the first pack, which uses it to build the navigation buttons only once.
     */
    int shown = -1;

    ArrayList<SessionInfo> tests;
    /**
     * problems.get(i) lists the existing candidates for tests.get(i); solutions holds the choice
     * for each test, where null means none of them.
     */
    ArrayList<ArrayList<SubjectInfo>> problems;
    ArrayList<SubjectInfo> solutions;

    public ResolveDuplicatesFrame() {
        super("Resolve Duplicates");

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        top.add(new JLabel("Is the imported subject:"),
                BorderLayout.NORTH);
        imported = new JPanel();
        top.add(imported, BorderLayout.WEST);

        JPanel middle = new JPanel(new BorderLayout());
        middle.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        middle.add(new JLabel("the same as the existing subject:"),
                   BorderLayout.NORTH);
        existing = Box.createVerticalBox();
        middle.add(existing, BorderLayout.WEST);
        middle.add(useImported, BorderLayout.SOUTH);

        buttons = new JPanel();

        add(top, BorderLayout.NORTH);
        add(middle, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Every choice starts as null, so a test that is never visited is saved with its imported
     * subject as a new subject.
     */
    public void addProblems(ArrayList<SessionInfo> tests,
                            ArrayList<ArrayList<SubjectInfo>> problems) {
        this.tests = tests;
        this.problems = problems;
        this.solutions = new ArrayList<SubjectInfo>();
        for (int i = 0; i < tests.size(); i++) {
            solutions.add(null);
        }
    }

    /**
     * Does nothing for the index already shown or for one past the last test. Progress and Back
     * exist only when there is more than one test; with three tests the second page shows 2/3, an
     * enabled Back and Next>>.
     */
    public void showTest(int i) {
        if (i == shown) {
            return;
        }
        if (i >= tests.size()) {
            return;
        }
        shown = i;

        if (progress != null) {
            progress.setText("" + (i + 1) + "/" + tests.size());
        }
        if (back != null) {
            back.setEnabled(i > 0);
        }
        if (i == tests.size() - 1) {
            next.setText("Done");
        } else {
            next.setText("Next>>");
        }

        SessionInfo t = tests.get(i);
        final SubjectInfo subject = t.getSubject();

        imported.removeAll();
        imported.add(new JLabel(subject.getName()));
        // Birth date and gender are formatted once here and captured by the Details dialog below.
        final String birthDate = dateFormat.format(subject.getBirthDate().getTime());
        final String gender = subject.isMale() ? "Male" : "Female";
        imported.add(new JLabel(birthDate));
        imported.add(new JLabel(gender));
        imported.add(new JLabel(Integer.toString(subject.getSubject())));
        // The imported subject is only shown; it is not stored until Done.
        imported.add(new JButton(new AbstractAction("Details") {
                public void actionPerformed(ActionEvent e) {
                    JOptionPane.showMessageDialog(ResolveDuplicatesFrame.this, subject.getName() +
                        "\nSubject Id: " + subject.getSubject() + "\nGroup: " + subject.getGroup() +
                        "\nBirthdate: " + birthDate + "\nGender: " + gender, "Imported Subject",
                        JOptionPane.INFORMATION_MESSAGE);
                }
            }));

        ButtonGroup group = new ButtonGroup();
        ArrayList<SubjectInfo> subjects = problems.get(i);
        // The stored choice is matched by identity, which works because every choice is taken from
        // these same candidate lists.
        SubjectInfo solution = solutions.get(i);
        existing.removeAll();
        existingButtons.clear();
        for (final SubjectInfo s: subjects) {
            JPanel subj = new JPanel();
            JRadioButton radio = new JRadioButton(s.getName());
            group.add(radio);
            existingButtons.add(radio);
            subj.add(radio);
            if (s == solution) {
                radio.setSelected(true);
            }
            subj.add(new JLabel(Integer.toString(s.getSubject())));
            subj.add(new JButton(new AbstractAction("Details") {
                    public void actionPerformed(ActionEvent e) {
                        new ViewSubjectFrame(s);
                    }
                }));
            existing.add(subj);
        }
        JPanel subj = new JPanel();
        // A new button each time: the last test's group would keep the old one selected
        none = new JRadioButton("None of the above");
        group.add(none);
        subj.add(none);
        if (solution == null) {
            none.setSelected(true);
        }
        existing.add(subj);
        // Another test may list more subjects
        pack();
        repaint();
    }

    /**
     * Returns the candidate whose button is selected, or null when None of the above is selected,
     * since that button is not in existingButtons.
     */
    public SubjectInfo getSelectedSubject() {
        for (int i = 0; i < existingButtons.size(); i++) {
            if (existingButtons.get(i).isSelected()) {
                return problems.get(shown).get(i);
            }
        }
        return null;
    }

    /**
     * Stores the choice before moving on, so Back shows it again; on the last test this stores
     * everything and closes the frame.
     */
    public void nextProblem() {
        solutions.set(shown, getSelectedSubject());
        if (shown == tests.size() - 1) {
            save();
            dispose();
        } else {
            showTest(shown + 1);
        }
    }

    /**
     * On the first test this only records the choice.
     */
    public void previousProblem() {
        solutions.set(shown, getSelectedSubject());
        if (shown > 0) {
            showTest(shown - 1);
        }
    }

    /**
     * A null solution saves the imported subject as new; otherwise the session is pointed at the
     * chosen existing subject, which first takes the imported subject's name, birth date, gender
     * and group (a test file holds no custom fields, so the stored ones stay) when useImported is ticked.
     */
    @Transactional
    public void save() {
        // transaction handling of TransactionalAspect
        try {
            // Runs saveBody between the aspect's before hook and its after-returning hook; any
            // throwable runs the after-throwing hook instead and is thrown on.
            TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
            saveBody();
            TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
        } catch (Throwable throwable) {
            TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
            throw throwable;
        }
    }

    private void saveBody() {
        // Uses the session the aspect opened for this call, so all the saves below share one
        // transaction.
        Session session = TransactionalAspect.getCurrentSession();
        for (int i = 0; i < tests.size(); i++) {
            SessionInfo test = tests.get(i);
            SubjectInfo subject = solutions.get(i);
            if (subject == null) {
                // With no match chosen, the imported subject is saved as a new subject before its
                // session is saved.
                session.save(test.getSubject());
            } else {
                if (useImported.isSelected()) {
                    SubjectInfo from = test.getSubject();
                    subject.setFirstName(from.getFirstName());
                    subject.setMiddleName(from.getMiddleName());
                    subject.setLastName(from.getLastName());
                    subject.setBirthDate(from.getBirthDate());
                    subject.setMale(from.isMale());
                    subject.setGroup(from.getGroup());
                    session.update(subject);
                }
                test.setSubject(subject);
            }
            // Every session is saved, after its subject has been settled.
            session.save(test);
        }
    }

    @Override
    public void pack() {
        // Builds the navigation row only on the first call. showTest(0) sets shown to 0 before it
        // calls pack itself, so that nested call skips this block.
        if (shown == -1) {
            if (tests.size() > 1) {
                progress = new JLabel();
                buttons.add(progress);

                back = new JButton(new AbstractAction("<<Back") {
                        public void actionPerformed(ActionEvent e) {
                            previousProblem();
                        }
                    });
                buttons.add(back);
            }

            next = new JButton(new AbstractAction("Next>>") {
                    public void actionPerformed(ActionEvent e) {
                        nextProblem();
                    }
                });
            buttons.add(next);
            buttons.add(new JButton(new DisposeAction(this, "Cancel")));
            showTest(0);
        }
        super.pack();
    }
}
