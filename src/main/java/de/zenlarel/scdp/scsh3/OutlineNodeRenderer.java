/*
 * Draws outline tree cells with the default Swing look, then swaps in a per-node icon and tool tip
 * when the node supplies them through OutlineNodeRendererSupport. Icons are loaded once and kept
 * in a cache for later paints.
 */
package de.zenlarel.scdp.scsh3;

import java.awt.Component;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

// Custom Cell renderer for tree nodes
public class OutlineNodeRenderer extends DefaultTreeCellRenderer {

    HashMap iconCache = new HashMap();
    
    /**
     * Keys are lowercased, so names that differ only in case share whichever icon was loaded
     * first. A failed load is not cached and returns null, so it is tried again on the next paint.
     */
    protected Icon getCachedIcon(String name) {
        String keyname = name.toLowerCase();
        Object o = iconCache.get(keyname);
        if (o != null) {
            return (Icon) o;
        }
        
        // Let GUI load this icon
        ImageIcon icon = null;
        try {
            icon = GUIShell.loadImageIcon(GUIShell.instance.getClass(), name + ".png");
            iconCache.put(keyname, icon);
        } catch (IOException ex) {}
        return icon;
    }
    
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call sets the text, colors and default icon first, so a node with no
        // icon, or one whose icon fails to load, keeps the default.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        
        if (value instanceof OutlineNodeRendererSupport) {
            OutlineNodeRendererSupport node = (OutlineNodeRendererSupport) value;
            String iconName = node.getIcon();
            if (iconName != null) {
                Icon icon = getCachedIcon(iconName);
                if (icon != null) {
                    setIcon(icon);
                }
            }
            setToolTipText(node.getToolTip());
        } else {
            setToolTipText(null);
        }
        return this;
    }
}
