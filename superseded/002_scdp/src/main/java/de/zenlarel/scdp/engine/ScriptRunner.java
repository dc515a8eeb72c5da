/*
 * Command-line entry point that starts the OCF smart card layer, builds an engine configured by
 * config.js, runs each script named on the command line in order, then stops OCF and exits.
 * Failures during startup are logged rather than thrown, so the scripts are still attempted. Each
 * script runs in a Shell scope taken from the engine and printing to standard output. The first
 * script that fails stops the rest and makes the exit code 1.
 */
package de.zenlarel.scdp.engine;

import java.io.File;
import java.io.PrintStream;
import java.security.Security;

import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

public class ScriptRunner {
	private Engine 		engine;
	private PrintStream	out, err;
	
	public ScriptRunner(){
		out = System.out;
		err = System.err;
	}
	
	/**
	 * Message and stack trace both go to the out stream, not to err.
	 */
	public void log(String msg, Throwable t){
		out.println(msg);
		t.printStackTrace(out);
	}
	
	public void initialiseOCF(){
		try {
			SmartCard.start();
		} catch (OpenCardPropertyLoadingException ope){
			log("Exception loading OpenCard properties", ope);
		} catch (CardServiceException cse){
			log("Exception starting card service", cse);
		} catch (CardTerminalException cte){
			log("Exception starting terminal service", cte);
		} catch (ClassNotFoundException cnf){
			log("OCF not configured", cnf);
		}
	}
	
	public void initialiseScriptingFramework(){
		Security.addProvider(new BouncyCastleProvider());

		// System files resolve against the working directory, and user files against the
		// scdp.workspace property when it is set, otherwise the same directory.
		File sysDir = new File(System.getProperty("user.dir"));
		File userDir;
		
		String wsDir = System.getProperty("scdp.workspace");
		if (wsDir != null){
			userDir = new File(wsDir);
		} else {
			userDir = sysDir;
		}
		
		FileResourceLocatorFS frl = new FileResourceLocatorFS(sysDir, userDir);
		
		engine = new Engine();
		engine.setFileResourceLocator(frl);
		engine.setTracePrintStream(out);
		
		try {
			// A failing setup script is only reported, so later scripts still run against the
			// partly configured engine.
			engine.executeSetupScript("config.js");
		} catch (RhinoException re){
			Engine.printRhinoExceptionMessage(re, err);
		} catch (Exception e){
			log("Error executing configuration script", e);			
		}
		
	}
	
	public void shutdownOCF(){
		try {
			SmartCard.shutdown();
		} catch (CardTerminalException cte){
			log("Error stopping OCF", cte);
		} finally {
			// Runs even when shutdown throws, so the OCF loader class property is always reset.
			System.setProperty("OpenCard.loaderClassName","");							
		}
	}
	
	public boolean runScript(String script){
		boolean ok = true;
		
		Shell shell = (Shell)engine.newDynamicScope(Shell.clazzName);
		shell.setOutputStream(out);
		// The output stream is set on the shell before the module is initialised, so output from
		// initialisation goes to the same stream.
		engine.initializeModule(shell);
		
		// The context entered on the calling thread is left in finally, whether the script
		// succeeds or throws.
		Context cx = Context.enter();
		try {
			engine.executeScript(cx, shell, script);
		} catch (RhinoException re){
			Engine.printRhinoExceptionMessage(re, err);
			ok = false;
		} catch (Exception e){
			log("Exception executing " + script, e);
			ok = false;
		} finally {
			Context.exit();			
		}
		return ok;
	}
	
	/**
	 * Main routine
	 * 
	 * @param args		The arguments are a list of script names to be executed in the order presented on the command line.
	 * 					The return code of the shell application is 0 if all scripts have been processed without an error
	 * 					and 1 otherwise.
	 */
	public static void main(String 	args[]){
		int rc = 0;
		ScriptRunner scr = new ScriptRunner();
		
		scr.initialiseOCF();
		scr.initialiseScriptingFramework();
		
		// With arguments a.js b.js c.js where b.js fails, c.js is never run and the exit code is
		// 1.
		for(String arg : args){
			if (!scr.runScript(arg)){
				rc = 1;
				break;
			}
		}
		
		scr.shutdownOCF();
		
		System.exit(rc);
	}
}
