package de.zenlarel.scdp.engine;

/**
 * A little class to encapsulate the currently defined version number of the package
 * 
 * Version numbers are taken from the correspending package information in the manifest
 * by this class.
 *
 */
public class VersionInfo {
	/**
	 * Major version number
	 */
	public static int MAJOR = 3;
	
	/**
	 * Minor version number
	 */
	public static int MINOR = 12;
	
	/**
	 * Build number
	 */
	public static int BUILD = 0;

	/**
	 * Base of general system identifier
	 */
	public final static String SYSTEMIDBASE = "1.3.6.1.4.1.24991.1";

	/**
	 * Runtime environment identifiers
	 */
	public final static int RTE_ENGINE = 0;
	public final static int RTE_SCSH3  = 1;
	public final static int RTE_GUISHELL  = 2;
	public final static int RTE_ECLIPSE  = 3;
	public final static int RTE_SERVER   = 4;

	/**
	 * Information about authors and copyright holders
	 */
	public final static String COPYRIGHT = "(c) 2005-2016 Example Vendor Ltd, Sampletown "
											+ "(www.vendor.example)";
	
	static {
		Package p = VersionInfo.class.getPackage();

		String spec = p.getSpecificationVersion();
		String rev  = p.getImplementationVersion();
		
		// Manifest values replace the defaults only when both are present and the dot is not the
		// first character. For example, spec "3.12" with rev "7" gives 3.12.7. A spec such as
		// "3.12.1" makes parseInt throw, and class initialisation then fails.
		if (spec != null && rev != null){
			int ofs = spec.indexOf('.');
			if (ofs > 0){
				MAJOR = Integer.parseInt(spec.substring(0, ofs));
				MINOR = Integer.parseInt(spec.substring(ofs + 1));
				BUILD = Integer.parseInt(rev);
			}
		}
	}
	
	/**
	 * Get the version
	 * 
	 * @return String	the version as major.minor.build
	 */
	public static String getVersion(){
		// The leading "" forces string concatenation instead of integer addition.
		return "" + MAJOR + "." + MINOR + "." + BUILD;
	}
	
	/**
	 * Create a banner that can be used on greeting
	 * 
	 * @return String,	the banner
	 */
	public static String getBanner(){
		
		return "Smart Card Shell Scripting Engine (scdp4j) " + getVersion() + "\n"
				+ "----------------------------------------------------------------------------" + "\n"
				+ COPYRIGHT + "\n"
				+ "Enter 'help' for a command overview or 'quit' to close the shell\n\n"
				;
	}
}
