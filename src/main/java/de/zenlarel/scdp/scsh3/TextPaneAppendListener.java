package de.zenlarel.scdp.scsh3;

/**
 * Notified by TextPaneOutputStream before each block of text is appended to its text area
 */
public interface TextPaneAppendListener {

	/**
	 * Called before text is appended
	 */
	public void textAppended();
}
