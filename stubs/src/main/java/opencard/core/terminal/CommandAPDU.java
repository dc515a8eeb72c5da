/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

/**
 * A command APDU
 */
public class CommandAPDU {

	private byte[] apdu;

	public CommandAPDU(byte[] apdu) {
		this.apdu = apdu.clone();
	}

	public byte[] getBytes() {
		return apdu.clone();
	}
}
