/*
 * Serves a tree of TreeNode objects to a JTree and also acts as that tree's single expansion,
 * selection and mouse listener. Structural queries are answered by asking the nodes themselves.
 * Insert and remove helpers change a parent's child list and then fire the matching model event,
 * whose path runs from the root down to the parent. Expansion, selection and popup-trigger events
 * are passed on to the node at the end of the event path if that node implements the matching
 * listener interface, which is how OutlineNode receives its script events.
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

public class OutlineTreeModel extends AbstractTreeModel 
	implements MouseListener, ActionListener, TreeExpansionListener, TreeSelectionListener 
{

	private TreeNode root = null;

	public OutlineTreeModel(TreeNode root) {
		this.root = root;
	}
	
	public Object getRoot() {
		return root;
	}

	public int getChildCount(Object parent) {
		TreeNode node = (TreeNode) parent;

		return node.getChildCount();
	}

	public boolean isLeaf(Object node) {
		TreeNode tn = (TreeNode) node;
		
		return tn.isLeaf();
	}

	public Object getChild(Object parent, int index) {
		TreeNode node = (TreeNode) parent;

		return node.getChildAt(index);
	}

	public int getIndexOfChild(Object parent, Object child) {
		TreeNode node = (TreeNode) parent;

		return node.getIndex((TreeNode) child);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {

	}


	/**
	 * Uses two passes: the first counts the depth, the second fills the array from its end back to
	 * index 0. For node C under B under root A, n becomes 3 and the result is [A, B, C], root
	 * first as TreePath expects.
	 */
	public TreeNode[] getPathToRoot(TreeNode node) {

		int n = 1;
		TreeNode tn = node;

		while(tn.getParent() != null) {
			tn = tn.getParent();
			n++;
		}

		TreeNode[] ret = new TreeNode[n];

		n--;
		tn = node;
		while(tn != null) {
			ret[n] = tn;
			tn = tn.getParent();
			n--;
		}

		return ret;
	}
	

	/**
	 * Fires an event for a single child at idx under me; the node should already sit at that
	 * index, since listeners read the model when they handle the event.
	 */
	public void nodeWasInserted(TreeNode node, TreeNode me, int idx) {
		int[] ci = new int[1];
		ci[0] = idx;

		Object[] no = new Object[1];
		no[0] = node;

		TreeNode[] tn = getPathToRoot(me);

		TreePath tp = new TreePath(tn);

		TreeModelEvent tme = new TreeModelEvent(this, tp, ci, no);

		fireTreeNodesInserted(tme);
	}


	/**
	 * The node is added to the list and linked to its parent before the event fires, so the JTree
	 * sees the new child and the node's own path reaches the root.
	 */
	public void insertNodeInto(MutableTreeNode node, MutableTreeNode me, int idx) {

		me.insert(node, idx);
		node.setParent(me);

		nodeWasInserted(node, me, idx);
	}

	public void nodeWasRemoved(TreeNode node, TreeNode me, int idx) {
		int[] ci = new int[1];
		ci[0] = idx;

		Object[] no = new Object[1];
		no[0] = node;

		TreeNode[] tn = getPathToRoot(me);

		TreePath tp = new TreePath(tn);

		TreeModelEvent tme = new TreeModelEvent(this, tp, ci, no);

		fireTreeNodesRemoved(tme);
	}

	/**
	 * The index is looked up before removal because the event must report the child's former
	 * position; a node that is not a child (index -1) leaves the tree unchanged and fires no
	 * event.
	 */
	public void removeNodeFrom(TreeNode node, MutableTreeNode me) {

		int idx = me.getIndex(node);
		if(idx < 0) return;
		me.remove(idx);

		nodeWasRemoved(node, me, idx);
	}

	/**
	 * Builds the path down to the node itself and fires a change event without child indices, so
	 * the tree repaints that node, for example after a new label or icon.
	 */
	public void nodeChanged(TreeNode node) {
		TreeNode[] tn = getPathToRoot(node);

		TreePath tp = new TreePath(tn);

		TreeModelEvent tme = new TreeModelEvent(this, tp);

		fireTreeNodesChanged(tme);
	}


	public void treeCollapsed(TreeExpansionEvent event) {
		TreePath path = event.getPath();
		Object o = path.getLastPathComponent();

		if(o instanceof TreeExpansionListener) {
			((TreeExpansionListener) o).treeCollapsed(event);
		}
	}

	public void treeExpanded(TreeExpansionEvent event) {
		TreePath path = event.getPath();
		Object o = path.getLastPathComponent();

		if(o instanceof TreeExpansionListener) {
			((TreeExpansionListener) o).treeExpanded(event);
		}
	}


	public void valueChanged(TreeSelectionEvent evt) {
		TreePath path = evt.getPath();
		Object o = path.getLastPathComponent();

		if(o instanceof TreeSelectionListener) {
			((TreeSelectionListener) o).valueChanged(evt);
		}
	}


	public void mouseClicked(MouseEvent arg0) {
		checkPopupEvent(arg0);
	}

	public void mouseEntered(MouseEvent arg0) {

	}

	public void mouseExited(MouseEvent arg0) {

	}

	public void mousePressed(MouseEvent arg0) {
		checkPopupEvent(arg0);
	}

	public void mouseReleased(MouseEvent arg0) {
		checkPopupEvent(arg0);
	}

	/**
	 * Checked on click, press and release because platforms differ in which mouse event reports
	 * isPopupTrigger; a click on empty space gives a null path and is ignored.
	 */
	public void checkPopupEvent(MouseEvent arg0) {
		if(arg0.isPopupTrigger()) {
			JTree out = (JTree) arg0.getSource();

			TreePath path = out.getPathForLocation(arg0.getX(), arg0.getY());

			if(path != null) {
				TreeNode node = (TreeNode) path.getLastPathComponent();

				if(node instanceof TreePopupMenuListener) {
					((TreePopupMenuListener) node).treePopup(arg0);
				}
			}
		}
	}

	public void actionPerformed(ActionEvent arg0) {
	}

}
