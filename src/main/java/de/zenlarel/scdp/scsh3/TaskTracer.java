/*
 * Collects trace lines for a task in a Swing PlainDocument, each stamped with milliseconds since
 * the last mark. Every level is reported as enabled, and setTraceLevel changes nothing. mark swaps
 * in a new document, so a document fetched earlier from getDocument gets no further lines. copy
 * returns the current document's full text.
 */
package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.js.GPTracer;

import java.util.Date;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class TaskTracer implements GPTracer
{
	private long startTime;
	private PlainDocument document;
	
	public TaskTracer()
	{
		mark();
	}

	public Document getDocument()
	{
		return document;
	}

	private void append(String str)
	{
		int ofs = document.getLength();
		try {
			document.insertString(ofs, str, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isTraceEnabled(String source, LogLevel logLevel)
	{
		return true;
	}

	public void setTraceLevel(String clazzName, LogLevel logLevel)
	{
		// Level is not changed
	}

	public boolean trace(String clazzName, LogLevel logLevel, Object obj)
	{
		Date now = new Date();
		long elapsed = now.getTime() - startTime;
		// A message logged at level INFO 1500 ms after mark becomes "1500 INFO message".
		String msg = elapsed + " " + logLevel.name() + " " + obj.toString() + "\n";
		
		append(msg);
		
		return true;
	}

	public void mark()
	{
		document = new PlainDocument();
		Date now = new Date();
		startTime = now.getTime();
		
		append("Trace starts at " + now + "\n");
	}


	public String copy()
	{
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			return "";
		}
	}

}
