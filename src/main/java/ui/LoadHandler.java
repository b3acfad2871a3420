/*
 * Imports TOVA 7 files on a background thread and shows a progress monitor that advances once per
 * file. Each file is parsed and stored in its own transaction. Its subject is matched against
 * stored subjects on every property except the names, group and subject number. A test already
 * stored for a matching subject is skipped, and an exact name, group and number match gets the
 * test attached. Other matches are queued in two parallel lists that finished() later passes to a
 * ResolveDuplicatesFrame.
 */
package ui;

import data.Prefs;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import file.Tova7File;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.criterion.Example;

public class LoadHandler implements FileHandler {
	/**
	 * Index i of dupSubjects holds the candidate subjects for the test at index i of dupTests.
	 * Both lists are created lazily and reset to null once they are handed on.
	 */
	private ArrayList<SessionInfo> dupTests;
	private ArrayList<ArrayList<SubjectInfo>> dupSubjects;

	private final Component parent;

	public LoadHandler(Component aParent) {
		parent = aParent;
	}

	public void handleFiles(final File[] aFiles) {
		final ProgressMonitor progress = new ProgressMonitor(parent,
			"Importing TOVA 7 files", "Setting up...", 0, aFiles.length);
		progress.setProgress(0);
		// Both delays are zero, so the monitor appears right away instead of after its default
		// wait.
		progress.setMillisToDecideToPopup(0);
		progress.setMillisToPopup(0);

		// The anticipatory time is read once, before the thread starts, and applies to every file
		// in this batch.
		Tova7File.useAnticipatoryTime(Prefs.getPrefs().getAnticipatoryTime());

		// run in a separate thread so that we don't lock the user interface
		new Thread() {
			public void run() {
				Runnable done = new Runnable() {
					// This counter is only touched on the event thread, so each file bumps the bar
					// by one: after three files it shows 3.
					private int current = 0;
					public void run() {
						progress.setProgress(++current);
					}
				};

				for (final File f : aFiles) {
					// Cancellation is checked only between files, so the current file still
					// finishes, and finished() still shows any duplicates collected so far.
					if (progress.isCanceled())
						break;

				    // Monitor updates go through invokeLater because this loop runs off the event
				    // thread.
				    SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							progress.setNote("Reading " + f.getName() + "...");
						}
					});

					// Each file runs in its own transaction, so a failure in one file does not
					// roll back files already imported.
					handleFile(f);

					SwingUtilities.invokeLater(done);
				}

				finished();
			}
		}.start();
	}

	@Transactional
	private void handleFile(File aFile) {
		// transaction handling of TransactionalAspect
		try {
			// This method has the same before, after-returning and after-throwing transaction
			// wrapping as finished().
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			handleFileBody(aFile);
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private void handleFileBody(File aFile) {
		Session sess = TransactionalAspect.getCurrentSession();

		TestInfo test;
		
		try {
			test = new Tova7File(new FileInputStream(aFile)).getTestInfo();
		} catch (Exception e) {
			// A parse failure shows a dialog and returns normally, so the loop moves on to the
			// next file.
			new ExceptionDialog(e);
			return;
		}

		SubjectInfo loaded_subject = test.getSubject();

		// Example.create matches on the loaded subject's remaining properties, and the excluded
		// ones are compared by hand below.
		List<SubjectInfo> subjects = TransactionalAspect.query(SubjectInfo.class,
			Example.create(loaded_subject)
				.excludeProperty("firstName")
				.excludeProperty("middleName")
				.excludeProperty("lastName")
				.excludeProperty("group")
				.excludeProperty("subject"));

		// The duplicate-test check runs over every candidate before any name match is tried, so a
		// repeated file is skipped even if its subject matches exactly.
		if (!subjects.isEmpty()) {
			// Subjects that match apart from name, group and subject number
			for (SubjectInfo subject : subjects) {
				// Check the subject's matching tests
				for (SessionInfo t : subject.getSessions())
					if (test.same(t)) {
						System.err.println("Load: ignoring duplicate test");
						return;
					}
			}

			// Try to resolve duplicates
			for (SubjectInfo subject : subjects) {
				if (nameMatches(subject.getLastName(), loaded_subject.getLastName())
				    && nameMatches(subject.getMiddleName(), loaded_subject.getMiddleName())
				    && nameMatches(subject.getFirstName(), loaded_subject.getFirstName())
					&& subject.getGroup() == loaded_subject.getGroup()
					&& subject.getSubject() == loaded_subject.getSubject())
				{
					test.setSubject(subject);
					// Only the test is saved, since it now points at the stored subject.
					sess.save(test);
					return;
				}
			}

			// Have to list the duplicates
			if (dupTests == null)
				dupTests = new ArrayList<SessionInfo>();

			if (dupSubjects == null)
				dupSubjects = new ArrayList<ArrayList<SubjectInfo>>();

			dupTests.add(test);
			// The candidates are copied into a new list that lives past this transaction, for the
			// frame to use.
			dupSubjects.add(new ArrayList<SubjectInfo>(subjects));

			return;
		}

		// With no candidates, the subject is saved before the test that refers to it.
		sess.save(loaded_subject);
		sess.save(test);
	}

	private boolean nameMatches(String aName1, String aName2) {
		// Names match when both are equal or both are null, so null and an empty string do not
		// match.
		if (aName1 != null && aName2 != null)
			return aName1.equals(aName2);
		else if (aName1 == null && aName2 == null)
			return true;
		else
			return false;
	}

	@Transactional
	private void finished() {
		// transaction handling of TransactionalAspect
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			finishedBody();
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private void finishedBody() {
		Session sess = TransactionalAspect.getCurrentSession();

		if (dupTests != null && !dupTests.isEmpty()) {
			ResolveDuplicatesFrame dupsFrame = new ResolveDuplicatesFrame();

			for (int i = 0; i < dupTests.size(); i++) {
				SessionInfo t = dupTests.get(i);
				SubjectInfo subject = t.getSubject();

				System.out.println("Imported " + subject.getName());

				for (SubjectInfo s : dupSubjects.get(i)) {
					// Each candidate was loaded in an earlier file's transaction, so it is
					// reloaded into this session before its fields are read.
					sess.refresh(s);

					System.out.println("  Dup " + s.getName() + " with " + subject.getName());
					if (s.getGroup() != subject.getGroup()) {
						System.out.println("  group " + s.getGroup() + " != " + subject.getGroup());
						// XXX inc into (current + 1)million year ("no group")
					}
					if (s.getSubject() != subject.getSubject()) {
						System.out.println("  subject " + s.getSubject() + " != " + subject.getSubject());
						// XXX inc into (current + 2)million year ("no group")
					}
				}
			}

			dupsFrame.addProblems(dupTests, dupSubjects);
			// The lists are dropped once the frame holds them, so the next import starts with no
			// pending duplicates.
			dupTests = null;
			dupSubjects = null;

			dupsFrame.pack();
			dupsFrame.setLocationRelativeTo(null);
			dupsFrame.setVisible(true);
		}
	}
}
