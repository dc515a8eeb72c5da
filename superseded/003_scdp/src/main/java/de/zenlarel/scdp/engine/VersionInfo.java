package de.zenlarel.scdp.engine;

/**
 * This class contains version information on the current release.
 */
public class VersionInfo {
	
	/* The following numbers determine the version number */
	
	public static int MAJOR = 3;
	public static int MINOR = 12;
	public static int BUILD = 0;

	public static final String SYSTEMIDBASE = "1.3.6.1.4.1.24991.1";

	public static final int RTE_ENGINE	  = 0;
	public static final int RTE_SCSH3     = 1;
	public static final int RTE_GUISHELL  = 2;
	public static final int RTE_ECLIPSE   = 3;
	public static final int RTE_SERVER    = 4;

	
	public final static String COPYRIGHT = "(c) 2005-2021 Example Vendor GmbH, Sampletown, Germany (www.vendor.example)";
	
	// Take the version from the package manifest, if present
	static {
        // Example: specification version "3.12" with implementation version "5" gives 3, 12 and 5.
        // If either value is missing, or the specification version has no dot after its first
        // character, the defaults stay.
        Package p = VersionInfo.class.getPackage();
        String spec = p.getSpecificationVersion();
        String rev = p.getImplementationVersion();
        if ((spec != null) && (rev != null)) {
        	int ofs;
        	if ((ofs = spec.indexOf('.')) > 0) {
        		MAJOR = Integer.parseInt(spec.substring(0, ofs));
        		// Everything after the first dot is parsed as a single number, so "3.12.1" throws
        		// NumberFormatException during class initialisation.
        		MINOR = Integer.parseInt(spec.substring(ofs + 1));
        		BUILD = Integer.parseInt(rev);
        	}
        }
	}
	
	public static String getVersion()
	{
		// The leading empty string makes + concatenate the numbers instead of adding them, giving
		// for example "3.12.0".
		return "" + MAJOR + "." + MINOR + "." + BUILD; 
	}

	public static String getBanner()
	{
		return "Smart Card Shell Scripting Engine (scdp4j) " + getVersion() + "\n" +
				"----------------------------------------------------------------------------\n" +
				COPYRIGHT + "\n" +
				"Enter 'help' for a command overview or 'quit' to close the shell\n\n";
	}

}
