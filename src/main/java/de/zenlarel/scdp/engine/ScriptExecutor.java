/*
 * Runs queued script requests one at a time on its own background thread and hands each result, or
 * any RhinoException, to the request's completion listener. Callers queue work with addRequest
 * from any thread, and run consumes it with a blocking take. The scriptProcessing flag lets abort
 * and shutdown interrupt the thread only while a script is executing. Shutdown empties the queue,
 * clears running and interrupts the waiting take, so the loop ends and join can return.
 */
package de.zenlarel.scdp.engine;

import de.zenlarel.scdp.js.JsWrapFactory;

import java.util.concurrent.LinkedBlockingQueue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrapFactory;

/**
 * Scriptexecutor executes requests in the background
 * 
 *
 */
public class ScriptExecutor extends Thread {
	private LinkedBlockingQueue<ExecuteRequest>	requestQueue;
	private boolean 							scriptProcessing = false;
	private boolean								running = true;

	/**
	 * Create a new ScriptExecutor
	 * 
	 */
	public ScriptExecutor(){
		requestQueue = new LinkedBlockingQueue<ExecuteRequest>();
		setName("ScriptExecutor");
	}

	/**
	 * Add a new execution request
	 * 
	 * @param request
	 */
	public void addRequest(ExecuteRequest request){
		requestQueue.add(request);
	}
	
	/**
	 * Shutdown the executor
	 * 
	 * Pending requests are discarded and a running script is interrupted
	 */
	public void shutdown(){
		try{
			requestQueue.clear();
			if (scriptProcessing){
				interrupt();
				// Gives the interrupted script up to a second to stop before the loop is told to
				// end.
				sleep(1000);
			}
			running = false;
			interrupt();
			join();
		} catch (InterruptedException e){			
		}
	}
	
	/**
	 * Abort executing scripts
	 */
	synchronized public void abort(){
		if (scriptProcessing){
			interrupt();
		}
	}
	
	/**
	 * Background execution thread
	 */
	public void run(){
		running = true;
		
		ExecuteRequest request = null;
		ScriptCompletionListener scl = null;
		Object result = null;
		
		// One Rhino context is entered for the whole life of the thread, using the custom wrap
		// factory, and is left only after the loop ends.
		Context cx = Context.enter();
		WrapFactory wf = new JsWrapFactory();
		cx.setWrapFactory(wf);

		while(running){
			try{
				request = requestQueue.take();
			} catch (InterruptedException e){
				continue;
			}
			
			scl = request.getScriptCompletionListener();
			try{
				scriptProcessing = true;
				result = ContextFactory.getGlobal().call(request);
				if (scl != null) scl.scriptCompleted(result);
			} catch (RhinoException e){
				if (scl != null){
					scl.scriptCompleted(e);
				} else {
					e.printStackTrace();
				}
			} finally {
				// Cleared in finally so a failed script does not leave abort thinking work is
				// still running.
				scriptProcessing = false;
			}
		}
		Context.exit();
	}

	/**
	 * Get requestQueue
	 * 
	 * @return LinkedBlockingQueue<ExecuteRequest>	requestQueue
	 */
	public LinkedBlockingQueue<ExecuteRequest> getRequestQueue(){
		return requestQueue;
	}
}
