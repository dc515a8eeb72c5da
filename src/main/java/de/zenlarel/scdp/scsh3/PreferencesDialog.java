/*
 * Shows three check boxes whose initial states come from stored boolean preferences and, when OK
 * is pressed, writes their states back under the same keys, saves, and closes the dialog. Both
 * constructors go through initialize, which builds the content pane once through getJContentPane,
 * so the check box fields exist before any OK event can arrive. Closing the window any other way
 * disposes it without writing a preference.
 */
package de.zenlarel.scdp.scsh3;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PreferencesDialog extends JDialog implements ActionListener
{
	private JPanel jContentPane;
	
	private JButton ok;
	private JCheckBox showLauncher;
	private JCheckBox startWebClient;
	private JCheckBox autoConnect;
	
	/**
	 * Without an owner the dialog keeps its default location, because initialize skips the offset
	 * when parent is null.
	 */
	public PreferencesDialog()
	{
		initialize(null);
	}


	public PreferencesDialog(JFrame parent, boolean modal)
	{
		super(parent, modal);
		initialize(parent);
	}


	private void initialize(JFrame parent) 
	{
		this.setSize(360, 150);
		this.setResizable(true);
		if (parent != null) {
			// Offsets the dialog by 50 pixels from the owner's top-left corner: an owner at (100,
			// 200) puts the dialog at (150, 250).
			this.setLocation(parent.getX() + 50, parent.getY() + 50);
		}
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setContentPane(getJContentPane());
		this.setTitle("Preferences");
		// pack resizes the window to the preferred size of the check boxes and button.
		this.pack();
	}


	private JPanel getJContentPane() 
	{
		// The panel is built only on the first call, so the check boxes read the preferences once
		// per dialog.
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());

			JPanel jOptionPane = new JPanel();
			jOptionPane.setLayout(new BoxLayout(jOptionPane, BoxLayout.Y_AXIS));
		
			Preferences p = Preferences.getPreferences();
			
			// The three keys read here are the ones actionPerformed writes back, so a renamed key
			// must change in both places.
			this.showLauncher = new JCheckBox("Show workspace selection dialog at startup", p.getBooleanPreference("SHOW_LAUNCHER_AGAIN"));
			this.startWebClient = new JCheckBox("Start background web client", p.getBooleanPreference("START_WEB_CLIENT"));
			this.autoConnect = new JCheckBox("Auto connect to provisioning URL", p.getBooleanPreference("AUTO_CONNECT"));

			jOptionPane.add(showLauncher);
			jOptionPane.add(startWebClient);
			jOptionPane.add(autoConnect);
			
			jOptionPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			
			ok = new JButton("OK");
			ok.addActionListener(this);
			
			jContentPane.add(jOptionPane, BorderLayout.CENTER);
			jContentPane.add(ok, BorderLayout.SOUTH);
		}
		return jContentPane;
	}


	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// OK is the only component registered with this listener.
		if(e.getSource().equals(ok))
		{
			Preferences p = Preferences.getPreferences();
			
			p.setBooleanPreference("SHOW_LAUNCHER_AGAIN", this.showLauncher.isSelected());
			p.setBooleanPreference("START_WEB_CLIENT", this.startWebClient.isSelected());
			p.setBooleanPreference("AUTO_CONNECT", this.autoConnect.isSelected());
			// The preferences are saved only after all three values are set, and the dialog is
			// disposed only after saving.
			p.save();
			this.dispose();
		}
	}
	
	
}
