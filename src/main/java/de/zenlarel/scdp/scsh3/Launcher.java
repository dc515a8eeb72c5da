/*
 * Startup dialog in which the user picks a workspace directory or, when enabled, a configuration
 * script. On construction it loads the recent paths, the last selection and the show-again flag
 * from Preferences, and it already passes the saved script to the parent shell. Browse inserts the
 * chosen path at the top of the editable list. OK writes the list, the selection and the flag back
 * to Preferences, hands the selection to the parent as the startup script and disposes the dialog.
 * The script-selection checkbox only decides whether the next Browse allows files as well as
 * directories.
 */
package de.zenlarel.scdp.scsh3;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/*
 *  Startup dialog for workspace selection
 *  and startup script specification
 */
public class Launcher extends JDialog implements ActionListener,ItemListener {
	
	private GUIShell parent = null;

	/**
	 * This is the default constructor
	 */
	public Launcher() {
		super();
		initialize();
	}

	/**
	 * This is the constructor by the parent
	 */
	public Launcher(GUIShell pa, boolean modal) {
		super(pa, modal);
		// The parent must be set before initialize, because readConfiguration, called from there,
		// passes the saved script to it.
		parent = pa;
		initialize();
		this.setResizable(false);
		// Opens 100 pixels right of and below the parent's top-left corner.
		this.setLocation(parent.getX() + 100, parent.getY() + 100);
	}

	
	private JButton ok;
	private JButton browse;
	private JCheckBox showLauncherCheckBox;
	private JCheckBox showScriptSelection;
	private JComboBox comboBox;
	
	private String lastSelectionResult = null;
	private boolean showLauncher = true;
	private boolean fileSelectionMode = false;
	
	private JFileChooser fileChooser = new JFileChooser();
	
	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(500, 250);
		this.setTitle("Smart Card Shell Workspace Selection");
		JPanel panel = new JPanel();
		this.setContentPane(panel);
		this.setResizable(false);
		// With no layout manager, every component is placed by setBounds, offset by the dialog
		// insets.
		panel.setLayout(null);
		
		ok = new JButton("OK");
		ok.addActionListener(this);
		
		browse = new JButton("Browse...");
		browse.addActionListener(this);
		
		JTextArea textArea = new JTextArea();
		textArea.setBackground(this.getBackground());
		textArea.setFont(new Font("Arial", Font.PLAIN, 12));
		textArea.setEditable(false);
		textArea.append("\nPlease select your workspace directory or initial configuration script.\n\n" +
					"When selecting a configuration script, then the workspace is determined\n" +
					"by the directory location of the script.");
	
		comboBox = new JComboBox();
		comboBox.setEditable(true);
		
		readConfiguration();
		
		
		Insets insets = getInsets();
		Dimension size = textArea.getPreferredSize();
		textArea.setBounds(insets.left+10, insets.top+5, size.width+10, size.height);
		
		size = comboBox.getPreferredSize();
		comboBox.setBounds(insets.left+10,insets.top+100,360,size.height);
		
		size = browse.getPreferredSize();
		// Browse sits 10 pixels right of the 360-pixel combo box, at insets.left + 380.
		browse.setBounds(comboBox.getBounds().x+comboBox.getBounds().width+10,insets.top+100,size.width,size.height);
		
		showLauncherCheckBox = new JCheckBox("Use this as the default and do not ask again.");
		showLauncherCheckBox.setToolTipText("Enable this option to save your current selection as the default value.");
		size = showLauncherCheckBox.getPreferredSize();
		showLauncherCheckBox.setBounds(insets.left+10,insets.top+130,size.width,size.height);
		
		showScriptSelection = new JCheckBox("Allow selection of a configuration script");
		showScriptSelection.setToolTipText("Enable this option if you want to select a startup script. Otherwise only directories are available in the browse dialog.");
		showScriptSelection.addItemListener(this);
		size = showScriptSelection.getPreferredSize();
		showScriptSelection.setBounds(insets.left+10,insets.top+150,size.width,size.height);
	
		size = ok.getPreferredSize();
		ok.setBounds(insets.left+200,insets.top+190,size.width,size.height);
		
		panel.add(textArea);
		panel.add(comboBox);
		panel.add(browse);
		panel.add(showLauncherCheckBox);
		panel.add(showScriptSelection);
		panel.add(ok);	
	}

	private void readConfiguration() {
		Preferences prefs = Preferences.getPreferences();
		
		// Without a stored flag the launcher keeps showing, since showLauncher starts out true.
		if(prefs.hasPreference("SHOW_LAUNCHER_AGAIN")) {
			showLauncher = prefs.getBooleanPreference("SHOW_LAUNCHER_AGAIN");
		}
		parent.setStartupScript(prefs.getStringPreference("SELECTED_SCRIPT"));
		
		String recent = prefs.getStringPreference("RECENT_SCRIPTS");
		// Recent paths are stored comma-separated, and the tokenizer skips empty tokens.
		StringTokenizer t = new StringTokenizer(recent, ",");
		comboBox.removeAllItems();
		while (t.hasMoreTokens()) {
			comboBox.addItem(makeObj(t.nextToken()));
		}
		// The combo box is editable, so the saved string becomes the selection even though it
		// equals none of the wrapper objects in the list.
		comboBox.setSelectedItem(prefs.getStringPreference("SELECTED_SCRIPT"));
		comboBox.repaint();
	}
	
	private void saveConfiguration() {
		Preferences prefs = Preferences.getPreferences();
		String s = new String();
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			// Each item is appended, so the stored order is the list order. Items A and B give
			// "A,B,", and the tokenizer drops the trailing comma when reading.
			s = s + comboBox.getItemAt(i).toString() + ",";
		}
		Object obj = comboBox.getSelectedItem();
		if (obj != null) {
			prefs.setStringPreference("SELECTED_SCRIPT", obj.toString());
		}
		prefs.setStringPreference("RECENT_SCRIPTS", s);
		// The checkbox asks not to show the launcher again, so its value is stored inverted.
		prefs.setBooleanPreference("SHOW_LAUNCHER_AGAIN" ,!showLauncherCheckBox.isSelected());
		prefs.save();
		comboBox.repaint();
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource().equals(ok)) {
			saveConfiguration();
			Object file = comboBox.getSelectedItem();
			// No selection, or an empty path, clears the startup script.
			if (file != null && !file.toString().isEmpty()) {
				parent.setStartupScript(file.toString());
			} else {
				parent.setStartupScript(null);
			}
			dispose();
		} else if (e.getSource().equals(browse)) {
			// The mode is reset to directories on each Browse, so unchecking script selection
			// takes effect on the next browse.
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(fileSelectionMode) {
				fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				JSFilter filter = new JSFilter();
				fileChooser.setFileFilter(filter);
			}
			// The chooser starts from the last path picked in this dialog.
			if(lastSelectionResult != null) {
				File file = new File(lastSelectionResult);
				fileChooser.setCurrentDirectory(file);
			}
			int result = fileChooser.showOpenDialog(this);
			if (result == JFileChooser.APPROVE_OPTION) {
				String txt = fileChooser.getSelectedFile().getAbsolutePath();
				// The new path goes to the top of the list and is selected, so it is saved first
				// in RECENT_SCRIPTS.
				comboBox.insertItemAt(makeObj(txt), 0);
				comboBox.setSelectedIndex(0);
				lastSelectionResult = txt;
				validate();
				repaint();
			}
		}
	}
	
	private Object makeObj(final String item)  {
		// Each wrapper is a distinct object whose toString is the path. Equal paths therefore
		// remain separate list entries, while the box still shows the path text.
		return new Object() { public String toString() { return item; } };
	}

	/**
	 * Reflects the flag read at construction; saving does not update it.
	 */
	public boolean isShowLauncher() {
		return showLauncher;
	}

	public void itemStateChanged(ItemEvent e) {
		Object source = e.getItemSelectable();
		if (source == showScriptSelection ) {
			if (e.getStateChange() == ItemEvent.DESELECTED ) {
				fileSelectionMode = false;
			} else if (e.getStateChange() == ItemEvent.SELECTED ) {
				fileSelectionMode = true;
			}
		}
	}
	
}
