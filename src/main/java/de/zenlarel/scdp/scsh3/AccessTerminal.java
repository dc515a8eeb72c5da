/*
 * Provides a script-visible access terminal. A JavaScript constructor builds a Swing panel with a
 * traffic light, a PIN field and a 4-by-3 keypad, then hands it to the shell window. The new
 * object listens to every keypad button, so key presses edit the PIN text that scripts read and
 * clear through getPIN and clearPIN. Script calls to off, green and red go straight to the traffic
 * light. The light and the PIN field are set only by the constructor, so the script methods need
 * an object made with new.
 */
package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.utils.ArgChecker;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class AccessTerminal extends ScriptableObject implements ActionListener {

	private static final long serialVersionUID = -3776013073299653203L;

	public static final String clazzName = "AccessTerminal";

	private TrafficLight trafficLight = null;
	private JTextField pinentry = null;
	
	@Override
	public String getClassName() {
		return clazzName;
	}
	
	@SuppressWarnings("unused")
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctor, boolean inNewExpr) {
		// Rhino's reportError throws, so calling AccessTerminal() without new stops here.
		if (!inNewExpr) {
			Context.reportError("AccessTerminal() can not be called as function");
		}
		// Exactly zero arguments are accepted.
		ArgChecker.checkRange(ctor, clazzName, args, 0, 0);
		AccessTerminal terminal = new AccessTerminal();
		JPanel wholePanel = new JPanel();
		wholePanel.setLayout(new BorderLayout());
		wholePanel.add(new JLabel("Access Terminal"), BorderLayout.NORTH);
		terminal.trafficLight = new TrafficLight();
		wholePanel.add(terminal.trafficLight, BorderLayout.CENTER);
		
		JPanel pinPanel = new JPanel();
		pinPanel.setLayout(new GridLayout(2, 1));
		terminal.pinentry = new JTextField();
		Font font = new Font("Monospaced", Font.BOLD, 32);
		terminal.pinentry.setFont(font);
		
		pinPanel.add(terminal.pinentry);
		

		JPanel keypad = new JPanel();
		// Four rows of three hold the digits 1 to 9, then C, 0 and the enter key, in the order the
		// buttons are added below.
		keypad.setLayout(new GridLayout(4, 3));
		
		for (int i = 1; i <= 9; i++) {
			JButton b = new JButton(String.valueOf(i));
			b.addActionListener(terminal);
			keypad.add(b);
		}	
		JButton button = new JButton("C");
		button.addActionListener(terminal);
		keypad.add(button);
		button = new JButton("0");
		button.addActionListener(terminal);
		keypad.add(button);
		button = new JButton("<-'");
		button.addActionListener(terminal);
		keypad.add(button);
		
		pinPanel.add(keypad);
		wholePanel.add(pinPanel, BorderLayout.SOUTH);
		
		GUIShell.instance.setOutline(wholePanel, clazzName);
		return terminal;
	}

	public void jsFunction_off() {
		trafficLight.off();
	}
	
	public void jsFunction_green() {
		trafficLight.green();
	}
	
	public void jsFunction_red() {
		trafficLight.red();
	}

	public String jsFunction_getPIN() {
		return pinentry.getText();
	}
	
	public void jsFunction_clearPIN() {
		pinentry.setText("");
	}
	
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		String value = pinentry.getText();
		if (cmd == "C") {
			value = "";
		} else if (cmd == "<-'") {
			/* Nothing to do, already copied */
		} else {
			// Any digit button appends its label, so "12" followed by a press of 3 becomes "123".
			value = value + cmd;
		}
		pinentry.setText(value);
	}

	

}
