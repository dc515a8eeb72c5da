/*
 * Presents a JavaScript value as a node of the outline tree, with its name and a read-only target
 * property. Scriptable targets are branches: the first getChildCount builds one child Observer per
 * property id, and later calls reuse those children because ids is then set. Other targets are
 * leaves. toString renders each node according to the kind of its target.
 */
package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.utils.ArgChecker;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Observer extends OutlineNode {
	private static final String clazzName = "Observer";

	Object target = null;
	Object[] ids = null;

	@Override
	public String getClassName() {
		return clazzName;
	}
	
	@SuppressWarnings("unused")
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctor, boolean inNewExpr) throws Exception {
		if (!inNewExpr) {
			Context.reportError("Observer() can not be called as function");
		}
		// Takes exactly a name and the value to observe.
		ArgChecker.checkRange(ctor, clazzName, args, 2, 2);
		Observer obs = new Observer();
		obs.name = ArgChecker.getString(ctor, clazzName, args, 0, null);
		obs.target = args[1];
		obs.defineProperty("target", obs.target, ScriptableObject.READONLY);
		return obs;
	}
	
	public static void jsFunction_show(Context cx, Scriptable thisObj, Object[] args, Function funcObj) {
		OutlineNode.jsFunction_show(cx, thisObj, args, funcObj);
	}

	public static void jsFunction_insert(Context cx, Scriptable thisObj, Object[] args, Function funcObj) {
		OutlineNode.jsFunction_insert(cx, thisObj, args, funcObj);
	}
	
	@Override
	public boolean isLeaf() {
		return !(target instanceof Scriptable);
	}
	
	/**
	 * A Scriptable target gets one child Observer for each of its property ids, made when the
	 * children are first asked for.
	 */
	@Override
	public int getChildCount() {
		// Runs once per node, because after getIds the ids field is non-null even when empty, so
		// children are not built again.
		if ((ids == null) && (target instanceof Scriptable)) {
			Scriptable so = (Scriptable)target;
			ids = so.getIds();
			for (Object id : ids) {
				Observer obs = new Observer();
				// Children share this node's prototype and scope, so their script methods resolve
				// like this node's.
				obs.setPrototype(getPrototype());
				obs.setParentScope(getParentScope());
				obs.name = id.toString();
				// Numeric ids are array indexes and need the index form of get; other ids are
				// looked up by name.
				obs.target = (id instanceof Integer) ? so.get((Integer)id, so) : so.get(id.toString(), so);
				obs.defineProperty("target", obs.target, ScriptableObject.READONLY);
				insert(obs, childs.size());
				obs.setParent(this);
			}
		}
		return super.getChildCount();
	}
	
	/**
	 * Get the descriptive string.
	 *
	 *@return   Descriptive string.
	 */
	@Override
	public String toString() {
		// Functions show as "name()", other script objects as the name with their class in braces,
		// and plain values as "name=value", so x with target 3 gives "x=3".
		if (target instanceof ScriptableObject) {
			if (target instanceof Function) {
				return name + "()";
			} else {
				ScriptableObject so = (ScriptableObject)target;
				return name + "  {" + so.getClassName() + "}";
			}
		} else {
			return name + "=" + target;
		}
	}


}
