package de.zenlarel.opencard.terminal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reader selection, configured as names separated by ";": a plain name selects a reader, a
 * name prefixed with "!" excludes it, e.g. "Reader A;!Reader B;!Reader C".
 */
public class TerminalSelector {

	private List<String> selected = new ArrayList<String>();
	private List<String> deselected = new ArrayList<String>();

	/**
	 * @param config the selection
	 */
	public TerminalSelector(String config) {
		for (String name : config.split(";")) {
			if (name.startsWith("!")) {
				deselected.add(name.substring(1));
			} else if (name.length() > 0) {
				selected.add(name);
			}
		}
	}

	/**
	 * @return the first selected reader or null if none is selected
	 */
	public String getFirstSelectedTerminal() {
		return selected.isEmpty() ? null : selected.get(0);
	}

	/**
	 * @return the excluded readers
	 */
	public List<String> getDeselectedReader() {
		return new ArrayList<String>(deselected);
	}

	/**
	 * Choose a reader: the first selected one that is present, else the first present reader
	 * that is not excluded
	 * 
	 * @param names the names of the present readers
	 * @return the reader or null if none qualifies
	 */
	public String selectTerminal(Collection<String> names) {
		for (String name : selected) {
			if (names.contains(name)) {
				return name;
			}
		}
		for (String name : names) {
			if (!deselected.contains(name)) {
				return name;
			}
		}
		return null;
	}
}
