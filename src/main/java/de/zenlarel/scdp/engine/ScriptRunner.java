/*
 * Sets up and runs the scripting engine from the command line, then executes each argument as a
 * script. main calls initialiseScriptingFramework first, because it alone creates the engine that
 * runScript needs. It then calls initialiseOCF to start the smart card framework and runs the
 * scripts in order, stopping at the first failure. Finally it shuts the framework down and exits
 * with 0 or 1. Script output and trace output go to the process standard output, and Rhino errors
 * go to standard error.
 */
package de.zenlarel.scdp.engine;

import de.zenlarel.opencard.factory.GlobalPlatformCardServiceFactory;
import de.zenlarel.opencard.factory.IsoCardServiceFactory;
import de.zenlarel.opencard.factory.RemoteClientCardServiceFactory;
import de.zenlarel.opencard.factory.SmartCardHSMCardServiceFactory;
import de.zenlarel.opencard.terminal.smartcardio.SmartCardIOFactory;

import java.io.File;
import java.io.PrintStream;
import java.security.Security;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.opt.util.PassThruCardServiceFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

public class ScriptRunner {

	/**
	 * Null until initialiseScriptingFramework assigns it, so getEngine and runScript depend on
	 * that call having happened.
	 */
	private Engine engine;

	private PrintStream out;
	private PrintStream err;

	public ScriptRunner() {
		this.out = System.out;
		this.err = System.err;
	}

	/**
	 * Return the engine, once initialiseScriptingFramework has created it
	 * 
	 * @return the engine
	 */
	public Engine getEngine() {
		return engine;
	}

	/**
	 * Both the message and the stack trace go to the standard output stream, not to err.
	 */
	public void log(String msg, Throwable t) {
		this.out.println(msg);
		t.printStackTrace(this.out);
	}


	/**
	 * If the OpenCard properties cannot be loaded, the fallback builds a default setup by hand. It
	 * starts the framework, registers PC/SC terminals and adds five card service factories.
	 */
	public void initialiseOCF() {

		try {
			SmartCard.start();
		} catch (OpenCardPropertyLoadingException e) {
			log("Exception loading OpenCard properties - Creating a default OpenCard configuration", e);

			try {
				SmartCard.startup();

				CardTerminalRegistry ctr = CardTerminalRegistry.getRegistry();

				CardTerminalFactory ctf = new SmartCardIOFactory();

				String[] param = {"*", "PCSC"};

				ctf.createCardTerminals(ctr, param);

			} catch (Exception e1) {
				log("Exception creating PC/SC card terminals", e1);
			}

			// This step is reached even when terminal creation failed, because that failure is
			// only logged by the inner catch.
			CardServiceRegistry csr = CardServiceRegistry.getRegistry();

			// Add known CardServiceFactories dynamically

			CardServiceFactory csf = new SmartCardHSMCardServiceFactory();
			csr.add(csf);

			csf = new IsoCardServiceFactory();
			csr.add(csf);

			csf = new PassThruCardServiceFactory();
			csr.add(csf);

			csf = new GlobalPlatformCardServiceFactory();
			csr.add(csf);

			csf = new RemoteClientCardServiceFactory();
			csr.add(csf);

		} catch (CardServiceException e) {
			log("Exception starting card service", e);
		} catch (CardTerminalException e) {
			log("Exception starting terminal service", e);
		} catch (ClassNotFoundException e) {
			log("OCF not configured", e);
		}

	}


	public void initialiseScriptingFramework() {

		// The provider is registered before the engine and config.js run, so both can use it.
		Security.addProvider(new BouncyCastleProvider());

		File sysDir = new File(System.getProperty("user.dir"));
		String wsDir = System.getProperty("scdp.workspace");
		// The scdp.workspace property, when set, overrides the user directory; otherwise the
		// working directory serves as both system and user directory.
		File userDir;
		if (wsDir != null) {
			userDir = new File(wsDir);
		} else {
			userDir = sysDir;
		}
		FileResourceLocatorFS frl = new FileResourceLocatorFS(sysDir, userDir);
		// Logging is initialised from the locator before the engine is created.
		LogbackInitializer.init(frl);

		engine = new Engine();
		engine.setFileResourceLocator(frl);
		engine.setTracePrintStream(out);

		engine.setTracer(new GPTracerSLFAdapter(16384));

		// A failing config.js is reported but not rethrown, so the engine stays in place and
		// runScript can still be called.
		try {
			engine.executeSetupScript("config.js");
		} catch (RhinoException re) {
			Engine.printRhinoExceptionMessage(re, err);
		} catch (Exception e) {
			log("Error executing configuration script", e);
		}
	}


	public void shutdownOCF() {
		try {
			// The finally clause clears the loader property even when shutdown throws.
			SmartCard.shutdown();
		} catch (CardTerminalException e) {
			log("Error stopping OCF", e);
		} finally {
			// Reset the OCF loader class property
			System.setProperty("OpenCard.loaderClassName", "");
		}
	}

	public boolean runScript(String script) {
		// The method returns false if the script raised any exception.
		boolean ok = true;
		// Each call creates a new Shell scope that writes to the runner's output stream.
		Shell shell = (Shell) engine.newDynamicScope("Shell");
		shell.setOutputStream(out);
		engine.initializeModule(shell);

		// exit sits in finally so that every enter is matched, even when the script throws.
		Context cx = Context.enter();
		try {
			engine.executeScript(cx, shell, script);
		} catch (RhinoException re) {
			Engine.printRhinoExceptionMessage(re, err);
			ok = false;
		} catch (Exception e) {
			log("Exception executing " + script, e);
			ok = false;
		} finally {
			Context.exit();
		}
		return ok;
	}



	public static void main(String[] args) {
		int rc = 0;
		ScriptRunner scr = new ScriptRunner();

		scr.initialiseScriptingFramework();

		scr.initialiseOCF();

		// With arguments a.js b.js c.js, a failure in b.js sets rc to 1, and c.js never runs.
		for (String arg : args) {
			if (!scr.runScript(arg)) {
				rc = 1;
				break;
			}
		}

		// The break only leaves the loop, so shutdown still happens after a failed script.
		scr.shutdownOCF();

		System.exit(rc);
	}

}
