package de.zenlarel.scdp.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;

/**
 * Base of the script tests: an Engine set up as ScriptRunner sets it up, with the temporary
 * folder as workspace, and scripts run in a fresh Shell scope as ScriptRunner.runScript does.
 */
public abstract class ScriptTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Engine engine;
	protected ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void setUpEngine() throws IOException {
		Security.addProvider(new BouncyCastleProvider());
		engine = new Engine();
		engine.setFileResourceLocator(new FileResourceLocatorFS(tmp.getRoot(), tmp.getRoot()));
		engine.setTracePrintStream(new PrintStream(out, true));
	}

	protected File write(String name, String content) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected Shell newShell() {
		Shell shell = (Shell)engine.newDynamicScope("Shell");
		shell.setOutputStream(new PrintStream(out, true));
		engine.initializeModule(shell);
		return shell;
	}

	/**
	 * Run the script text from a file test.js in the workspace and return its result
	 */
	protected Object exec(String script) throws Exception {
		return exec("test.js", script);
	}

	/**
	 * Run the script text from a file of the given name in the workspace and return its result
	 */
	protected Object exec(String name, String script) throws Exception {
		File f = write(name, script);
		Context cx = Context.enter();
		try {
			return engine.executeScript(cx, newShell(), f.getPath());
		} finally {
			Context.exit();
		}
	}

	/**
	 * Run the script text as exec does and return what it printed
	 */
	protected String run(String script) throws Exception {
		exec(script);
		return out.toString("UTF-8");
	}
}
