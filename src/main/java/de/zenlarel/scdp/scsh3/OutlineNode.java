package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.scdp.utils.MutableTreeNode;
import de.zenlarel.tlv.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scriptable node of the outline view that also serves as Swing tree node. Only the root made by
 * show() holds a treeModel, so every change asks getRoot() whether it must go through the model to
 * reach the JTree.
 */
public class OutlineNode extends ScriptableObject implements MutableTreeNode,
		OutlineNodeRendererSupport, TreePopupMenuListener, ActionListener,
		TreeExpansionListener, TreeSelectionListener {

	private static final String clazzName = "OutlineNode";

	OutlineNode parent = null;     // Parent node
	boolean expandable = false;    // Should the node always show the handle
	String name = null;            // Text to display
	OutlineTreeModel treeModel = null; // Model for jtree if shown
	ArrayList childs = new ArrayList(); // Child nodes

	public String getClassName() {
		return clazzName;
	}

	/*
	 * Constructor
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj,
			boolean inNewExpr) throws Exception 
	{
		// Must be created with new; a plain function call reports an error.
		if(!inNewExpr)
			Context.reportError("OutlineNode() can not be called as function");

		// Takes one or two arguments: the label and, optionally, the expandable flag (default
		// false).
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 2);

		OutlineNode ret = new OutlineNode();

		ret.name = ArgChecker.getString(ctorObj, clazzName, args, 0, null);
		ret.expandable = ArgChecker.getBoolean(ctorObj, clazzName, args, 1, false);

		return ret;
	}



	/***
	 * @function Get parent node
	 * 
	 * Get reference to parent node
	 */
	public Object jsGet_parent() {
		return parent;
	}

	/***
	 * @function Get childs
	 * 
	 * Get childs as array
	 */
	public Object jsGet_childs() {
		Context jcx = Context.getCurrentContext();

		return jcx.newArray(this, childs.toArray());
	}

	/***
	 * @function Show the node in the outline view
	 * 
	 * The node becomes the root of the outline view
	 * and is expanded.
	 * 
	 * @param label (optional)
	 */
	public static void jsFunction_show(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
		ArgChecker.getString(thisObj, clazzName, args, 0, "untitled");
		OutlineNode node = (OutlineNode)thisObj;

		// Clearing the parent makes this node its own root, so getRoot() finds the treeModel
		// created below.
		node.setParent(null);
		// The root always shows a handle, even while it has no children yet.
		node.expandable = true;

		node.treeModel = new OutlineTreeModel(node);
		JTree tree = new JTree(node.treeModel);
		// The model forwards expansion, selection and popup mouse events to the node at the
		// affected path.
		tree.addTreeExpansionListener(node.treeModel);
		tree.addTreeSelectionListener(node.treeModel);
		tree.addMouseListener(node.treeModel);

		ToolTipManager ttm = ToolTipManager.sharedInstance();
		ttm.registerComponent(tree);

		tree.setCellRenderer(new OutlineNodeRenderer());

		GUIShell gui = GUIShell.instance;
		gui.setOutline(tree, "Outline");
		// Runs the "expand" handler through call() with the current context, not through start()
		// like sendEvent().
		node.expand();
	}


	/***
	 * @function Insert node
	 * 
	 * Inserts a node at the specified position.
	 * If the position is not specified, the node will be
	 * inserted at the end of the child list.
	 * 
	 * If the node argument is an instance of OutlineNode then it will
	 * become a child of this node.
	 * 
	 * If the node argument is an instance of TreeNode (the root node of a parse tree)
	 * then the entire parse tree will be added.
	 * 
	 * @param node Node to be inserted (OutlineNode or TreeNode)
	 * @param at Position at which the node should be inserted (optional)
	 * 
	 */
	public static void jsFunction_insert(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);

		OutlineNode me = (OutlineNode) thisObj;
		// Without a position the node is appended after the last child.
		int at = ArgChecker.getInt(thisObj, clazzName, args, 1, me.getChildCount());

		if (args[0] instanceof OutlineNode) {
			OutlineNode node = (OutlineNode) args[0];
			OutlineNode root = (OutlineNode) me.getRoot();

			if(root.treeModel == null) {
				// With no tree shown, the child list is changed directly and the JTree needs no
				// event.
				me.insert(node, at);
				node.setParent(me);
			} else {
				// insertNodeInto does the same insert and setParent and then fires the insert
				// event for the JTree.
				root.treeModel.insertNodeInto(node, me, at);
			}
		} else if (args[0] instanceof TreeNode) {
			TreeNode node = (TreeNode) args[0];
			OutlineNode root = (OutlineNode) me.getRoot();
			// A TreeNode is only added to the child list; its own parent is not set here.
			me.insert(node, at);
			if(root.treeModel != null)
				root.treeModel.nodeWasInserted(node, me, at);
		} else
			GPError.throwAsGPErrorEx(thisObj, 16, 0,
			"Argument must be of type OutlineNode");
	}

	/***
	 * @function Remove node
	 *
	 * Remove node from root or parent.
	 * 
	 * If parameter is present it must be an OutlineNode or TreeNode.  
	 * 
	 * @param node (optional)
	 */
	public static void jsFunction_remove(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		TreeNode node;
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);

		OutlineNode me = (OutlineNode) thisObj;

		// Without an argument this node removes itself, so its parent becomes the node to remove
		// from.
		if(args.length == 0) {
			if(me.parent == null)
				GPError.throwAsGPErrorEx(thisObj, 2, 0, 
				"Can't determine parent for node.");
			node = me;
			me = me.parent;
		} else {
			// Any TreeNode is accepted, which includes OutlineNode.
			if(!(args[0] instanceof TreeNode))
				GPError.throwAsGPErrorEx(thisObj, 16, 0, 
				"Argument must be of type OutlineNode");
			node = (TreeNode) args[0];
		}

		OutlineNode root = (OutlineNode) me.getRoot();
		if(root.treeModel == null) {
			me.remove(node);
		} else {
			// removeNodeFrom does nothing if the node is not a child of me.
			root.treeModel.removeNodeFrom(node, me);
		}
	}



	/***
	 * @function Set context menu with entries
	 * 
	 * An entry "---" is shown as separator.
	 * 
	 * Selecting an entry sends an action event with the entry label.
	 *
	 * 
	 * @param menuEntries Array of strings containing the menu labels  
	 */
	public static void jsFunction_setContextMenu(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		OutlineNode me = (OutlineNode) thisObj;

		if(args[0] instanceof NativeArray) {
			// Entries are checked only when the menu is opened, in treePopup().
			me.defineProperty("contextMenu", args[0], 0);
		} else {
			GPError.throwAsGPErrorEx(thisObj, 16, 0,
			"Argument must be of type string array");
		}
	}


	/***
	 * @function Set tooltip
	 * 
	 * Set the tooltip that is shown when the cursor
	 * is over the node.
	 *
	 * 
	 * @param tooltip Tooltip text  
	 */
	public static void jsFunction_setToolTip(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
		// Without an argument the tooltip becomes null, which getToolTip() reports as no tooltip.
		String tooltip = ArgChecker.getString(thisObj, clazzName, args, 0, null);	

		OutlineNode me = (OutlineNode) thisObj;

		me.defineProperty("tooltip", tooltip, 0);
	}


	/***
	 * @function Set icon
	 * 
	 * Set icon that is shown for the node in the outline view.
	 * If no parameter is present then the icon will be removed.
	 *
	 * The icon is in PNG format; the name is given without
	 * the ".png" extension.
	 * 
	 * @param icon Icon name (optional)
	 */
	public static void jsFunction_setIcon(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
		String icon = ArgChecker.getString(thisObj, clazzName, args, 0, null);	

		OutlineNode me = (OutlineNode) thisObj;

		// A null name removes the icon, because getIcon() only returns string values.
		me.defineProperty("icon", icon, 0);

		// Show icon immediately in GUI
		OutlineNode root = (OutlineNode) me.getRoot();
		if(root.treeModel != null) {
			root.treeModel.nodeChanged(me);
		}
	}


	/***
	 * @function Set label
	 * 
	 * Set label that is shown in the outline view
	 * 
	 * 
	 * @param label Label text  
	 */
	public static void jsFunction_setLabel(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		OutlineNode me = (OutlineNode) thisObj;

		// The label is what toString() returns, which the tree renderer displays.
		me.name = ArgChecker.getString(thisObj, clazzName, args, 0, null);

		// Show change in GUI
		OutlineNode root = (OutlineNode) me.getRoot();
		if(root.treeModel != null) {
			root.treeModel.nodeChanged(me);
		}
	}


	/***
	 * @function Set user object
	 * 
	 * Attach a scriptable user object to the node
	 * 
	 * 
	 * @param o object  
	 */
	public static void jsFunction_setUserObject(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		OutlineNode me = (OutlineNode) thisObj;

		if(args[0] instanceof Scriptable) {
			me.defineProperty("userObject", args[0], 0);
		} else {
			GPError.throwAsGPErrorEx(thisObj, 16, 0, 
			"Argument must be of type scriptable object");
		}
	}


	/***
	 * @function Expand outline node
	 * 
	 * Expand outline node if the the node contains childs or
	 * was declared as expandable. 
	 */
	public static void jsFunction_expand(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

		OutlineNode me = (OutlineNode) thisObj;
		GUIShell gui = GUIShell.instance;
		JTree out = (JTree) gui.getOutline("Outline");

		// Needs the outline created by show(); the path runs from this node's root down to this
		// node.
		out.expandPath(new TreePath(me.getPathToRoot()));
	}


	/***
	 * @function Collapse outline node
	 * 
	 * Collapse outline node if the node contains childs. 
	 */
	public static void jsFunction_collapse(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) 
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

		OutlineNode me = (OutlineNode) thisObj;
		GUIShell gui = GUIShell.instance;
		JTree out = (JTree) gui.getOutline("Outline");

		out.collapsePath(new TreePath(me.getPathToRoot()));
	}

	/**
	 * Get tree path for node
	 * @return Nodes from the root down to this node
	 */
	public OutlineNode[] getPathToRoot() {
		return getPathToRoot(0);
	}

	/**
	 * n counts the levels from the starting node up to here. The root allocates the array and each
	 * level fills slot length - n. Example: C under B under root A gives n = 1, 2, 3, an array of
	 * 3, and A, B, C in slots 0, 1, 2.
	 */
	protected OutlineNode[] getPathToRoot(int n) {
		n++;
		OutlineNode[] ret;

		if(parent == null) {
			ret = new OutlineNode[n];
		} else {
			ret = parent.getPathToRoot(n);
		}

		ret[ret.length - n] = this;

		return ret;
	}

	public void removeFromParent() {

	}

	public void remove(int index) {
		childs.remove(index);
	}

	public void setUserObject(Object object) {

	}

	public void remove(TreeNode node) {
		// Removes only the first child equal to node.
		childs.remove(node);
	}

	public void setParent(MutableTreeNode newParent) {
		parent = (OutlineNode) newParent;	
	}

	/**
	 * index must lie in 0..getChildCount(), otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public void insert(MutableTreeNode child, int index) {
		childs.add(index, child);
	}

	public void insert(TreeNode node, int index) {
		childs.add(index, node);
	}

	public int getChildCount() {
		return childs.size();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		// An expandable node keeps its handle without children, so the user can still trigger an
		// expand event.
		return (childs.size() == 0) && !expandable;
	}

	public TreeNode getParent() {
		return parent;
	}

	public TreeNode getChildAt(int childIndex) {
		return (TreeNode) childs.get(childIndex);
	}

	public int getIndex(TreeNode node) {
		return childs.indexOf(node);
	}

	public TreeNode getRoot() {
		TreeNode ret = this;

		while(ret.getParent() != null)
			ret = ret.getParent();

		return ret;
	}

	public void expand() {
		ScriptEventRunner evt = new ScriptEventRunner(this, "expand", null);
		evt.call(Context.getCurrentContext());
	}

	public void sendEvent(String type, String data) {
		ScriptEventRunner evt = new ScriptEventRunner(this, type, data);
		// Unlike expand(), the handler is run through start().
		evt.start();
	}

	public void treeCollapsed(TreeExpansionEvent event) {
		sendEvent("collapse", null);
	}

	public void treeExpanded(TreeExpansionEvent event) {
		sendEvent("expand", null);
	}

	public void valueChanged(TreeSelectionEvent e) {
		sendEvent("selected", null);
	}

	public void treePopup(MouseEvent evt) {
		// An undefined property is not a NativeArray, so no menu is shown.
		Object v = this.get("contextMenu", this);

		if(v instanceof NativeArray) {
			NativeArray na = (NativeArray) v;
			if(na.getLength() == 0)
				return;

			JPopupMenu p = new JPopupMenu();

			// A non-string entry throws after earlier entries were added, and the menu is not
			// shown.
			for(int i = 0; i < na.getLength(); i++) {
				Object obj = na.get(i, na);
				if(obj instanceof CharSequence) {
					String label = ((CharSequence)obj).toString();
					if(label.equals("---")) {
						p.addSeparator();
					} else {
						JMenuItem item = new JMenuItem(label);
						// A chosen item comes back through actionPerformed as an "action" event
						// carrying the item label.
						item.addActionListener(this);
						p.add(item);
					}
				} else {
					GPError.throwAsGPErrorEx(this, 16, i, 
					"Entry in context menu must be String");
				}
			}

			p.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	public void actionPerformed(ActionEvent e) {
		sendEvent("action", e.getActionCommand());
	}

	public String getIcon() {
		Object o = this.get("icon", this);

		if(o instanceof CharSequence)
			return ((CharSequence) o).toString();

		return null;
	}

	public String getToolTip() {
		Object o = this.get("tooltip", this);

		if(o instanceof CharSequence)
			return ((CharSequence) o).toString();

		return null;
	}

	public String jsFunction_toString() {
		return "OutlineNode: " + name;
	}

	/**
	 * Used by the Swing renderer as the label; scripts see jsFunction_toString() with the prefix.
	 */
	public String toString() {
		return name;
	}
}
