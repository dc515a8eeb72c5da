package de.zenlarel.scdp.engine;

import java.io.File;

/**
 * Locates resources by name in the user's workspace, then in the system directory
 *
 */
public class FileResourceLocatorFS {

	private File sysDir;
	private File userDir;

	/**
	 * Create a locator
	 * 
	 * @param sysDir the system (installation) directory
	 * @param userDir the workspace
	 */
	public FileResourceLocatorFS(File sysDir, File userDir) {
		this.sysDir = sysDir;
		this.userDir = userDir;
	}

	/**
	 * Return the directories searched, workspace first
	 * 
	 * @return the directories
	 */
	public File[] getDirectories() {
		return new File[] { userDir, sysDir };
	}

	/**
	 * Locate an existing file
	 * 
	 * @param name the relative file name
	 * @return the file or null if it exists in neither directory
	 */
	public File locate(String name) {
		for (File dir : getDirectories()) {
			File f = new File(dir, name);
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}
}
