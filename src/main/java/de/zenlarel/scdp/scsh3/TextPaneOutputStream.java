package de.zenlarel.scdp.scsh3;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.swing.JTextArea;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The TextPaneOutputStream class enables the user to use an output stream
 * as destination for output.
 * This class uses a separate thread in order to collect output and then apply
 * the collected changes.
 */
public class TextPaneOutputStream extends ByteArrayOutputStream implements Runnable
{
	/**
	 * Target of the output stream
	 */
	private JTextArea textPane;
	
	/**
	 * Text attributes (color, font, ...)
	 */
	private SimpleAttributeSet as;

	/**
	 * Called before each block of text is appended.
	 */
	private TextPaneAppendListener tpal = null;
	
	/**
	 * Create a new TextPaneOutputStream from a JTextArea and a
	 * color that should be used as text color.
	 * 
	 * @param ep target for output
	 * @param color text color
	 */
	public TextPaneOutputStream(JTextArea ep, Color color) 
	{
		this.textPane = ep;
		this.as = new SimpleAttributeSet();
		StyleConstants.setForeground(as, color);
		// The flush thread runs until it is interrupted or fails; its loop has no other exit. As a
		// daemon it does not keep the program running.
		Thread t = new Thread(this, "TextPaneFlush");
		t.setDaemon(true);
		t.start();
	}
	
	public void setTextPaneAppendListener(TextPaneAppendListener tpal)
	{
		this.tpal = tpal;
	}
	
	@Override
	public void write(byte[] b, int off, int len) 
	{
		// Writes, flush and the drain in run all lock textPane, the monitor that run waits on.
		synchronized(textPane) {
			super.write(b, off, len);
		}
	}

	@Override
	public void write(int b)
	{
		synchronized(textPane) {
			super.write(b);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		synchronized(textPane) {
			super.write(b);
		}
	}

	@Override
	public void flush() 
	{
		synchronized(textPane) {
			textPane.notifyAll();
		}
	}

	@Override
	public void run() 
	{
		try {
			while(true) {
				// Sleeping 100 ms gathers bursts of writes into one insert.
				Thread.sleep(100);
				String str;
				synchronized(textPane) {
					// Waits only when the buffer is empty. After that, new output stays buffered
					// until flush() is called.
					if(this.size() == 0) {
						textPane.wait();
					}
					try {
						str = this.toString("UTF-8");
					} catch (UnsupportedEncodingException uee) {
						str = this.toString();
					}
					// Reset inside the lock, so no write can land between toString and reset and
					// be lost.
					this.reset();
				}
				Document doc = textPane.getDocument();
				try {
					if(tpal != null)
						tpal.textAppended();
					doc.insertString(doc.getLength(), str, as);
					textPane.setCaretPosition(doc.getLength());
				} catch (Exception e) {
					// ignore
				}
			}
		} catch (Exception e) {
			// thread terminated
		}
	}


}
