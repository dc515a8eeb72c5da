package de.zenlarel.scdp.gp;

import de.zenlarel.opencard.terminal.TerminalSelector;
import de.zenlarel.scdp.utils.ArgChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.SlotChannel;
import opencard.opt.applet.AppletID;
import opencard.opt.security.CredentialBag;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class Card: the connection to the card in a reader
 *
 */
public class Card extends ScriptableObject {

	private static final long serialVersionUID = 2950166312566467032L;

	public static final String clazzName = "Card";

	private static TerminalSelector terminalSelector = new TerminalSelector("");

	private SlotChannel channel;
	private Map<AppletID, CredentialBag> credentials = new HashMap<AppletID, CredentialBag>();

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Set the selection that picks the reader for cards created without a reader name
	 * 
	 * @param selector the selection
	 */
	public static void setTerminalSelector(TerminalSelector selector) {
		terminalSelector = selector;
	}

	/**
	 * Constructor called from JavaScript
	 * <p>
	 * new Card([readerName])
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		ArgChecker.checkRange(ctorObj, clazzName, args, 0, 1);
		String reader = ArgChecker.getString(ctorObj, clazzName, args, 0, null);

		CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
		if (reader == null) {
			List<String> names = new ArrayList<String>();
			for (CardTerminal ct : registry.getCardTerminals()) {
				names.add(ct.getName());
			}
			reader = terminalSelector.selectTerminal(names);
			if (reader == null) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 23, 0, "No card reader available");
			}
		}

		CardTerminal terminal = registry.getCardTerminal(reader);
		if (terminal == null) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 23, 0, "Card reader " + reader + " not found");
		}

		Card card = new Card();
		try {
			card.channel = terminal.openSlotChannel(0);
		} catch (CardTerminalException e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 7, 0, e.getMessage());
		}
		return card;
	}

	/**
	 * Return the channel to the card
	 * 
	 * @return the channel
	 */
	public SlotChannel getSlotChannel() {
		return channel;
	}

	/**
	 * Set the credentials used for an application on the card
	 * 
	 * @param aid the application
	 * @param bag the credentials
	 */
	public void setCredentialBag(AppletID aid, CredentialBag bag) {
		credentials.put(aid, bag);
	}
}
