package de.zenlarel.scdp.engine;

import java.io.File;

/**
 * The directory against which relative file names of a running script are resolved
 *
 */
public class FileResourceContextFS {

	private File dir;

	/**
	 * Create a context
	 * 
	 * @param dir the directory
	 */
	public FileResourceContextFS(File dir) {
		this.dir = dir;
	}

	public File getDirectory() {
		return dir;
	}
}
