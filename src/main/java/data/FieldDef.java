package data;

/**
 * A custom subject field, kept by CustomFieldManager; the key of SubjectInfo.customFields.
 */
public class FieldDef {
	private long fieldid;
	private String name;

	@SuppressWarnings("unused")
	private FieldDef() {} // For Hibernate

	FieldDef(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Field names are unique, so two FieldDefs of one name, loaded apart, are the same field. */
	@Override
	public boolean equals(Object other) {
		// Compares by name, not fieldid, so an unsaved FieldDef finds a saved one of the same name
		// as a customFields key.
		return other instanceof FieldDef && name.equals(((FieldDef) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
