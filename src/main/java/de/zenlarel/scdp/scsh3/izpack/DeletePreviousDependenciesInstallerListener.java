/*
 * IzPack installer listener that, just before the packs are installed, deletes entries in the
 * install path's scsh3/lib directory whose names fully match one of a fixed list of patterns. Only
 * beforePacks acts on files; afterInstallerInitialization only prints a line, and the other
 * callbacks are empty.
 */
package de.zenlarel.scdp.scsh3.izpack;

import com.izforge.izpack.Pack;
import com.izforge.izpack.PackFile;
import com.izforge.izpack.event.InstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.File;
import java.util.regex.Pattern;

public class DeletePreviousDependenciesInstallerListener implements
		InstallerListener {
	// File names in scsh3/lib that are removed before the packs are installed
	private String[] libRegexes = new String[] { "activation(.*)jar", "bcpkix-jdk15on(.*)jar",
			"bcprov-jdk15on(.*)jar", "commons-logging-api(.*)jar",
			"javax\\.xml\\.soap-api(.*)jar", "libopensc-PKCS11(.*)",
			"log4j(.*)jar", "mimepull(.*)jar", "ocf-cc(.*)jar", "ocf(.*)jar",
			"opensc-java(.*)jar", "opensc-PKCS11(.*)dll", "rhino(.*)jar",
			"saaj-impl(.*)jar", "scdp4j(.*)jar", "slf4j(.*)jar",
			"smartcardhsmprovider(.*)jar", "stax(.*)jar", "scsh-mods(.*).unpacked", "scsh3.jar"};

	/**
	 * Pattern.matches needs the whole name to match: "log4j-1.2.17.jar" matches "log4j(.*)jar",
	 * but "mylog4j.jar" does not. The first matching pattern ends the scan.
	 */
	private boolean matchesLibRegex(String name) {
		for (String regex : libRegexes) {
			if (Pattern.matches(regex, name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void afterDir(File dir, PackFile packFile) throws Exception {

	}

	@Override
	public void afterFile(File file, PackFile packFile) throws Exception {

	}

	@Override
	public void afterInstallerInitialization(AutomatedInstallData aid)
			throws Exception {
		System.out.println("afterInstallerInitiliazation");
	}

	@Override
	public void afterPack(Pack pack, Integer index,
			AbstractUIProgressHandler handler) throws Exception {

	}

	@Override
	public void afterPacks(AutomatedInstallData aid,
			AbstractUIProgressHandler handler) throws Exception {

	}

	@Override
	public void beforeDir(File dir, PackFile packFile) throws Exception {

	}

	@Override
	public void beforeFile(File file, PackFile packFile) throws Exception {

	}

	@Override
	public void beforePack(Pack pack, Integer index,
			AbstractUIProgressHandler handler) throws Exception {

	}

	@Override
	public void beforePacks(AutomatedInstallData aid, Integer packCount,
			AbstractUIProgressHandler handler) throws Exception {

		String installPath = aid.getInstallPath();
		// With no install path, or no existing lib directory, nothing is deleted.
		if (installPath == null) {
			return;
		}
		File libDir = new File(installPath + "/scsh3/lib/");
		if (!libDir.exists()) {
			return;
		}
		// listFiles gives null on an I/O error or when the path is not a directory.
		File[] libFiles = libDir.listFiles();
		if (libFiles == null) {
			return;
		}
		for (File file : libFiles) {
			if (matchesLibRegex(file.getName())) {
				// delete removes a directory only if it is empty; an entry that cannot be deleted
				// stays, and the loop goes on.
				file.delete();
			}
		}
	}

	@Override
	public boolean isFileListener() {
		return false;
	}
}
