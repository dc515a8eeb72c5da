/*
 * Shows a small preferences window with a single checkbox bound to SHOW_LAUNCHER_AGAIN and an OK
 * button. The checkbox starts from the stored value; pressing OK writes its state, saves the
 * preferences file and closes the dialog. Closing the window any other way drops the change, since
 * nothing is stored until OK.
 */
package de.zenlarel.scdp.scsh3;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PreferencesDialog extends JDialog implements ActionListener {

	private JPanel jContentPane = null;

	private JButton ok;
	private JCheckBox showLauncher;

	public PreferencesDialog() {
		super();
		initialize(null);
	}

	public PreferencesDialog(JFrame owner, boolean modal) {
		super(owner, modal);
		initialize(owner);
	}

	/**
	 * When an owner is given, the dialog is placed 50 pixels right of and below the owner's
	 * top-left corner.
	 */
	private void initialize(JFrame owner) {
		this.setSize(360, 150);
		this.setResizable(true);
		if(owner != null)
			this.setLocation(owner.getX() + 50, owner.getY() + 50);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		this.setContentPane(getJContentPane());
		this.setTitle("Preferences");
	}

	/**
	 * Built only once; with a null layout, each component gets absolute bounds at its preferred
	 * size, offset from the panel's insets.
	 */
	private JPanel getJContentPane() {
		if(jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(null);

			Preferences p = Preferences.getPreferences();
			if(p.getBooleanPreference(Preferences.SHOW_LAUNCHER_AGAIN))
				showLauncher = new JCheckBox("Show workspace selection dialog at startup", true);
			else
				showLauncher = new JCheckBox("Show workspace selection dialog at startup");

			// Checkbox clicks also reach actionPerformed but are ignored there because only the OK
			// button is handled.
			showLauncher.addActionListener(this);

			Insets is = jContentPane.getInsets();
			Dimension pd = showLauncher.getPreferredSize();

			showLauncher.setBounds(is.left + 10, is.top + 20, pd.width, pd.height);

			ok = new JButton("OK");
			ok.addActionListener(this);

			pd = ok.getPreferredSize();
			ok.setBounds(is.left + 100, is.top + 70, pd.width, pd.height);

			jContentPane.add(showLauncher);
			jContentPane.add(ok);
		}

		return jContentPane;
	}

	public void actionPerformed(ActionEvent arg0) {
		// The checkbox state is read only here, so the stored preference changes only when OK is
		// pressed.
		if(arg0.getSource().equals(ok)) {
			Preferences p = Preferences.getPreferences();

			p.setBooleanPreference(Preferences.SHOW_LAUNCHER_AGAIN, showLauncher.isSelected());

			p.save();

			dispose();
		}
	}
}
