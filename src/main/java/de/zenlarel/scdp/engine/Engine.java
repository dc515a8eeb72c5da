package de.zenlarel.scdp.engine;

import de.zenlarel.scdp.cms.JsCMSGenerator;
import de.zenlarel.scdp.cms.JsCMSSignedData;
import de.zenlarel.scdp.cryptoscript.JsCryptoScript;
import de.zenlarel.scdp.gp.Application;
import de.zenlarel.scdp.gp.ApplicationFactory;
import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.Card;
import de.zenlarel.scdp.gp.GPApplication;
import de.zenlarel.scdp.gp.GPCrypto;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.gp.GPScp03;
import de.zenlarel.scdp.gp.GPSecurityDomain;
import de.zenlarel.scdp.js.GPRuntime;
import de.zenlarel.scdp.js.GPTracer;
import de.zenlarel.scdp.js.JsCRL;
import de.zenlarel.scdp.js.JsIsoSecureChannel;
import de.zenlarel.scdp.js.JsKeyStore;
import de.zenlarel.scdp.js.JsLDAP;
import de.zenlarel.scdp.js.JsOCSPQuery;
import de.zenlarel.scdp.js.JsSOAPConnection;
import de.zenlarel.scdp.js.JsScript;
import de.zenlarel.scdp.js.JsTask;
import de.zenlarel.scdp.js.JsURLConnection;
import de.zenlarel.scdp.js.JsWrapFactory;
import de.zenlarel.scdp.js.JsX509;
import de.zenlarel.scdp.pkcs11.JsPKCS11Object;
import de.zenlarel.scdp.pkcs11.JsPKCS11Provider;
import de.zenlarel.scdp.pkcs11.JsPKCS11Session;
import de.zenlarel.scdp.utils.GPAPDUTracer;
import de.zenlarel.scdp.xmldsig.JsXMLSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import opencard.core.terminal.CardTerminal;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.Require;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider;

/**
 * The scripting engine: a shared scope with the standard objects and all host classes, from
 * which each script gets its own dynamic scope
 *
 */
public class Engine implements ModuleScriptProvider, GPRuntime, GPTracer {

	/**
	 * Context factory for all script threads: dynamic scopes, the JsWrapFactory and an
	 * instruction observer through which an interrupted thread aborts its script.
	 */
	static class EngineContextFactory extends ContextFactory {

		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
			if (featureIndex == Context.FEATURE_DYNAMIC_SCOPE) {
				return true;
			}
			return super.hasFeature(cx, featureIndex);
		}

		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setWrapFactory(new JsWrapFactory());
			cx.setInstructionObserverThreshold(10000);
			return cx;
		}

		@Override
		protected void observeInstructionCount(Context cx, int instructionCount) {
			if (Thread.interrupted()) {
				throw Context.reportRuntimeError("Script execution aborted");
			}
		}
	}

	private static final Class<?>[] hostClasses = { Shell.class, JsScript.class, ByteString.class, GPError.class,
			JsTask.class, Card.class, GPKey.class, GPCrypto.class, ApplicationFactory.class, Application.class,
			GPApplication.class, GPSecurityDomain.class, GPScp03.class, JsIsoSecureChannel.class, JsX509.class,
			JsCRL.class, JsKeyStore.class, JsCMSSignedData.class, JsCMSGenerator.class, JsXMLSignature.class, JsLDAP.class,
			JsOCSPQuery.class, JsSOAPConnection.class, JsURLConnection.class, JsPKCS11Provider.class,
			JsPKCS11Session.class, JsPKCS11Object.class, JsCryptoScript.class };

	private static ThreadLocal<GPTracer> threadTracer = new ThreadLocal<GPTracer>();
	private static ThreadLocal<FileResourceContextFS> currentContext = new ThreadLocal<FileResourceContextFS>();

	private Shell sharedScope;
	private FileResourceLocatorFS locator;
	private ModuleScriptProvider moduleProvider;
	private PrintStream tracePrintStream = System.out;
	private GPTracer tracer;

	/**
	 * Create the engine and its shared scope
	 */
	public Engine() {
		if (!ContextFactory.hasExplicitGlobal()) {
			ContextFactory.initGlobal(new EngineContextFactory());
		}
		Context cx = Context.enter();
		try {
			sharedScope = new Shell();
			sharedScope.initStandardObjects(cx, false);
			// initStandardObjects exports the ImporterTopLevel constructor under the class name
			// "Shell", which would keep defineClass from registering Shell itself
			sharedScope.delete(Shell.clazzName);
			for (Class<?> c : hostClasses) {
				defineClass(c);
			}
			sharedScope.associateValue(Engine.class, this);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Register a host class in the shared scope
	 * 
	 * @param clazz a ScriptableObject subclass
	 */
	@SuppressWarnings("unchecked")
	public void defineClass(Class<?> clazz) {
		try {
			ScriptableObject.defineClass(sharedScope, (Class<? extends Scriptable>)clazz);
		} catch (Exception e) {
			throw new IllegalStateException("Can not register " + clazz.getName(), e);
		}
	}

	/**
	 * Return the engine that owns the scope of obj
	 * 
	 * @param obj any object of a scope descending from the engine's shared scope
	 * @return the engine
	 */
	public static Engine getEngine(Scriptable obj) {
		return (Engine)ScriptableObject.getTopScopeValue(obj, Engine.class);
	}

	public void setFileResourceLocator(FileResourceLocatorFS locator) {
		this.locator = locator;
		List<URI> uris = new ArrayList<URI>();
		for (File dir : locator.getDirectories()) {
			uris.add(dir.getAbsoluteFile().toURI());
		}
		moduleProvider = new SoftCachingModuleScriptProvider(new UrlModuleSourceProvider(uris, null));
	}

	/**
	 * Set the stream that receives trace output while no tracer is set
	 * 
	 * @param tracePrintStream the stream
	 */
	public void setTracePrintStream(PrintStream tracePrintStream) {
		this.tracePrintStream = tracePrintStream;
	}

	/**
	 * Set the tracer that receives trace output, unless a running request has its own
	 * 
	 * @param tracer the tracer
	 */
	public void setTracer(GPTracer tracer) {
		this.tracer = tracer;
		CardTerminal.setAPDUTracer(new GPAPDUTracer("APDU", this));
	}

	/**
	 * Set the tracer for requests running on the current thread
	 * 
	 * @param tracer the tracer or null for the engine's tracer
	 * @return the tracer set before
	 */
	static GPTracer setThreadTracer(GPTracer tracer) {
		GPTracer previous = threadTracer.get();
		threadTracer.set(tracer);
		return previous;
	}

	private GPTracer currentTracer() {
		GPTracer t = threadTracer.get();
		return t != null ? t : tracer;
	}

	@Override
	public boolean isTraceEnabled(String source, LogLevel logLevel) {
		GPTracer t = currentTracer();
		return (t == null) || t.isTraceEnabled(source, logLevel);
	}

	@Override
	public void setTraceLevel(String clazzName, LogLevel logLevel) {
		GPTracer t = currentTracer();
		if (t != null) {
			t.setTraceLevel(clazzName, logLevel);
		}
	}

	@Override
	public boolean trace(String source, LogLevel logLevel, Object obj) {
		GPTracer t = currentTracer();
		if (t == null) {
			tracePrintStream.println(obj);
			return true;
		}
		return t.trace(source, logLevel, obj);
	}

	/**
	 * Create a scope whose prototype is the shared scope
	 * 
	 * @param className the script class of the new scope, e.g. "Shell"
	 * @return the new top-level scope
	 */
	public Scriptable newDynamicScope(String className) {
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.newObject(sharedScope, className);
			scope.setPrototype(sharedScope);
			scope.setParentScope(null);
			return scope;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Install the CommonJS require function in a scope
	 * 
	 * @param scope the top-level scope of a script
	 */
	public void initializeModule(Scriptable scope) {
		Context cx = Context.enter();
		try {
			new Require(cx, scope, this, null, null, false).install(scope);
		} finally {
			Context.exit();
		}
	}

	@Override
	public ModuleScript getModuleScript(Context cx, String moduleId, URI uri, URI base, Scriptable paths) throws Exception {
		if (moduleProvider == null) {
			return null;
		}
		return moduleProvider.getModuleScript(cx, moduleId, uri, base, paths);
	}

	/**
	 * Run a script file found through the locator in the shared scope. A missing file is skipped.
	 * 
	 * @param name the file name, e.g. "config.js"
	 * @throws IOException if the file can not be read
	 */
	public void executeSetupScript(String name) throws IOException {
		File f = (locator != null) ? locator.locate(name) : null;
		if (f == null) {
			return;
		}
		Context cx = Context.enter();
		try {
			executeScript(cx, sharedScope, f.getPath());
		} finally {
			Context.exit();
		}
	}

	/**
	 * Run a script file. Relative names that do not exist in the working directory are searched
	 * through the locator. While the script runs, relative file names resolve against its
	 * directory.
	 * 
	 * @param cx the context of the current thread
	 * @param scope the scope the script runs in
	 * @param scriptFile the file name
	 * @return the result of the script
	 * @throws IOException if the file can not be read
	 */
	public Object executeScript(Context cx, Scriptable scope, String scriptFile) throws IOException {
		File f = new File(scriptFile);
		if (!f.exists() && !f.isAbsolute() && (locator != null) && (locator.locate(scriptFile) != null)) {
			f = locator.locate(scriptFile);
		}
		Script script;
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			script = cx.compileReader(r, f.getPath(), 1, null);
		}
		return executeScript(cx, scope, script, new FileResourceContextFS(f.getAbsoluteFile().getParentFile()));
	}

	/**
	 * Run a compiled script
	 * 
	 * @param cx the context of the current thread
	 * @param scope the scope the script runs in
	 * @param script the compiled script
	 * @param rc the directory for relative file names or null to keep the current one
	 * @return the result of the script
	 */
	public Object executeScript(Context cx, Scriptable scope, Script script, FileResourceContextFS rc) {
		FileResourceContextFS previous = currentContext.get();
		if (rc != null) {
			currentContext.set(rc);
		}
		try {
			return script.exec(cx, scope);
		} finally {
			currentContext.set(previous);
		}
	}

	@Override
	public String mapFilename(String name, int mode) {
		List<File> candidates = new ArrayList<File>();
		File f = new File(name);
		if (f.isAbsolute()) {
			candidates.add(f);
		} else {
			FileResourceContextFS rc = currentContext.get();
			if (rc != null) {
				candidates.add(new File(rc.getDirectory(), name));
			}
			if (locator != null) {
				for (File dir : locator.getDirectories()) {
					candidates.add(new File(dir, name));
				}
			} else {
				candidates.add(f.getAbsoluteFile());
			}
		}
		for (File c : candidates) {
			boolean found = ((mode & 4) != 0) ? c.exists() : c.getAbsoluteFile().getParentFile().isDirectory();
			if (found) {
				return c.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Print the message of a script exception with source file and line and the script stack
	 * 
	 * @param re the exception
	 * @param ps the stream
	 */
	public static void printRhinoExceptionMessage(RhinoException re, PrintStream ps) {
		ps.println(re.getMessage());
		ps.print(re.getScriptStackTrace());
		ps.flush();
	}
}
