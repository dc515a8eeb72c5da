/*
 * Starts ScriptRunner in a separate JVM with this test's class path, the temporary folder as
 * working directory and the script names as arguments. It then checks the exit code and the
 * combined output. One case configures a simulated reader through opencard.properties; the other
 * runs without that file.
 */
package de.zenlarel.scdp.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ScriptRunner as its user does, in a process whose working directory holds the scripts
 */
public class ScriptRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String name, String content) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Standard error is merged into the output and read to its end before waitFor, so the child
	 * cannot block on a full pipe; the output also serves as the assertion message.
	 */
	private String runScripts(int expectedExit, String... scripts) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ScriptRunner.class.getName()));
		cmd.addAll(Arrays.asList(scripts));
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, expectedExit, p.waitFor());
		return output;
	}

	@Test
	public void runsScriptsOnTheConfiguredStandInReader() throws Exception {
		// Configures a simulated terminal named SimGP with the given key for the child JVM.
		write("opencard.properties", "OpenCard.terminals = stubs.card.SimulatedCardTerminalFactory|SimGP|404142434445464748494A4B4C4D4E4F\n");
		write("a.js", "var card = new Card('SimGP'); print('a opened', card);");
		write("b.js", "print('b runs'); new Card('Other');");
		write("c.js", "print('c runs');");

		// Exit code 1: b.js fails on an unknown reader, and c.js never runs.
		String output = runScripts(1, "a.js", "b.js", "c.js");
		assertTrue(output, output.contains("ATR: 3B80800101"));
		assertTrue(output, output.contains("a opened [object Card]"));
		assertTrue(output, output.contains("GPError: Card reader Other not found (Card/23/0) (b.js#1)"));
		assertFalse(output, output.contains("c runs"));
		assertFalse(output, output.contains("default OpenCard configuration"));
	}

	@Test
	public void buildsDefaultConfigurationWithoutProperties() throws Exception {
		write("a.js", "print('a runs');");
		write("b.js", "print('b runs');");

		// Without opencard.properties a default configuration is created; PC/SC terminal creation
		// reports an exception, yet both scripts run and the exit code is 0.
		String output = runScripts(0, "a.js", "b.js");
		assertTrue(output, output.contains("Creating a default OpenCard configuration"));
		assertTrue(output, output.contains("Exception creating PC/SC card terminals"));
		assertTrue(output, output.contains("a runs\n"));
		assertTrue(output, output.contains("b runs\n"));
	}
}
