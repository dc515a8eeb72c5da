/*
 * Provides a script-visible tree node for the outline panel: a Rhino object holding a label, an
 * expandable flag, its parent and an ordered child list, with show turning a node into the root of
 * a new JTree. Before show, script calls change the lists directly; after show, only the root
 * holds an OutlineTreeModel, and changes go through it on the Swing event thread so the JTree sees
 * them with matching model events. Icon, tool tip, context menu and user object are kept as script
 * properties. Tree expansion, selection and menu actions come back through the model and are sent
 * to the script as named events.
 */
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
import javax.swing.SwingUtilities;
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

public class OutlineNode extends ScriptableObject 
    implements MutableTreeNode, OutlineNodeRendererSupport, TreePopupMenuListener, ActionListener, 
        TreeExpansionListener, TreeSelectionListener {
    
    private static final String clazzName = "OutlineNode";

    OutlineNode parent = null;
    boolean expandable = false;
    
    String name = null;
    /**
     * Set only on the node passed to show; other nodes reach it through getRoot.
     */
    OutlineTreeModel treeModel = null;
    
    ArrayList childs = new ArrayList();
    
    public String getClassName() {
        return clazzName;
    }
    
    /**
     * Accepts one or two arguments: the label, and whether the node shows as expandable before it
     * has children, false by default. Calling it without new reports an error.
     */
    public static Scriptable jsConstructor(Context ctx, Object args[], Function ctorObj, boolean inNewExpr) throws Exception {
        OutlineNode node;
        
        if (!inNewExpr) {
            Context.reportError("OutlineNode() can not be called as function");
        }
        ArgChecker.checkRange(ctorObj, clazzName, args, 1, 2);
        
        node = new OutlineNode();
        node.name = ArgChecker.getString(ctorObj, clazzName, args, 0, null);
        node.expandable = ArgChecker.getBoolean(ctorObj, clazzName, args, 1, false);
        
        return node;
    }
    
    public Object jsGet_parent() {
        return this.parent;
    }
    
    /**
     * Builds a new script array from the current list on each read, so changing that array does
     * not add or remove children.
     */
    public Object jsGet_childs() {
        return Context.getCurrentContext().newArray(this, this.childs.toArray());
    }
    
    /**
     * Clearing the parent makes this node a root even if it sat in another tree, and forcing
     * expandable keeps it a non-leaf while empty. The model is both the JTree's data source and
     * its expansion, selection and mouse listener, so those events reach the nodes. The call ends
     * by sending the expand event for the root.
     */
    public static void jsFunction_show(Context cx, final Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
        ArgChecker.getString(thisObj, clazzName, args, 0, "untitled");
        
        final OutlineNode root = (OutlineNode) thisObj;
        root.setParent(null);
        root.expandable = true;
        root.treeModel = new OutlineTreeModel(root);
        final JTree jtree = new JTree(root.treeModel);
        jtree.addTreeExpansionListener(root.treeModel);
        jtree.addTreeSelectionListener(root.treeModel);
        jtree.addMouseListener(root.treeModel);
        
        // Register tree for tool tip display
        ToolTipManager.sharedInstance().registerComponent(jtree);
        
        // Set default node renderer
        jtree.setCellRenderer(new OutlineNodeRenderer());

        // Register tree as outline in the shell
        GUIShell.instance.setOutline(jtree, "Outline");
        
        // Open tree
        root.expand();
    }
    
    public static void jsFunction_insert(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);

        final OutlineNode outline = (OutlineNode) thisObj;
        // The index defaults to the child count read now, so the node is appended; an explicit
        // index must lie between 0 and the child count when the list is changed, or the list add
        // throws.
        int index = ArgChecker.getInt(thisObj, clazzName, args, 1, outline.getChildCount());
        
        if (args[0] instanceof OutlineNode) {
            final OutlineNode child = (OutlineNode) args[0];
            final OutlineNode root = (OutlineNode) outline.getRoot();
            
            // Before show there is no model and no JTree, so the list is changed directly. After
            // show the change goes through the model on the event dispatch thread, where the JTree
            // reads it; an append then takes the child count at that time, so that children
            // appended in a row keep their order.
            if (root.treeModel == null) {
                outline.insert(child, index);
                child.setParent(outline);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        root.treeModel.insertNodeInto(child, outline, (args.length < 2) ? outline.getChildCount() : index);
                    }});            
            }
        } else if (args[0] instanceof TreeNode) {
            // Unlike the OutlineNode branch, a plain TreeNode goes into the list at once, even
            // after show. Only the model event is deferred, and it reports the index computed
            // here.
            final TreeNode child = (TreeNode) args[0];
            final OutlineNode root = (OutlineNode) outline.getRoot();

            outline.insert(child, index);

            if (root.treeModel != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        root.treeModel.nodeWasInserted(child, outline, index);
                    }});
            }
        } else {
            GPError.throwAsGPErrorEx(thisObj, 16, 0, "Argument must be of type OutlineNode");
        }
    }

    /**
     * With no argument the node removes itself from its parent, reporting an error when it has
     * none; with an argument it removes that node from this one. Before show the list changes
     * directly. After show the removal is queued to the event thread, where a node that is not a
     * child of this one is skipped.
     */
    public static void jsFunction_remove(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
        
        OutlineNode outline;
        final TreeNode child;

        if (args.length == 0) {
            outline = ((OutlineNode) thisObj).parent;
            if (outline == null) {
                GPError.throwAsGPErrorEx(thisObj, 2, 0, "Can't determine parent for node.");
            }
            child = (OutlineNode) thisObj;
        } else {
            if (!(args[0] instanceof TreeNode)) {
                GPError.throwAsGPErrorEx(thisObj, 16, 0, "Argument must be of type OutlineNode");
            }
            child = (TreeNode) args[0];
            outline = (OutlineNode) thisObj;
        }

        final OutlineNode root = (OutlineNode) outline.getRoot();
        
        if (root.treeModel == null) {
            outline.remove(child);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    root.treeModel.removeNodeFrom(child, outline);
                }});
        }
    }

    
    /**
     * Stores the array as the contextMenu property, which treePopup reads when the user asks for a
     * popup. Its entries are checked there, not here.
     */
    public static void jsFunction_setContextMenu(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        OutlineNode outline = (OutlineNode) thisObj;
        
        if (args[0] instanceof NativeArray) {
            outline.defineProperty("contextMenu", args[0], 0);
        } else {
            GPError.throwAsGPErrorEx(thisObj, 16, 0, "Argument must be of type string array");
        }
    }
    
    /**
     * With no argument the stored tool tip is null, which getToolTip reports as none, so the
     * renderer clears the tip.
     */
    public static void jsFunction_setToolTip(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);

        OutlineNode outline = (OutlineNode) thisObj;
        String toolTipText = ArgChecker.getString(thisObj, clazzName, args, 0, null);
        outline.defineProperty("tooltip", toolTipText, 0);
    }
    
    /**
     * Stores the icon name that the renderer loads as name plus ".png". After show, a node-changed
     * event is queued so the cell repaints with the new icon.
     */
    public static void jsFunction_setIcon(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);

        final OutlineNode outline = (OutlineNode) thisObj;
        String iconName = ArgChecker.getString(thisObj, clazzName, args, 0, null);
        outline.defineProperty("icon", iconName, 0);
        
        final OutlineNode root = (OutlineNode) outline.getRoot();
        if (root.treeModel == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                root.treeModel.nodeChanged(outline);
            }});
    }
    
    /**
     * The label is what toString returns, and the JTree shows it as the cell text, so after show a
     * changed event is queued to redraw it.
     */
    public static void jsFunction_setLabel(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        final OutlineNode outline = (OutlineNode) thisObj;
        String label = ArgChecker.getString(thisObj, clazzName, args, 0, null);
        outline.name = label;
        
        final OutlineNode root = (OutlineNode) outline.getRoot();
        if (root.treeModel == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                root.treeModel.nodeChanged(outline);
            }});
    }

    /**
     * Kept only as a script property; the tree interface's setUserObject does not change it.
     */
    public static void jsFunction_setUserObject(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        OutlineNode outline = (OutlineNode) thisObj;
        
        if (args[0] instanceof Scriptable) {
            outline.defineProperty("userObject", args[0], 0);
        } else {
            GPError.throwAsGPErrorEx(thisObj, 16, 0, "Argument must be of type scriptable object");
        }
    }
    
    /**
     * Looks up the JTree registered as Outline, so show must have run first. The path is built
     * now, but the expansion happens on the event thread; if the path was collapsed, JTree fires
     * treeExpanded and the node sends its expand event.
     */
    public static void jsFunction_expand(Context cx, final Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        final OutlineNode outline = (OutlineNode) thisObj;
        final JTree tree = (JTree) GUIShell.instance.getOutline("Outline");
        final TreePath path = new TreePath(outline.getPathToRoot());
        

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tree.expandPath(path);
            }});
    }

    /**
     * Works like expand: the collapse runs on the event thread and, through the model, ends in a
     * collapse event to the script.
     */
    public static void jsFunction_collapse(Context cx, final Scriptable thisObj, Object args[], Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        final OutlineNode outline = (OutlineNode) thisObj;
        final JTree tree = (JTree) GUIShell.instance.getOutline("Outline");
        final TreePath path = new TreePath(outline.getPathToRoot());

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tree.collapsePath(path);
            }});
   }

    public OutlineNode[] getPathToRoot() {
        return getPathToRoot(0);
    }
    
    /**
     * Each call adds one level on the way up. The root allocates the array once the full depth is
     * known, and each frame fills its own slot on the way back. Example: for C under B under root
     * A, depth reaches 3 at A, so A goes to index 3-3=0, B to 3-2=1 and C to 3-1=2.
     */
    protected OutlineNode[] getPathToRoot(int depth) {
        OutlineNode list[];
        
        depth++;
        
        if (parent == null) {
            list = new OutlineNode[depth];
        } else {
            list = parent.getPathToRoot(depth);
        }
        list[list.length - depth] = this;
        return list;
    }
    
    public void removeFromParent() {
        // Left empty, this is done in parent
    }
    
    public void remove(int index) {
        childs.remove(index);
    }    

    public void setUserObject(Object userObject) {
        // No way to set this
    }
 
    public void remove(TreeNode child) {
        childs.remove(child);
    }

    /**
     * The cast accepts only OutlineNode parents or null; any other type throws ClassCastException.
     */
    public void setParent(MutableTreeNode parent) {
        this.parent =  (OutlineNode) parent;
    }

    /**
     * Both insert overloads accept an index from 0 to the child count, and ArrayList.add throws
     * outside that range. Neither one sets the child's parent.
     */
    public void insert(MutableTreeNode node, int index) {
        childs.add(index, node);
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

    /**
     * An expandable node counts as a non-leaf even with no children, so the tree draws an expand
     * handle and the expand event can reach the script before any child exists.
     */
    public boolean isLeaf() {
        return ((childs.size() == 0) && (expandable == false));
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode getChildAt(int childIndex) {
        return (TreeNode)childs.get(childIndex);
    }

    public int getIndex(TreeNode child) {
        return childs.indexOf(child);
    }

    /**
     * Follows parent links to the top. For a node in a shown tree, that top node holds treeModel;
     * for any other node, the top's treeModel is null.
     */
    public TreeNode getRoot() {
        TreeNode root;
        
        root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }
    
    /**
     * Runs the expand event through call with the calling thread's current Context, whereas
     * sendEvent uses start.
     */
    public void expand() {
        ScriptEventRunner ser = new ScriptEventRunner(this, "expand", null);
        Context cx = Context.getCurrentContext();
        ser.call(cx);
    }
    
    /**
     * Used by each tree listener below. The event is the handler name, and param is its extra
     * value, which is null for all events except action.
     */
    public void sendEvent(String event, String param) {
        ScriptEventRunner ser = new ScriptEventRunner(this, event, param);
        ser.start();
    }

    // Tree expansion listeners
    public void treeCollapsed(TreeExpansionEvent ev) {
        sendEvent("collapse", null);
    }
    
    public void treeExpanded(TreeExpansionEvent ev) {
        sendEvent("expand", null);
    }
    
    // Tree Selecion listener
    public void valueChanged(TreeSelectionEvent ev) {
        sendEvent("selected", null);
    }

    // Tree Context Menu support
    public void treePopup(MouseEvent e) {
        // An empty or missing menu shows nothing. Entries equal to "---" become separators, and
        // other strings become menu items handled by this node. Any entry that is not a string
        // reports an error naming its position.
        Object o = get("contextMenu", this);
        
        if (o instanceof NativeArray) {
            NativeArray menuList = (NativeArray) o;
            
            if (menuList.getLength() == 0) {
                return;
            }
            
            JPopupMenu popup = new JPopupMenu();
            for (int i = 0; i < menuList.getLength(); i++) {
                o = menuList.get(i, menuList);
                if (o instanceof CharSequence) {
                    String str = ((CharSequence) o).toString();
                    if (str.equals("---")) {
                        popup.addSeparator();
                    } else {
                        JMenuItem mi = new JMenuItem(str);
                        mi.addActionListener(this);
                        popup.add(mi);
                    }
                } else {
                    GPError.throwAsGPErrorEx(this, 16, i, "Entry in context menu must be String");
                }
            }
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        // A menu item's action command defaults to its text, so the script receives the chosen
        // entry's label as the parameter.
        sendEvent("action", e.getActionCommand());
    }
    
    // Custom Icon support for node renderer
    public String getIcon() {
        // Rhino returns NOT_FOUND for an unset property, and strings may arrive as any
        // CharSequence. Anything that is not text yields null, and the renderer keeps its default
        // icon.
        Object o = get("icon", this);
        
        if (o instanceof CharSequence) {
            return ((CharSequence) o).toString();
        }
        return null;
    }
    
    public String getToolTip() {
        // Follows the same rule as getIcon: a missing or non-text value gives null, which the
        // renderer turns into no tool tip.
        Object o = get("tooltip", this);
        
        if (o instanceof CharSequence) {
            return ((CharSequence) o).toString();
        }
        return null;
    }
    
    public String jsFunction_toString() {
        return "OutlineNode: " + name;
    }
    
    /**
     * Returns the label, which the default renderer shows as the node text; jsFunction_toString
     * gives scripts the prefixed form.
     */
    public String toString() {
        return name;
    }
}
