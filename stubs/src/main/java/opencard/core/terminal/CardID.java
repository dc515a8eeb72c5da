/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

/**
 * Identification of a card by its answer to reset
 */
public class CardID {

	private byte[] atr;

	public CardID(byte[] atr) {
		this.atr = atr.clone();
	}

	public byte[] getATR() {
		return atr.clone();
	}
}
