/*
 * Renders outline tree cells with the default look, then, for any node implementing
 * OutlineNodeRendererSupport, replaces the icon with one loaded by name and sets that node's
 * tooltip. Icon images are read as "<name>.png" through GUIShell.loadImageIcon and kept in a map
 * keyed by the lower-cased name.
 */
package de.zenlarel.scdp.scsh3;

import java.awt.Component;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class OutlineNodeRenderer extends DefaultTreeCellRenderer {

	HashMap iconCache = new HashMap();

	/**
	 * The key is lower-cased, so "Folder" and "folder" share one entry and the first spelling
	 * loaded decides which file is read; a load that throws IOException is not cached, so each
	 * later render tries the file again.
	 */
	protected Icon getCachedIcon(String iconName) {
		Icon ret = null;
		String key = iconName.toLowerCase();

		Object o = iconCache.get(key);
		if(o != null) {
			ret = (Icon) o;
		} else {
			try {
				ret = GUIShell.loadImageIcon(GUIShell.instance.getClass(), iconName + ".png");

				iconCache.put(key, ret);
			} catch(IOException e) {
				ret = null;
			}
		}

		return ret;
	}


	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		// The superclass call sets text, colors and the default leaf or folder icon first; the
		// code below only overrides the icon and tooltip on top of that.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if(value instanceof OutlineNodeRendererSupport) {

			OutlineNodeRendererSupport crs = (OutlineNodeRendererSupport) value;
			String iconName = crs.getIcon();
			if(iconName != null) {
				Icon ic = getCachedIcon(iconName);
				// When the named icon cannot be loaded, the default icon chosen by the superclass
				// stays in place.
				if(ic != null)
					setIcon(ic);
			}

			// The tooltip is set on every call, to null when the node has none, because this one
			// component is reused for every cell and would otherwise keep the previous cell's
			// text.
			setToolTipText(crs.getToolTip());
		} else {
			setToolTipText(null);
		}


		return this;
	}
}
