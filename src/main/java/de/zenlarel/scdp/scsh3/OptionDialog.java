/*
 * Modal input dialog that stores the user's answer for getResult. setSelection and setFileFilter
 * add an editable choice list and a Browse button, and both must be called before show. show adds
 * a text or password field when there is a default value but no list, then blocks until OK or
 * Cancel hides the dialog. OK stores "OK" when there is neither a list nor a default, the password
 * characters as a CharBuffer, or else the field or list text. Cancel, or closing the window,
 * leaves null.
 */
package de.zenlarel.scdp.scsh3;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.CharBuffer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class OptionDialog implements ActionListener {

	private JDialog dialog;
	private JComboBox comboBox;
	private JTextField textField;
	private JButton ok;
	private JButton cancel;
	private JButton browse;
	
	private String defaultValue;
	private CharSequence result = null;
	private FileFilter fileFilter;
	
	
	public OptionDialog(Frame parent, String message) {
		this(parent, message, null);
	}
	
	public OptionDialog(Frame parent, String message, String defaultValue) {
		this.defaultValue = defaultValue;
		dialog = new JDialog(parent, "Configuration Option", true);
		// Appears 100 pixels right of and below the parent's top-left corner.
		dialog.setLocation(parent.getLocation().x + 100, parent.getLocation().y + 100);
		dialog.setMinimumSize(new Dimension(300, 100));
		JPanel panel = new JPanel(new BorderLayout(10,10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.setContentPane(panel);
		JLabel label = new JLabel(message);
		dialog.add(label, BorderLayout.NORTH);
		
		JPanel sub = new JPanel();
		
		ok = new JButton("OK");
		ok.setActionCommand("ok");
		ok.addActionListener(this);
		sub.add(ok);
		// Pressing Enter in the dialog triggers OK.
		dialog.getRootPane().setDefaultButton(ok);
		
		cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		sub.add(cancel);
		
		dialog.add(sub, BorderLayout.SOUTH);
	}
	
	public void setSelection(String[] selection) {
		comboBox = new JComboBox(selection);
		comboBox.setEditable(true);
		// A null default clears the list's selection; only an empty default leaves the first
		// choice selected.
		if(!"".equals(defaultValue)) {
			comboBox.setSelectedItem(defaultValue);
		}
		dialog.add(comboBox, BorderLayout.CENTER);
	}
	
	public void setFileFilter(FileFilter filter) {
		this.fileFilter = filter;
		browse = new JButton("Browse...");
		browse.setActionCommand("browse");
		browse.addActionListener(this);
		dialog.add(browse, BorderLayout.EAST);
		// The minimum width grows from 300 to 500 once Browse is added.
		dialog.setMinimumSize(new Dimension(500, 100));
	}
	
	public void show() {
		if (comboBox == null && defaultValue != null) {
			if (defaultValue.startsWith("*")) {
				// The password field starts empty; the default value only decides the field type.
				textField = new JPasswordField();
			} else {
				textField = new JTextField(defaultValue);
			}
			dialog.add(textField, BorderLayout.CENTER);
		}
		dialog.pack();
		// The dialog is modal, so setVisible blocks until actionPerformed hides it.
		dialog.setVisible(true);
	}

	/**
	 * The chooser opens in the default path if it is a directory, otherwise in its parent, and
	 * without a default path in the user's default directory.
	 */
	private void selectFile() {
		JFileChooser chooser;
		File file = null;
		File dir = new File((defaultValue == null) ? "" : defaultValue);
		if(dir.isDirectory()) {
			file = dir;
		} else {
			file = dir.getParentFile();
		}
		
		if(file != null) {
			chooser = new JFileChooser(file);
		} else {
			chooser = new JFileChooser();
		}
		chooser.setFileFilter(fileFilter);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		
		int returnValue = chooser.showDialog(dialog, "Select");
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			String newSelection = chooser.getSelectedFile().getAbsolutePath();
			if(textField != null) {
				textField.setText(newSelection);
			} else {
				comboBox.setSelectedItem(newSelection);
			}
		}	
	}
	
	public void actionPerformed(ActionEvent e) {
		if ("browse".equals(e.getActionCommand())) {
			selectFile();
		} else if ("cancel".equals(e.getActionCommand())) {
			result = null;
			dialog.setVisible(false);
		} else if ("ok".equals(e.getActionCommand())) {
			if (comboBox == null && defaultValue == null) {
				result = "OK";
			} else if (textField != null) {
				if (textField instanceof JPasswordField) {
					// Wrapping the char array instead of making a String lets the caller overwrite
					// the entered characters.
					result = CharBuffer.wrap(((JPasswordField)textField).getPassword());
				} else {
					result = textField.getText();
				}
			} else {
				// An editable list without a choice yields an empty input.
				result = (comboBox.getSelectedItem() == null) ? "" : comboBox.getSelectedItem().toString();
			}
			dialog.setVisible(false);
		}
	}
	
	public CharSequence getResult() {
		return result;
	}
}
