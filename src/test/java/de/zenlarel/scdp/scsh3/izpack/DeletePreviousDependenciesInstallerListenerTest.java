package de.zenlarel.scdp.scsh3.izpack;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.izforge.izpack.installer.AutomatedInstallData;

public class DeletePreviousDependenciesInstallerListenerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void beforePacksDeletesOldDependenciesAndKeepsOtherFiles() throws Exception {
		File lib = new File(tmp.getRoot(), "scsh3/lib");
		lib.mkdirs();
		for (String name : new String[] { "rhino-1.7.jar", "scdp4j.jar", "ocf-cc-1.0.jar", "keep.txt", "rhino-1.7.jar.bak" }) {
			Files.write(new File(lib, name).toPath(), new byte[] { 1 });
		}

		// The installer constructs its AutomatedInstallData once per JVM
		AutomatedInstallData aid = new AutomatedInstallData();
		aid.setInstallPath(tmp.getRoot().getAbsolutePath());
		new DeletePreviousDependenciesInstallerListener().beforePacks(aid, 1, null);

		String[] left = lib.list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("keep.txt", "rhino-1.7.jar.bak"), Arrays.asList(left));
	}
}
