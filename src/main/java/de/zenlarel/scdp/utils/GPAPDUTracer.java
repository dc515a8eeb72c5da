package de.zenlarel.scdp.utils;

import de.zenlarel.scdp.js.GPTracer;
import de.zenlarel.tlv.HexString;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.util.APDUFormatter;
import opencard.core.util.APDUTracer;

public class GPAPDUTracer implements APDUTracer 
{
	private String source;
	private GPTracer tracer;
	private String format = "";
		
	/**
	 *  Constructor
	 */
	public GPAPDUTracer(String source, GPTracer tracer)
	{
		this.source = source;
		this.tracer = tracer;
	}
	
	
	/**
	 *  Set format to use
	 */
	public void setFormat(String format)
	{
		this.format = format;
	}
	
	
	/**
	 *  Write the APDU as hex stream 
	 */
	public void traceCommandAPDUPlain(SlotChannel sc, CommandAPDU capdu)
	{
		String s = "SC: ";
		s = s.concat(HexString.hexifyByteArray(capdu.getBytes(), ' '));
		tracer.trace(source, GPTracer.LogLevel.INFO, s);
	}

	
	/**
	 *  Trace a command APDU, prefixed with a slot id derived from terminal name and slot number,
	 *  or as plain hex stream if a format is set
	 */
	public void traceCommandAPDU(SlotChannel sc, CommandAPDU capdu) 
	{
		// Checked first so no string is built when INFO tracing is off.
		if(tracer.isTraceEnabled(source, GPTracer.LogLevel.INFO)){
			
			// An empty format gives the slot-tagged, decoded form. Any other value falls back to
			// plain hex.
			if(format.length() == 0){
				int slotId = 0;
				
				if(sc != null) {
					// One-byte tag from the terminal name hash plus the slot number. Different
					// slots may share a tag, and 0 is used without a channel.
					slotId = (sc.getCardTerminal().getName().hashCode() + sc.getSlotNumber()) & 0xff;					
				}
				
				String s = HexString.hexifyByte(slotId);
				s = s.concat(" ");
				s = s.concat(APDUFormatter.commandAPDUToString(capdu));
				tracer.trace(source, GPTracer.LogLevel.INFO, s);
				
			}else{
				traceCommandAPDUPlain(sc, capdu);
			}
		}
	}

	
	/**
	 *  Trace a response APDU, only if no format is set
	 */
	public void traceResponseAPDU(SlotChannel sc, ResponseAPDU rapdu) 
	{
		// With a format set, responses are not traced at all, so the output holds only command
		// bytes.
		if(tracer.isTraceEnabled(source, GPTracer.LogLevel.INFO) && format.length() == 0){
			String s = APDUFormatter.responseAPDUToString(rapdu);
			tracer.trace(source, GPTracer.LogLevel.INFO, s);
		}		
	}
	
	
	/**
	 *  Trace the ATR, prefixed with the slot id
	 */
	public void traceAnswerToReset(SlotChannel sc, CardID cardID) 
	{
		if(tracer.isTraceEnabled(source, GPTracer.LogLevel.INFO)){
			int slotId = 0;
			
			if(sc != null){
				slotId = (sc.getCardTerminal().getName().hashCode() + sc.getSlotNumber()) & 0xff;
			}
			String s = HexString.hexifyByte(slotId);
			s = s.concat(" ATR: " + HexString.hexifyByteArray(cardID.getATR()));
			tracer.trace(source, GPTracer.LogLevel.INFO, s);
		}		
	}	
	
}
