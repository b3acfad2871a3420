/*
 * Holds the user's settings as fields read from a per-user preference node when the single shared
 * instance is built. Each setter boxes its value and passes it, with that setter's static join
 * point, to setAdvice. setAdvice hands BeanEventAspect.aroundSetter a callback into assign, so the
 * old value is read through the getter, then assign writes both the field and the store, and then
 * a property change is fired. The change support must be installed in the constructor, before any
 * setter runs.
 */
package data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * The user's preferences, kept between runs in the user's preference store. A bound bean, so that
 * the preferences frame and the views see each change.
 */
public class Prefs implements BoundBean {
	/** What the subject list shows of each subject. */
	public enum SubjectShow {
		NAME(true, false), ID(false, true), NAME_ID(true, true);

		private final boolean showName;
		private final boolean showID;

		private SubjectShow(boolean showName, boolean showID) {
			this.showName = showName;
			this.showID = showID;
		}

		public boolean isShowName() {
			return showName;
		}

		public boolean isShowID() {
			return showID;
		}
	}

	/**
	 * Created on the first getPrefs call; getPrefs is synchronized, so concurrent first calls
	 * still build only one instance.
	 */
	private static Prefs prefs;

	/**
	 * Each field below is read from this node once, when the instance is built, and takes its
	 * default when the key is absent.
	 */
	private final Preferences store = Preferences.userNodeForPackage(Prefs.class);

	// Times in ms; the defaults are the standard test's and the reports' anticipatory limit
	private int anticipatoryTime = store.getInt("anticipatoryTime", 150);
	private int isi = store.getInt("ISI", 2000);
	private int onTime = store.getInt("onTime", 200);
	private int offTime = store.getInt("offTime", 300);
	/**
	 * A stored name that is not one of the enum's constants makes valueOf throw, so building the
	 * instance fails.
	 */
	private Units units = Units.valueOf(store.get("units", Units.METRIC.name()));
	private SubjectShow subjectUI = SubjectShow.valueOf(store.get("subjectUI", SubjectShow.NAME.name()));
	private boolean automaticUpdate = store.getBoolean("automaticUpdate", true);
	private boolean uniqueIDs = store.getBoolean("uniqueIDs", false);

	/**
	 * Field initializers have already run here, so the store and the values are loaded before the
	 * support exists.
	 */
	private Prefs() {
		BeanEventAspect.ajc$interFieldInit$data_BeanEventAspect$data_BoundBean$support(this);
	}

	public static synchronized Prefs getPrefs() {
		if (prefs == null) {
			prefs = new Prefs();
		}
		return prefs;
	}

	public int getAnticipatoryTime() {
		return anticipatoryTime;
	}

	/**
	 * With a getter and a setter both present, the Introspector names this property
	 * "anticipatoryTime", and that name is the one the fired event carries.
	 */
	public void setAnticipatoryTime(int anticipatoryTime) {
		setAdvice(this, Conversions.intObject(anticipatoryTime), BeanEventAspect.aspectOf(),
				setAnticipatoryTimeJoinPoint);
	}

	public int getISI() {
		return isi;
	}

	/**
	 * Because the name starts with two capitals, the Introspector keeps the property name "ISI".
	 * setISI(1000) on a fresh store reads 2000 through getISI, stores 1000 and fires "ISI" with
	 * 2000 and 1000.
	 */
	public void setISI(int isi) {
		setAdvice(this, Conversions.intObject(isi), BeanEventAspect.aspectOf(), setISIJoinPoint);
	}

	public int getOnTime() {
		return onTime;
	}

	public void setOnTime(int onTime) {
		setAdvice(this, Conversions.intObject(onTime), BeanEventAspect.aspectOf(), setOnTimeJoinPoint);
	}

	public int getOffTime() {
		return offTime;
	}

	public void setOffTime(int offTime) {
		setAdvice(this, Conversions.intObject(offTime), BeanEventAspect.aspectOf(), setOffTimeJoinPoint);
	}

	public Units getUnits() {
		return units;
	}

	public void setUnits(Units units) {
		setAdvice(this, units, BeanEventAspect.aspectOf(), setUnitsJoinPoint);
	}

	public SubjectShow getSubjectUI() {
		return subjectUI;
	}

	public void setSubjectUI(SubjectShow subjectUI) {
		setAdvice(this, subjectUI, BeanEventAspect.aspectOf(), setSubjectUIJoinPoint);
	}

	/**
	 * The "is" prefix of a boolean getter is accepted by the Introspector, so aroundSetter can
	 * read the old value for this property.
	 */
	public boolean isAutomaticUpdate() {
		return automaticUpdate;
	}

	public void setAutomaticUpdate(boolean automaticUpdate) {
		setAdvice(this, Conversions.booleanObject(automaticUpdate), BeanEventAspect.aspectOf(),
				setAutomaticUpdateJoinPoint);
	}

	public boolean isUniqueIDs() {
		return uniqueIDs;
	}

	public void setUniqueIDs(boolean uniqueIDs) {
		setAdvice(this, Conversions.booleanObject(uniqueIDs), BeanEventAspect.aspectOf(), setUniqueIDsJoinPoint);
	}

	/** The serial number this installation records with its tests and reports; "" when none is kept. */
	public String getSerial() {
		// Read from the store on every call, not cached, and there is no setter, so no change
		// event is fired for it.
		return store.get("serial", "");
	}

	/** The installed program version (bundle "updates"). */
	public String getVersion() {
		try {
			// getBundle throws when the bundle is missing, and getString throws when the key is
			// missing; both cases give "".
			return ResourceBundle.getBundle("updates").getString("InstalledVersion");
		} catch (MissingResourceException e) {
			return "";
		}
	}

	// BoundBean support field introduced by BeanEventAspect
	public transient PropertyChangeSupport ajc$interField$data_BeanEventAspect$data_BoundBean$support;

	/**
	 * Used by BeanEventAspect to fire events and to register listeners.
	 */
	public PropertyChangeSupport ajc$interFieldGet$data_BeanEventAspect$data_BoundBean$support() {
		return ajc$interField$data_BeanEventAspect$data_BoundBean$support;
	}

	public void ajc$interFieldSet$data_BeanEventAspect$data_BoundBean$support(PropertyChangeSupport support) {
		ajc$interField$data_BeanEventAspect$data_BoundBean$support = support;
	}

	// ajc synthesis for the setter point-cut

	private static final JoinPoint.StaticPart setAnticipatoryTimeJoinPoint, setISIJoinPoint, setOnTimeJoinPoint,
			setOffTimeJoinPoint, setUnitsJoinPoint, setSubjectUIJoinPoint, setAutomaticUpdateJoinPoint,
			setUniqueIDsJoinPoint;

	static {
		// Each join point is built once and compared by identity in assign.
		Factory factory = new Factory("Prefs.java", Prefs.class);
		setAnticipatoryTimeJoinPoint = setter(factory, "setAnticipatoryTime", "int", "anticipatoryTime", 75);
		setISIJoinPoint = setter(factory, "setISI", "int", "isi", 84);
		setOnTimeJoinPoint = setter(factory, "setOnTime", "int", "onTime", 92);
		setOffTimeJoinPoint = setter(factory, "setOffTime", "int", "offTime", 100);
		setUnitsJoinPoint = setter(factory, "setUnits", "data.Units", "units", 108);
		setSubjectUIJoinPoint = setter(factory, "setSubjectUI", "data.Prefs$SubjectShow", "subjectUI", 116);
		setAutomaticUpdateJoinPoint = setter(factory, "setAutomaticUpdate", "boolean", "automaticUpdate", 124);
		setUniqueIDsJoinPoint = setter(factory, "setUniqueIDs", "boolean", "uniqueIDs", 133);
	}

	/**
	 * findProperty matches this signature's name and parameter type against the bean's write
	 * methods, so both must match the real setter; otherwise no event fires.
	 */
	private static JoinPoint.StaticPart setter(Factory factory, String name, String type, String parameter, int line) {
		return factory.makeSJP("method-execution", factory.makeMethodSig("1", name, "data.Prefs", type + ":",
				parameter + ":", "", "void"), line);
	}

	// One advice serves every setter, which its join point tells apart.
	private static final void setAdvice(Prefs bean, Object newValue, BeanEventAspect aspect,
			JoinPoint.StaticPart joinPoint) {
		// The lambda defers the assignment until aroundSetter has read the old value.
		BeanEventAspect.aroundSetter(bean, newValue, aspect, joinPoint, () -> assign(bean, joinPoint, newValue));
	}

	private static final void assign(Prefs bean, JoinPoint.StaticPart joinPoint, Object value) {
		Preferences store = bean.store;
		// Each branch sets the field and writes it to the store in one expression. A join point
		// not listed here assigns nothing, but aroundSetter would still fire its event.
		if (joinPoint == setAnticipatoryTimeJoinPoint)
			store.putInt("anticipatoryTime", bean.anticipatoryTime = Conversions.intValue(value));
		else if (joinPoint == setISIJoinPoint) store.putInt("ISI", bean.isi = Conversions.intValue(value));
		else if (joinPoint == setOnTimeJoinPoint) store.putInt("onTime", bean.onTime = Conversions.intValue(value));
		else if (joinPoint == setOffTimeJoinPoint) store.putInt("offTime", bean.offTime = Conversions.intValue(value));
		else if (joinPoint == setUnitsJoinPoint) store.put("units", (bean.units = (Units) value).name());
		else if (joinPoint == setSubjectUIJoinPoint)
			store.put("subjectUI", (bean.subjectUI = (SubjectShow) value).name());
		else if (joinPoint == setAutomaticUpdateJoinPoint)
			store.putBoolean("automaticUpdate", bean.automaticUpdate = Conversions.booleanValue(value));
		else if (joinPoint == setUniqueIDsJoinPoint)
			store.putBoolean("uniqueIDs", bean.uniqueIDs = Conversions.booleanValue(value));
	}

	/**
	 * All four listener methods go through the support set up in the constructor.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(this, listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(this, name,
				listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(this,
				listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(this, name,
				listener);
	}
}
