package de.zenlarel.scdp.scsh3;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and JavaScript files (*.js)
 */
public class JSFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".js");
	}

	@Override
	public String getDescription() {
		return "JavaScript files (*.js)";
	}
}
