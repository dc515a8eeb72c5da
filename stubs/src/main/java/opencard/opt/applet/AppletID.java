/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.opt.applet;

import java.util.Arrays;

/**
 * The AID of an application on a card
 */
public class AppletID {

	private byte[] aid;

	public AppletID(byte[] aid) {
		this.aid = aid.clone();
	}

	public byte[] getBytes() {
		return aid.clone();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof AppletID) && Arrays.equals(aid, ((AppletID)o).aid);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(aid);
	}
}
