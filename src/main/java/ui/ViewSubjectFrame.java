/*
 * Shows a window for creating or editing one subject record. Its core properties are bound through
 * a buffered presentation model and its custom fields through plain text fields. A new subject
 * gets the next free subject number and only New Test, OK and Cancel buttons. An existing subject
 * also gets a table of its test sessions with view, delete and compare actions, plus a
 * delete-subject button. OK and New Test both call validateAndSave, which commits the buffers into
 * the bean, validates in one transaction and saves or updates in another.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.CustomFieldManager;
import data.FieldDef;
import data.Prefs;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class ViewSubjectFrame extends JFrame {
	/**
	 * Shared formatter for the birthdates listed in the duplicate-name warning.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	
	private final SubjectInfo info;
	/**
	 * True when an existing subject was passed in, false for a new one; it decides the layout,
	 * whether custom values are preloaded and whether saving updates or inserts.
	 */
	private boolean edit = true;
	/**
	 * Buffered, so edits stay in the buffers until triggerCommit and Cancel leaves the bean as it
	 * was.
	 */
	private final PresentationModel<SubjectInfo> subjectModel;
	
	/**
	 * Maps each custom field name to its text field; validateAndSave reads the text back from
	 * here.
	 */
	Map<String, JTextField> custom = new HashMap<String, JTextField>();
	
	public ViewSubjectFrame() {
		this(null);
	}

	public ViewSubjectFrame(SubjectInfo info) {
		super(info != null ? "View Subject" : "New Subject");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// A new subject is numbered by nextSubject, which runs its own query before any model
		// exists.
		if (info == null) {
			info = new SubjectInfo();
			info.setSubject(nextSubject());
			edit = false;
		}
		this.info = info;
		
		subjectModel = new PresentationModel<SubjectInfo>(info);
		
		setLayout(new BorderLayout());

		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		// Add logo
		URL url = UI.class.getResource("tova_desktop_logo.png");
		top.add(new JLabel(new ImageIcon(url), SwingConstants.CENTER), BorderLayout.NORTH);
		
		JPanel fields = new LabelledPanel();
		
		fields.add("Subject Id:", BasicComponentFactory.createIntegerField(subjectModel.getBufferedModel("subject")));
		
		fields.add("Name:", BasicComponentFactory.createTextField(subjectModel.getBufferedModel("name")));

		Container dob = Box.createHorizontalBox();
		ValueModel birthDateModel = subjectModel.getBufferedModel("birthDate"); 
		// The date field and the age label share the same buffered birthDate model, so both read
		// the same uncommitted value.
		dob.add(BasicComponentFactory.createDateField(new CalendarConverter(birthDateModel)));
		dob.add(BasicComponentFactory.createLabel(new AgeConverter(birthDateModel)));
		fields.add("Birthdate:", dob);

		JPanel g = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		ValueModel genderModel = subjectModel.getBufferedModel("male");
		// Both radio buttons write one buffered boolean, Male setting it to true and Female to
		// false.
		g.add(BasicComponentFactory.createRadioButton(genderModel, Boolean.TRUE, "Male"));
		g.add(BasicComponentFactory.createRadioButton(genderModel, Boolean.FALSE, "Female"));
		fields.add("Gender:", g);
		
		CustomFieldManager mgr = new CustomFieldManager();
		Map<String, String> values = getCustomFields();
		// One text field per field name from the manager; a name with no stored value gets an
		// empty field.
		for (String customField : mgr.fieldNames()) {
			String value = values.get(customField);
			JTextField customText = new JTextField(value);
			custom.put(customField, customText);
			fields.add(customField + ":", customText);
		}
		
		top.add(fields, BorderLayout.CENTER);
		
		if (edit) {
			JPanel right = new JPanel();
			DeleteSubjectAction deleteSubject = new DeleteSubjectAction();
			deleteSubject.setEnabled(edit);
			right.add(new JButton(deleteSubject));
			top.add(right, BorderLayout.EAST);
		}
		
		add(top, BorderLayout.NORTH);
		
		// Value model whose getValue saves first and hands back null if validation refused,
		// otherwise the saved bean; setValue is ignored.
		NewTestAction newTest = new NewTestAction(new AbstractValueModel() {
			@Override
			public Object getValue() {
				if (!validateAndSave()) return null;
				return ViewSubjectFrame.this.info;
			}
			@Override
			public void setValue(Object value) {
			}
		}, this);
		
		if (edit) {
			// The session list follows the model's bean channel, so the table is built from the
			// subject held by subjectModel.
			SessionListModel sessionList = new SessionListModel(subjectModel.getBeanChannel());
			TestTableModel testModel = new TestTableModel(sessionList);
			final JTable tests = new JTable(testModel);
			tests.getTableHeader().setReorderingAllowed(false);
			
			JPanel center = new JPanel(new BorderLayout());
			center.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			center.add(new JLabel("Test Information"), BorderLayout.NORTH);
			center.add(new JScrollPane(tests), BorderLayout.CENTER);
			add(center, BorderLayout.CENTER);

			Box buttons = Box.createVerticalBox();
			
			buttons.add(new JButton(newTest));
			
			final Action view = new ViewSessionAction("View", tests.getSelectionModel(), testModel);
			tests.addMouseListener(new DoubleClickAdapter(view));
			buttons.add(new JButton(view));
			
			final Action deleteTest = new DeleteSessionAction("Delete", tests.getSelectionModel(), testModel);
			buttons.add(new JButton(deleteTest));

			final Action compare = new CompareSessionAction("Compare", tests.getSelectionModel(), testModel);
			buttons.add(new JButton(compare));
			
			add(buttons, BorderLayout.EAST);
		
			tests.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				{ valueChanged(null); }
				@Override
				public void valueChanged(ListSelectionEvent e) {
					int numSelected = tests.getSelectedRowCount();
					view.setEnabled(numSelected == 1);
					deleteTest.setEnabled(numSelected > 0);
					compare.setEnabled(numSelected > 1);
				}
			});
		}
		
		JPanel bottom = new JPanel();
		if (!edit) {
			bottom.add(new JButton(newTest));
		}
		bottom.add(new JButton(new OkAction()));
		bottom.add(new JButton(new DisposeAction(this, "Cancel")));
		add(bottom, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	@Override
	public void dispose() {
	    // Releases the presentation model from the bean before the frame goes away.
	    subjectModel.release();
	    super.dispose();
	}

	private Map<String, String> getCustomFields() {
		Map<String, String> values = new HashMap<String, String>();
		// A new subject starts with every custom field blank.
		if (edit) {
			for (Map.Entry<FieldDef, String> entry : info.getCustomFields().entrySet()) {
				String name = entry.getKey().getName();
				String value = entry.getValue();
				values.put(name, value);
			}
		}
		return values;
	}

	class DeleteSubjectAction extends AbstractAction {

		DeleteSubjectAction() {
			super("Delete");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The frame closes only when confirm returns true.
			if (DeleteSubjectInfo.confirm(info)) dispose();
		}
		
	}
	
	class OkAction extends AbstractAction {

		OkAction() {
			super("OK");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!validateAndSave()) return;
			dispose();
		}
		
	}

	private boolean validateAndSave() {
		// The commit must come first because validation and saving read the bean, not the buffers.
		// After it the bean keeps the edits even if validation then fails.
		subjectModel.triggerCommit();
		if (!validate(info)) return false;
	
		CustomFieldManager mgr = new CustomFieldManager();
		Map<FieldDef, String> map = new HashMap<FieldDef, String>();
		for (String customField : custom.keySet()) {
			String newValue = custom.get(customField).getText().trim();
			// Blank or whitespace-only entries are left out. The new map replaces the whole
			// previous set, so clearing a field drops that value.
			if (newValue.length() > 0) {
				map.put(mgr.getFieldDef(customField), newValue);
			}
		}
		info.setCustomFields(map);
		
		save(info);
		return true;
	}

	@Transactional
	private boolean validate(SubjectInfo subject) {
		// transaction handling of TransactionalAspect
		try {
			// Surrounds validateBody with the aspect's before, after-returning and after-throwing
			// hooks, so the duplicate queries run inside that handling.
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			boolean ret = validateBody(subject);
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
			return ret;
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private boolean validateBody(SubjectInfo subject) {
		// The name is required and an empty string counts as missing; the birth date is required
		// too. Each failure shows a message and returns false before any query runs.
		if (subject.getName() == null || subject.getName().length() == 0) {
			JOptionPane.showMessageDialog(this, "Please fill in the name.");
			return false;
		} else if (subject.getBirthDate() == null) {
			JOptionPane.showMessageDialog(this, "Please fill in the birth date.");
			return false;
		}
		// Looks for other subjects, with a different id, that share this birth date, so an edited
		// subject never matches its own row. The message lists their names, for example "There are
		// subjects with matching birthdates: Ann; Bob; ".
		List<?> matching = TransactionalAspect.query(SubjectInfo.class,
				Restrictions.conjunction()
					.add(Restrictions.not(Restrictions.idEq(subject.getId())))
					.add(Restrictions.eq("birthDate", subject.getBirthDate())));
		if (matching != null && matching.size() > 0) {
			String msg = "There are subjects with matching birthdates: ";
			for (Iterator<?> iter = matching.iterator(); iter.hasNext(); ) {
				SubjectInfo s = (SubjectInfo)iter.next();
				msg += s.getName() + "; ";
			}
			// Only OK lets validation continue; Cancel or closing the dialog aborts the save.
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, msg + " Continue?", "Duplicate Birthdate", JOptionPane.OK_CANCEL_OPTION)) {
				return false;
			}
		}
		
		// Matches last and first name separately with case-insensitive ilike, comparing a missing
		// part as an empty string. Because the names already agree, the message lists the matches'
		// birth dates instead.
		matching = TransactionalAspect.query(SubjectInfo.class,
				Restrictions.conjunction()
					.add(Restrictions.not(Restrictions.idEq(subject.getId())))
					.add(Restrictions.ilike("lastName", subject.getLastName() == null ? "" : subject.getLastName()))
					.add(Restrictions.ilike("firstName", subject.getFirstName() == null ? "" : subject.getFirstName())));
		if (matching != null && matching.size() > 0) {
			String msg = "There are subjects with matching names: ";
			for (Iterator<?> iter = matching.iterator(); iter.hasNext(); ) {
				SubjectInfo s = (SubjectInfo)iter.next();
				msg += dateFormat.format(s.getBirthDate().getTime()) + "; ";
			}
			// Same rule as the birthdate check: only OK goes on with the save.
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, msg + " Continue?", "Duplicate Name", JOptionPane.OK_CANCEL_OPTION)) {
				return false;
			}
		}

		// Looks for other subjects with the same subject number.
		matching = TransactionalAspect.query(SubjectInfo.class,
				Restrictions.conjunction()
					.add(Restrictions.not(Restrictions.idEq(subject.getId())))
					.add(Restrictions.eq("subject", subject.getSubject())));
		if (matching != null && matching.size() > 0) {
			String msg = "There are subjects with matching identifiers: ";
			for (Iterator<?> iter = matching.iterator(); iter.hasNext(); ) {
				SubjectInfo s = (SubjectInfo)iter.next();
				msg += s.getName() + "; ";
			}
			// With "Enforce unique IDs" on, a taken number stops the save with no way to continue.
			if (Prefs.getPrefs().isUniqueIDs()) {
				JOptionPane.showMessageDialog(this, msg, "Duplicate Identifier", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Same rule: only OK goes on with the save.
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, msg + " Continue?", "Duplicate Identifier", JOptionPane.OK_CANCEL_OPTION)) {
				return false;
			}
		}
		
		// Reached only when each check found nothing or the user chose OK at each prompt.
		return true;
	}
	
	@Transactional
	private void save(SubjectInfo subject) {
		// transaction handling of TransactionalAspect
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			// Same hook wrapping as validate, here around the write.
			saveBody(subject);
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private void saveBody(SubjectInfo subject) {
		Session session = TransactionalAspect.getCurrentSession();
		// Edit mode updates the existing row, while a new subject is inserted.
		if (edit) {
			session.update(subject);
		} else {
			session.save(subject);
		}
	}
	
	@Transactional
	private int nextSubject() {
		// transaction handling of TransactionalAspect
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			int ret = nextSubjectBody();
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
			return ret;
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private int nextSubjectBody() {
		Session session = TransactionalAspect.getCurrentSession();
		// Takes the highest subject number over all subjects; on an empty table the result is
		// null, so numbering starts at 1. For example, a maximum of 41 gives 42.
		Integer maxSubject = (Integer)session.createQuery("select max(o.subject) from data.SubjectInfo o")
			.uniqueResult();
		if (maxSubject == null) return 1;
		return maxSubject + 1;
	}
}
