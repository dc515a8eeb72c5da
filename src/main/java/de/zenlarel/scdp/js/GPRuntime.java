package de.zenlarel.scdp.js;

/**
 * Services of the runtime environment that host classes need
 *
 */
public interface GPRuntime {

	/**
	 * Map a file name onto the file system. A relative name is resolved against the directory of
	 * the running script, then the workspace, then the system directory.
	 * 
	 * @param name the file name
	 * @param mode 6 for a file that must exist, 2 for a file in an existing directory
	 * @return the absolute path or null if the name can not be mapped
	 */
	public String mapFilename(String name, int mode);
}
