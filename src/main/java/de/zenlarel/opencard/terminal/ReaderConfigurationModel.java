package de.zenlarel.opencard.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of a reader configuration: the selected reader and the readers to ignore
 */
public abstract class ReaderConfigurationModel {

	protected List<String> ignored = new ArrayList<String>();

	private String selectedTerminal = "";

	public String getSelectedTerminal() {
		return selectedTerminal;
	}

	public void setSelectedTerminal(String selectedTerminal) {
		this.selectedTerminal = selectedTerminal;
	}

	/**
	 * @return the readers to ignore, a list the caller may change
	 */
	public List<String> getIgnored() {
		return ignored;
	}

	/**
	 * Make the current selection permanent
	 */
	public abstract void saveSettings();

	/**
	 * Return to the permanent selection
	 */
	public abstract void discardChanges();
}
