/*
 * Holds tree model listeners in a Swing EventListenerList and passes each caller-built
 * TreeModelEvent to every registered listener through the matching callback; the three fire
 * methods differ only in which callback they call.
 */
package de.zenlarel.scdp.scsh3;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Keeps the listeners of a tree model and sends them its events
 */
public class TreeModelSupport {

	private EventListenerList listeners = new EventListenerList();

	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}

	public void fireTreeNodesChanged(TreeModelEvent e) {
		// getListeners returns a fresh array, so a listener added or removed during delivery does
		// not change this loop.
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			l.treeNodesChanged(e);
		}
	}

	public void fireTreeNodesInserted(TreeModelEvent e) {
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			l.treeNodesInserted(e);
		}
	}

	public void fireTreeNodesRemoved(TreeModelEvent e) {
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			l.treeNodesRemoved(e);
		}
	}
}
