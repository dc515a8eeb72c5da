/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.util;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * Receives the traffic of the card terminals
 */
public interface APDUTracer {

	public void traceCommandAPDU(SlotChannel sc, CommandAPDU capdu);

	public void traceResponseAPDU(SlotChannel sc, ResponseAPDU rapdu);

	public void traceAnswerToReset(SlotChannel sc, CardID cardID);
}
