/*
 * Holds the engine's build number as major, minor and revision constants.
 */
package de.zenlarel.scdp.engine;

public interface BuildInfo {

	int	MAJOR		= 3;
	int	MINOR		= 7;
	int	REVISION	= 1062;
	
} // class BuildInfo
