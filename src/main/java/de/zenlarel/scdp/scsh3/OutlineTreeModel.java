/*
 * Adapts a tree of TreeNode objects to Swing's TreeModel and routes JTree events back to the
 * nodes. insertNodeInto, removeNodeFrom and nodeChanged update the nodes and then fire the
 * matching model event, built from the parent's path to the root, so a JTree showing the model
 * redraws. Expansion, selection and popup-trigger mouse events are passed on to the node at the
 * end of the event's path when that node implements the matching listener interface.
 */
package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.utils.MutableTreeNode;
import de.zenlarel.tlv.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * User supplied class used as TreeModel for JTree
 * 
 *	This class supports events for node changes / insert / removal. Besides the update of the user
 *	interface the script is notified. The node to be updated must implement TreeNode/MutableTreeNode
 *	interfaces. Besides TreeNode interface, OutlineNode also implements MutableTreeNode interface.
 */
public class OutlineTreeModel extends AbstractTreeModel implements MouseListener, ActionListener, TreeExpansionListener, TreeSelectionListener {

	private TreeNode root = null;
	
	/**
	 * Creates new tree model
	 * 
	 * @param root The root node for the tree
	 */
	public OutlineTreeModel(TreeNode	root) {
		this.root = root;
	}
	
	public Object getRoot() {
		return root;
	}
	
	public int getChildCount(Object node) {
		return ((TreeNode)node).getChildCount();
	}

	public boolean isLeaf(Object node) {
		return ((TreeNode)node).isLeaf();
	}

	public Object getChild(Object node, int index) {
		return ((TreeNode)node).getChildAt(index);
	}

	public int getIndexOfChild(Object node, Object child) {
		return ((TreeNode)node).getIndex((TreeNode) child);
	}

	/**
	 * Does nothing, so edits typed into the tree are not stored in the nodes.
	 */
	public void valueForPathChanged(TreePath path, Object value) {
		return;
	}

	/**
	 * Walks up twice: first to count the levels, then to fill the array from the end, so the root
	 * lands at index 0. Example: node C under B under root A gives len 3 and the array [A, B, C].
	 */
	public TreeNode[] getPathToRoot(TreeNode node) {
		TreeNode o;
		int len = 1;

		o = node;
		while (o.getParent() != null) {
			o = o.getParent();
			len++;
		}

		TreeNode[] path = new TreeNode[len];

		o = node;
		len--;
		while (o != null) {
			path[len] = o;
			o = o.getParent();
			len--;
		}

		return path;
		}

	public void nodeWasInserted(TreeNode child, TreeNode parent, int index) {
		int childIndices[] = {index};
		Object childs[] = {child};
		TreeNode path[] = getPathToRoot(parent);
		TreePath treepath = new TreePath(path);
		TreeModelEvent ev = new TreeModelEvent(this, treepath, childIndices, childs);
		fireTreeNodesInserted(ev);
	}

	/**
	 * The child is added to the parent's list and given its parent before the event is fired, so
	 * listeners reading the model already see the new child.
	 */
	public void insertNodeInto(MutableTreeNode child, MutableTreeNode parent, int index) {
		parent.insert(child, index);
		child.setParent(parent);
		nodeWasInserted(child, parent, index);
	}
	
	public void nodeWasRemoved(TreeNode child, TreeNode parent, int index) {
		int childIndices[] = {index};
		Object childs[] = {child};
		TreeNode path[] = getPathToRoot(parent);
		TreePath treepath = new TreePath(path);
		TreeModelEvent ev = new TreeModelEvent(this, treepath, childIndices, childs);
		fireTreeNodesRemoved(ev);
	}

	/**
	 * The index is read before removal because the event must report where the child was. A child
	 * not found under the parent gives -1, and then nothing is removed and no event is fired.
	 */
	public void removeNodeFrom(TreeNode child, MutableTreeNode parent) {
		int index;
		
		index = parent.getIndex(child);
		if (index >= 0) {
			parent.remove(index);
			nodeWasRemoved(child, parent, index);
		}
	}
	
	/**
	 * The event carries only the path with no child indices, which marks the node itself as
	 * changed, so its cell is rendered again.
	 */
	public void nodeChanged(TreeNode node) {
		TreeNode path[] = getPathToRoot(node); 
		TreePath treepath = new TreePath(path);
		TreeModelEvent ev = new TreeModelEvent(this, treepath);
		fireTreeNodesChanged(ev);
	}
	
	public void treeCollapsed(TreeExpansionEvent	ev) {
		TreePath path;
		Object		node;
		
		path = ev.getPath();
		node = path.getLastPathComponent();
		
		if (node instanceof TreeExpansionListener) {
			TreeExpansionListener l = (TreeExpansionListener) node;
			l.treeCollapsed(ev);
		}
	}

	public void treeExpanded(TreeExpansionEvent	ev) {
		TreePath path;
		Object		node;
		
		path = ev.getPath();
		node = path.getLastPathComponent();
		
		if (node instanceof TreeExpansionListener) {
			TreeExpansionListener l = (TreeExpansionListener) node;
			l.treeExpanded(ev);
		}
	}

	public void valueChanged(TreeSelectionEvent	ev) {
		TreePath path;
		Object		node;
		
		path = ev.getPath();
		node = path.getLastPathComponent();
		
		if (node instanceof TreeSelectionListener) {
			TreeSelectionListener l = (TreeSelectionListener) node;
			l.valueChanged(ev);
		}
	}

	// Mouse listener for support of popup menu
	public void mouseClicked(MouseEvent e) {
		checkPopupEvent(e);		
	}

	public void mouseEntered(MouseEvent e) { 
	}
	
	public void mouseExited(MouseEvent e) {
	}
	
	public void mousePressed(MouseEvent e) {
		checkPopupEvent(e);
	}
	
	public void mouseReleased(MouseEvent e) {
		checkPopupEvent(e);
	}
	
	public void actionPerformed(ActionEvent e) {
		
	}
	
	/**
	 * Called from press, release and click because platforms differ in which of these is the popup
	 * trigger. The event source must be a JTree; a click that is not on any row gives a null path
	 * and is ignored.
	 */
	public void checkPopupEvent(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JTree tree = (JTree) e.getSource();
			TreePath path = tree.getPathForLocation( e.getX(), e.getY());

			if (path != null) {
				Object node = path.getLastPathComponent();

				if (node instanceof TreePopupMenuListener) {
					TreePopupMenuListener l = (TreePopupMenuListener) node;
					l.treePopup(e);
				}
			}
		}
	}
}
