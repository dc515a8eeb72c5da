package de.zenlarel.tlv;

/**
 * Read access to a node in a tree
 *
 */
public interface TreeNode {

	/**
	 * Return the number of children
	 * 
	 * @return the number of child nodes
	 */
	public int getChildCount();

	/**
	 * Return true if the node can not have children
	 * 
	 * @return true for a leaf node
	 */
	public boolean isLeaf();

	/**
	 * Return the child at the given position
	 * 
	 * @param idx the position of the child
	 * @return the child node
	 */
	public TreeNode getChildAt(int idx);

	/**
	 * Return the position of a child
	 * 
	 * @param node the child node
	 * @return the position or -1 if the node is not a child of this node
	 */
	public int getIndex(TreeNode node);

	/**
	 * Return the parent node
	 * 
	 * @return the parent or null for the root node
	 */
	public TreeNode getParent();
}
