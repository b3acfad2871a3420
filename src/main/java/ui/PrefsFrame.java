/*
 * Builds and immediately shows a preferences window whose controls are bound through a
 * presentation model to properties of the shared preferences object, so each edit is written
 * straight to that object with no separate save step. Custom subject fields are listed from a
 * field manager, and Add and Remove update both the on-screen list and the manager. Disposing the
 * window releases the presentation model.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;

import data.CustomFieldManager;
import data.Prefs;
import data.Units;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Edit user preferences
 */
public class PrefsFrame extends JFrame {
    /**
     * Supplies the value models for each bound property and is released in dispose.
     */
    private final PresentationModel<Prefs> model;

    public PrefsFrame() {
        super("Preferences");
        this.setLayout(new BorderLayout());
        // Each name passed to getModel below must match a bean property of Prefs, for example
        // "automaticUpdate", "units" or "ISI".
        model = new PresentationModel<Prefs>(Prefs.getPrefs());

        Box box = Box.createVerticalBox();

        ValueModel updateModel = model.getModel("automaticUpdate");
        box.add(BasicComponentFactory.createCheckBox(updateModel,
                "Check for updates at startup"));

        Box units = Box.createVerticalBox();
        units.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        units.add(new JLabel("Measurement units:"));
        ValueModel unitsModel = model.getModel("units");
        // Creates one radio button per unit constant, all bound to the same value model, so
        // choosing a button stores that constant as the units preference; each label pairs the
        // constant's text with its weight and length units.
        for (Units unit : Units.values()) {
            String label = unit.toString() + " (" + unit.getWeightUnits()
                    + "/" + unit.getLengthUnits() + ")";
            units.add(BasicComponentFactory.createRadioButton(unitsModel,
                    unit, label));
        }
        box.add(units);

        Box privacy = Box.createVerticalBox();
        privacy.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The three radio buttons below share this model, and each stores its own SubjectShow
        // constant when chosen.
        ValueModel privacyModel = model.getModel("subjectUI");
        privacy.add(new JLabel("Show in subject list:"));
        privacy.add(BasicComponentFactory.createRadioButton(privacyModel,
                Prefs.SubjectShow.NAME, "Name only"));
        privacy.add(BasicComponentFactory.createRadioButton(privacyModel,
                Prefs.SubjectShow.ID, "Subject ID only"));
        privacy.add(BasicComponentFactory.createRadioButton(privacyModel,
                Prefs.SubjectShow.NAME_ID, "Name and Subject ID"));
        ValueModel uniqueModel = model.getModel("uniqueIDs");
        privacy.add(BasicComponentFactory.createCheckBox(uniqueModel,
                "Enforce unique IDs"));
        box.add(privacy);

        JPanel p = new LabelledPanel();
        p.setBorder(BorderFactory.createTitledBorder("Timing"));
        // Each integer field writes into the int property named in its getModel call.
        p.add("ISI", BasicComponentFactory.createIntegerField(
                model.getModel("ISI")));
        p.add("On", BasicComponentFactory.createIntegerField(
                model.getModel("onTime")));
        p.add("Off", BasicComponentFactory.createIntegerField(
                model.getModel("offTime")));
        p.add("Anticipatory", BasicComponentFactory.createIntegerField(
                model.getModel("anticipatoryTime")));

        box.add(p);
        this.add(box, BorderLayout.NORTH);

        p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createTitledBorder("Custom subject fields"));
        final CustomFieldManager mgr = new CustomFieldManager();
        final DefaultListModel customModel = new DefaultListModel();
        // The list model is filled from the manager only once; after that, the Add and Remove
        // handlers keep the list and the manager in step themselves.
        for (String field: mgr.fieldNames()) {
            customModel.addElement(field);
        }

        final JList customList = new JList(customModel);
        p.add(new JScrollPane(customList), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                String name = JOptionPane.showInputDialog("Custom field name");
                // A null result means the input dialog was cancelled.
                if (name == null) {
                    return;
                }
                name = name.trim();
                // Blank names and names already in the list are ignored, so this dialog never
                // passes a duplicate to the manager.
                if (name.length() > 0  && !customModel.contains(name)) {
                    customModel.addElement(name);
                    mgr.addField(name);
                }
            }
        }));
        buttons.add(new JButton(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                int sel = customList.getSelectedIndex();
                if (sel >= 0) {
                    // The name is read from the list and given to the manager before the entry is
                    // removed from the list.
                    mgr.removeField((String) customModel.get(sel));
                    customModel.remove(sel);
                }
            }
        }));
        p.add(buttons, BorderLayout.SOUTH);
        this.add(p, BorderLayout.CENTER);

        pack();
        // Passing null centres the window on the screen.
        this.setLocationRelativeTo(null);
        // Closing the window calls dispose, so the override below also runs and releases the
        // presentation model.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setVisible(true);
    }

    @Override
    public void dispose() {
        // Release detaches the presentation model from the shared Prefs object, which stays in use
        // after this frame is gone.
        model.release();
        super.dispose();
    }
}
