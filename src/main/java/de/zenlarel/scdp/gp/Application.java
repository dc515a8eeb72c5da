package de.zenlarel.scdp.gp;

import de.zenlarel.scdp.utils.ArgChecker;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class Application: an application on a card, described by its profile. Created by
 * ApplicationFactory with (factory, profile, aid, card, crypto, dataMapper); each becomes a read
 * only property of the same name.
 *
 */
public class Application extends ScriptableObject {

	private static final long serialVersionUID = -6178521758451051553L;

	public static final String clazzName = "Application";

	private static final String[] propertyNames = { "factory", "profile", "aid", "card", "crypto", "dataMapper" };

	protected Card card;

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Check the constructor arguments and store them as properties
	 * 
	 * @param app the new application
	 * @param ctorObj the constructor
	 * @param args factory, profile, aid, card or null, crypto and dataMapper
	 * @return the application
	 */
	protected static Scriptable initialize(Application app, Function ctorObj, Object[] args) {
		ArgChecker.checkRange(ctorObj, app.getClassName(), args, 6, 6);
		if (!(args[2] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(ctorObj, app.getClassName(), 16, 2, "Argument must be of type ByteString");
		}
		if ((args[3] != null) && !(args[3] instanceof Card)) {
			GPError.throwAsGPErrorEx(ctorObj, app.getClassName(), 16, 3, "Argument must be of type Card");
		}
		app.card = (Card)args[3];
		for (int i = 0; i < propertyNames.length; i++) {
			app.defineProperty(propertyNames[i], args[i], ScriptableObject.READONLY);
		}
		return app;
	}

	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		return initialize(new Application(), ctorObj, args);
	}

	/**
	 * Return the card the application is on
	 * 
	 * @return the card or null
	 */
	public Card getCard() {
		return card;
	}
}
