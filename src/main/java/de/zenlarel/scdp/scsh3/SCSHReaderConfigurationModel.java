/*
 * Keeps the reader selection as one stored preference string. discardChanges parses it with
 * TerminalSelector into a selected terminal, or "" if none, plus a list of ignored readers.
 * saveSettings rebuilds the string from those, stores and saves it, then passes it to the GUI
 * shell. The constructor calls discardChanges, so the model starts from the stored value.
 */
package de.zenlarel.scdp.scsh3;

import de.zenlarel.opencard.terminal.ReaderConfigurationModel;
import de.zenlarel.opencard.terminal.TerminalSelector;

public class SCSHReaderConfigurationModel extends ReaderConfigurationModel
{
 	static final String TERMINAL_SELECTOR = "TERMINAL_SELECTOR";
	
	GUIShell ui;
	
	public SCSHReaderConfigurationModel(GUIShell ui)
	{
		this.ui = ui;
		discardChanges();
	}
	

	public void saveSettings() 
	{
		Preferences preferences = Preferences.getPreferences();
				
		String list = this.getSelectedTerminal();
		
		// Make sure the terminals are being excluded from the search
		
		for(String r : ignored)
		{
			// Entries are joined by ';' and ignored readers get a '!' prefix: selected "A" with
			// ignored "B" gives "A;!B", and with no selection it gives "!B".
			if(list.length() > 0)
				list += ";";
			list += "!" + r;
		}
		
		// Save the list of terminal names
		
		preferences.setStringPreference(TERMINAL_SELECTOR, list);

		// Save the current set of selected terminals
		preferences.save();

		ui.terminalChanged(list);
	}

	public void discardChanges() 
	{
		Preferences preferences = Preferences.getPreferences();
		
		String readerConfig = preferences.getStringPreference(TERMINAL_SELECTOR, "");
		TerminalSelector sel = new TerminalSelector(readerConfig);
		String r = sel.getFirstSelectedTerminal();
		if (r != null) {
			setSelectedTerminal(r);			
		} else {
			setSelectedTerminal("");
		}
		ignored = sel.getDeselectedReader();

	}

}
