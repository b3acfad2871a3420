package db;

import data.SubjectInfo;

/** Told by SubjectTestModel, on the event thread, after a transaction changed the data. */
public interface SubjectTestListener {
	/** Subjects were saved, changed or deleted. */
	void fireSubjectsChanged();

	/** Sessions of the given subject were saved, changed or deleted. */
	void fireTestsChanged(SubjectInfo subject);
}
