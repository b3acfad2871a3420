/*
 * Lays out labelled rows, one per added component, stacked vertically by default. Each added
 * component is wrapped in a LabelledContainer together with a label built from the add constraint.
 * The panel keeps a map from each wrapped component to its wrapper, so removal by component finds
 * the right row. Before each layout pass, every label is set to the width of the widest label, so
 * all components start at the same x.
 */
package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class LabelledPanel extends JPanel {
	/**
	 * Holds one label and one component in a SpringLayout; its height is the taller of the two,
	 * and its right edge is the component's right edge.
	 */
	class LabelledContainer extends Container {
		public final Component label;
		public final Component comp;
		private final SpringLayout layout = new SpringLayout();

		public LabelledContainer(Component aLabel, Component aComp) {
			setLayout(layout);

			comp = aComp;
			add(comp);
			Spring h = Spring.height(comp);

			label = aLabel;
			if (label != null) {
				add(label);
				// The row height spring is the larger of the two heights, and both children are
				// aligned against it.
				h = Spring.max(h, Spring.height(label));

				verticalAlign(label, h);

				if (label instanceof JLabel) {
					JLabel l = (JLabel)label;
					// An existing label-for target is kept; only an unset one is pointed at the
					// wrapped component.
					if (l.getLabelFor() == null)
						l.setLabelFor(comp);
				}
			}

			verticalAlign(comp, h);
			layout.getConstraints(this).setHeight(h);

			layout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, comp);
		}

		private void verticalAlign(Component aComp, Spring h) {
			// The free space is the row height minus this child's height, scaled by its Y
			// alignment: a 30-high row, a 20-high child and alignment 0.5 give a top offset of 5.
			h = Spring.sum(h, Spring.minus(Spring.height(aComp)));
			layout.putConstraint(SpringLayout.NORTH, aComp, Spring.scale(h, aComp.getAlignmentY()), SpringLayout.NORTH, this);
		}

		public float getAlignmentX() {
			// Zero keeps every row flush left when stacked in the vertical BoxLayout.
			return 0.0f;
		}

		public void setLabelWidth(Spring aW) {
			if (label != null)
				layout.getConstraints(label).setWidth(aW);
			// The component starts xPad after the label column: an 80-wide label column puts it at
			// x 86.
			Spring x = Spring.sum(aW, Spring.constant(xPad));
			layout.getConstraints(comp).setX(x);
			// Tied again, or the row keeps the width it had before the component moved.
			layout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, comp);
		}
	}

	private final Map<Component, LabelledContainer> comps = new HashMap<Component, LabelledContainer>();
	private final int xPad = 6;

	public LabelledPanel() {
		// BoxLayout needs the panel itself as its target, which cannot be passed to the super
		// call, so it is set afterwards.
		super(null);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	public LabelledPanel(LayoutManager aLayout) {
		super(aLayout);
	}

	protected void addImpl(Component aComp, Object aCons, int aIndex) {
		// Adding a component that is already present drops its old row first, so the map never
		// holds two rows for it.
		if (comps.containsKey(aComp))
			remove(aComp);

		Component label = getLabelComponent(aCons);
		LabelledContainer c = new LabelledContainer(label, aComp);
		comps.put(aComp, c);
		// Only the wrapper becomes a child of this panel; the caller's constraint is spent on the
		// label.
		super.addImpl(c, null, aIndex);
	}

	public void remove(int aI) {
		// Children are always wrappers, so index removal drops the wrapped component's map entry
		// to keep the map in step. Container.remove(Component) comes back here by index.
		LabelledContainer c = (LabelledContainer)super.getComponent(aI);
		assert comps.get(c.comp) == c;
		comps.remove(c.comp);
		super.remove(aI);
	}

	public void remove(Component aComp) {
		super.remove(comps.get(aComp));
	}

	public void removeAll() {
		// The map is cleared here so no entry outlives the wrappers removed below.
		comps.clear();
		super.removeAll();
	}

	/**
	 * A String becomes a trailing-aligned JLabel, a Component is used as given, and null means no
	 * label; any other type throws IllegalArgumentException.
	 */
	private static Component getLabelComponent(Object aConstraints) {
		if (aConstraints == null)
			return null;

		if (aConstraints instanceof String)
			return new JLabel((String)aConstraints, SwingConstants.TRAILING);
		else if (aConstraints instanceof Component)
			return (Component)aConstraints;

		throw new IllegalArgumentException("LabelledPanel constraints must be String or Component");
	}

	public void doLayout() {
		// Starting from zero means that with no labels at all, every component sits at x 6.
		Spring w = Spring.constant(0);
		for (LabelledContainer c : comps.values())
			if (c.label != null)
				w = Spring.max(w, Spring.width(c.label));

		for (LabelledContainer c : comps.values())
			c.setLabelWidth(w);

		super.doLayout();
	}
}
