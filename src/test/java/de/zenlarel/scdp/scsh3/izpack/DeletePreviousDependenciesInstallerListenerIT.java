package de.zenlarel.scdp.scsh3.izpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installer built by mvn package (target/scsh3-installer.jar) unattended over an
 * installation of the previous version.
 */
public class DeletePreviousDependenciesInstallerListenerIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installerDeletesOldDependenciesBeforeInstalling() throws Exception {
		File lib = new File(tmp.getRoot(), "scsh3/lib");
		lib.mkdirs();
		for (String name : new String[] { "rhino-1.7.jar", "scdp4j.jar", "keep.txt" }) {
			Files.write(new File(lib, name).toPath(), new byte[] { 1 });
		}

		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dinstall.dir=" + tmp.getRoot(), "-jar", "target/scsh3-installer.jar",
				"-direct", "-mediadir", "target", "src/main/izpack/auto-install.xml").inheritIO().start();
		assertEquals(0, p.waitFor());

		// The new rhino-1.7.14.jar matches the listener's "rhino(.*)jar" too: it is left only
		// because the listener ran before the pack was written.
		List<String> expected = new ArrayList<>(Arrays.asList(new File("target/lib").list()));
		expected.add("keep.txt");
		expected.sort(null);
		String[] left = lib.list();
		Arrays.sort(left);
		assertEquals(expected, Arrays.asList(left));
		assertTrue(new File(tmp.getRoot(), "scsh3/scsh3.jar").isFile());
	}
}
