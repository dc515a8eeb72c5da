package de.zenlarel.scdp.utils;

import de.zenlarel.tlv.TreeNode;

/**
 * Modifier interface for TreeNodes
 *
 */
public interface MutableTreeNode extends TreeNode {
	
	/**
	 * Set the parent node of this node
	 * 
	 * @param parent The parent node
	 */
	public void setParent(MutableTreeNode parent);

	/**
	 * Insert a node into the list of children at the specified position.
	 * 
	 * @param child The child node
	 * @param idx The position at which the child is added
	 */
	public void insert(TreeNode child, int idx);
	
	/**
	 * Remove the node at the specified position from the list of children.
	 *  
	 * @param idx The position at which the child is removed
	 */
	public void remove(int idx);
}
