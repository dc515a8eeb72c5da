package de.zenlarel.scdp.scsh3;

import java.awt.event.MouseEvent;

/**
 * Implemented by tree nodes that open a context menu when the popup trigger hits their row
 */
public interface TreePopupMenuListener {

	/**
	 * Show the context menu of the node
	 * 
	 * @param evt the mouse event that is the popup trigger
	 */
	public void treePopup(MouseEvent evt);
}
