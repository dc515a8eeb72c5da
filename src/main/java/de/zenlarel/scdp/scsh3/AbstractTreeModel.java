/*
 * Abstract base that combines TreeModelSupport with Swing's TreeModel interface and adds no
 * members of its own.
 */
package de.zenlarel.scdp.scsh3;

import javax.swing.tree.TreeModel;

abstract public class AbstractTreeModel extends TreeModelSupport implements TreeModel {

}
