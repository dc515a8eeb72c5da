package de.zenlarel.scdp.scsh3;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * Always accepts directories so the chooser can still navigate into them. Files are accepted only
 * when the pattern matches the whole name.
 */
public class FileNameRegexFilter extends FileFilter {

	private String description;
	private Pattern pattern;
	
	public FileNameRegexFilter(String desc, Pattern pat) {
		description = desc;
		pattern = pat;
	}
	
	/**
	 * Whether the given file is accepted by this filter.
	 */
	public boolean accept(File f) {
		if(f.isDirectory()) {
			return true;
		}
		Matcher m = pattern.matcher(f.getName());
		return m.matches();
	}
    
	/** 
	 * The description of this filter.
	 */
	public String getDescription() {
		return description;
	}
	
}
