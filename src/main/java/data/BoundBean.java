package data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A bean whose setters fire property change events. BeanEventAspect introduces the change support
 * field and the listener methods; the implementing classes carry them in their hand-woven form.
 */
public interface BoundBean {
	/**
	 * Implementations hand these to BeanEventAspect, which keeps the listeners in the support
	 * field.
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

	void addPropertyChangeListener(String name, PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(String name, PropertyChangeListener listener);

	// Accessors of the support field introduced by BeanEventAspect
	PropertyChangeSupport ajc$interFieldGet$data_BeanEventAspect$data_BoundBean$support();

	/**
	 * Set once in each implementing constructor. Setter events and listener methods read it back
	 * through the getter.
	 */
	void ajc$interFieldSet$data_BeanEventAspect$data_BoundBean$support(PropertyChangeSupport support);
}
