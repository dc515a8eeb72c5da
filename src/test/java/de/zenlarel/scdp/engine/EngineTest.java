/*
 * Runs short scripts through the Engine prepared by ScriptTestSupport and compares what they
 * print. The cases cover print and ByteString formatting, GPError reporting, script and module
 * loading, setup scripts, background tasks and tracing through SLF4J.
 */
package de.zenlarel.scdp.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.mozilla.javascript.RhinoException;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import de.zenlarel.scdp.js.GPTracer.LogLevel;

public class EngineTest extends ScriptTestSupport {

	@Test
	public void printWritesArgumentsAndByteStringsAsHexDump() throws Exception {
		String s = run("print('a', 1, true); print(new ByteString('41 42 0A', HEX));");
		// A ByteString prints as a hex dump: offset 0000, the bytes padded to a fixed column, then
		// their characters with 0A shown as a dot.
		assertEquals("a 1 true\n0000  41 42 0A                                         AB.\n", s);
	}

	@Test
	public void byteStringConvertsHexAndOidText() throws Exception {
		String s = run("var b = new ByteString('a0000001510000', HEX);"
				+ "print(b.toString(HEX), b.toString());"
				+ "var o = new ByteString('1.2.840.10045.3.1.7', OID);"
				+ "print(o.toString(HEX), o.toString(OID));"
				+ "print(new ByteString('2.999.1', OID).toString(OID));");
		// Lowercase hex comes back uppercase, toString() without a format also gives hex, and OID
		// text converts to its encoded bytes and back, including the arc 2.999.
		assertEquals("A0000001510000 A0000001510000\n2A8648CE3D030107 1.2.840.10045.3.1.7\n2.999.1\n", s);
	}

	@Test
	public void wrongCallRaisesCatchableGPError() throws Exception {
		String s = run("try { new ByteString('0', HEX); } catch (e) { print(e instanceof GPError, e.className, e.error, e.reason, e.message); }"
				+ "try { new ByteString('00'); } catch (e) { print(e.className, e.error, e.reason, e.message); }"
				+ "try { new ByteString(1, HEX); } catch (e) { print(e.error, e.reason, e.message); }");
		// An odd digit count, a missing format argument and a non-string first argument each give
		// their own error, reason and message.
		assertEquals("true ByteString 16 0 Odd number of hexadecimal digits\n"
				+ "ByteString 2 1 Too few arguments\n"
				+ "16 0 Expected string argument\n", s);
	}

	@Test
	public void uncaughtGPErrorIsPrintedWithFileAndLine() throws Exception {
		try {
			// The bad hex sits on the second line, so the reported location must be test.js#2.
			run("var a = 1;\nnew ByteString('XY', HEX);\n");
			fail();
		} catch (RhinoException re) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Engine.printRhinoExceptionMessage(re, new PrintStream(bos, true));
			String msg = bos.toString("UTF-8");
			assertTrue(msg, msg.startsWith("GPError: Invalid hexadecimal digit in XY (ByteString/16/0) ("));
			assertTrue(msg, msg.contains("test.js#2)"));
		}
	}

	@Test
	public void jsScriptExecutesFileInNewDynamicScope() throws Exception {
		File inc = write("sub/inc.js", "var answer = 6 * 7;");
		String s = run("var scope = JsScript.newDynamicScope('Shell');"
				+ "var script = new JsScript('" + inc.getPath() + "');"
				+ "script.execute(scope, '" + inc.getParent() + "');"
				+ "print(scope.answer, typeof answer);");
		// The included file's variable lands in the new scope, not in the calling script's global
		// scope.
		assertEquals("42 undefined\n", s);
	}

	@Test
	public void launchRunsCommonJSModuleWithRequire() throws Exception {
		write("lib/calc.js", "exports.square = function(x) { return x * x; };");
		write("app/main.js", "var calc = require('../lib/calc'); print('main', calc.square(7), require.main === module);");
		// launch resolves app/main against the workspace root, and require resolves ../lib/calc
		// relative to the module that calls it.
		String s = run("launch('app/main');");
		assertEquals("main 49 true\n", s);
	}

	@Test
	public void configScriptInWorkspaceRunsBeforeScripts() throws Exception {
		File ws = tmp.newFolder("workspace");
		write("workspace/config.js", "var configured = 'by config.js'; function greet() { return 'hello'; }");
		// Uses a workspace folder separate from the root; config.js placed there is run by
		// executeSetupScript, and its definitions stay visible to a later script run in a fresh
		// Shell.
		engine.setFileResourceLocator(new FileResourceLocatorFS(tmp.getRoot(), ws));
		engine.executeSetupScript("config.js");
		assertEquals("by config.js hello\n", run("print(configured, greet());"));
	}

	@Test
	public void taskRunsInBackgroundAndPassesMessages() throws Exception {
		// The worker waits up to 5000 ms for a message and posts back its double; both wait loops
		// stop at one shared five-second deadline.
		String s = run("var worker = { run: function(task) { var m = task.poll(5000); task.post(m * 2); } };"
				+ "var t = new Task(worker);"
				+ "print(t.status); t.start(); t.post(21);"
				+ "var deadline = Date.now() + 5000; var r = null;"
				+ "while (r == null && Date.now() < deadline) r = t.poll(100);"
				+ "while (t.status == 'running' && Date.now() < deadline) java.lang.Thread.sleep(10);"
				+ "print(r, t.status);"
				+ "var f = new Task({ run: function(task) { throw new Error('broken'); } }); f.start();"
				+ "while (f.status != 'failed' && Date.now() < deadline) java.lang.Thread.sleep(10);"
				+ "print(f.status); t.dispose(); f.dispose();"
				+ "try { new Task({}).start(); } catch (e) { print(e.error); }");
		// Status is created before start and passed after run returns, a thrown error gives
		// failed, and starting a task whose object has no run function raises error 16.
		assertEquals("created\n42 passed\nfailed\n16\n", s);
	}

	@Test
	public void traceReachesSlf4jThroughAdapter() throws Exception {
		Logger logger = (Logger)LoggerFactory.getLogger("APDU");
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		appender.start();
		logger.addAppender(appender);

		// The adapter with limit 8 cuts each message to 8 characters, so 00A4040000 long text is
		// logged as 00A40400.
		engine.setTracer(new GPTracerSLFAdapter(8));
		engine.setTraceLevel("APDU", LogLevel.INFO);
		assertTrue(engine.trace("APDU", LogLevel.INFO, "00A4040000 long text"));
		// With the level set to INFO, DEBUG is disabled and trace returns false without logging.
		assertTrue(!engine.isTraceEnabled("APDU", LogLevel.DEBUG));
		assertTrue(!engine.trace("APDU", LogLevel.DEBUG, "hidden"));

		List<ILoggingEvent> events = appender.list;
		assertEquals(1, events.size());
		assertEquals("00A40400", events.get(0).getFormattedMessage());
	}
}
