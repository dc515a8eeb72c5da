/*
 * Exposes a task to scripts and lists it in the GUI shell's task list. The two-argument
 * constructor creates a tracer and a second executor, starts that executor, and registers the
 * task. start queues the task's request on taskex with that tracer. scriptCompleted sets the
 * status and icon to "passed" or "failed". Each icon or message change schedules a model.set on
 * the Swing event thread so the list redraws the entry. popup builds a menu from the "contextMenu"
 * array, and each chosen item runs the user object's actionListener on the second executor.
 */
package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.engine.Engine;
import de.zenlarel.scdp.engine.ExecuteRequest;
import de.zenlarel.scdp.engine.ScriptCompletionListener;
import de.zenlarel.scdp.engine.ScriptExecutor;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.js.JsTask;
import de.zenlarel.scdp.utils.ArgChecker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Task extends JsTask implements ActionListener, ScriptCompletionListener 
{
	private ScriptExecutor eventex;
	private TaskTracer tracer;
	
	/**
	 * Rhino's class definition needs a public no-argument constructor. This one creates no tracer
	 * or executor and adds nothing to the task list.
	 */
	public Task() 
	{
	}
	
	public Task(Scriptable scope, Scriptable userObject)
	{
		super(scope, userObject);
		
		this.tracer = new TaskTracer();
		
		// Runs context-menu handlers, separate from taskex, which start uses. dispose shuts it
		// down and stop aborts it.
		this.eventex = new ScriptExecutor();
		this.eventex.start();

		// "deselected" is the starting icon, and stop restores it.
		this.defineProperty("icon", "deselected", ScriptableObject.EMPTY);
		
		// Adding the task here makes it visible to setIcon, jsFunction_setMessage and getTaskList,
		// which all look it up in the list model.
		GUIShell.instance.addTask(this);
	}

	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr)
	{
        // inNewExpr is false when a script calls Task(...) without new.
        if (!inNewExpr) {
            Context.reportError("Task() can not be called as function");
        }
        int len = args.length;
        
        if(len < 1) {
            GPError.throwAsGPErrorEx(ctorObj, "Task", 2, len, "Too few arguments");
        }
        
        if(!(args[0] instanceof Scriptable)) {
        	GPError.throwAsGPErrorEx(ctorObj, "Task", 16, 0, "Argument must be object");
        }

        // ctorObj is passed as the scope, and args[0] becomes the user object whose actionListener
        // receives menu events.
        return new Task(ctorObj, (Scriptable)args[0]);
	}

	public static void jsFunction_dispose(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, "Task", args, 0, 0);
		
		Task task = (Task)thisObj;
		task.dispose();
	}
	
	public String jsGet_status()
	{
		return status;
	}

	@Override
	public void dispose()
	{
		// The order is: base cleanup, then stopping the event executor, then removing the entry
		// from the list.
		super.dispose();
		
		eventex.shutdown();
		GUIShell.instance.removeTask(this);
	}


	public static void jsFunction_start(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		JsTask.jsFunction_start(cx, thisObj, args, funObj);
	}

	public void start()
	{
		// Attaching the tracer sends this run's trace lines into the document returned by
		// getTraceDocument.
		ExecuteRequest ex = newExecuteRequest();
		ex.setTracer(tracer);
		setIcon("running");
		status = "running";
		taskex.addRequest(ex);
	}

	public void scriptCompleted(Object result)
	{
		if(result instanceof RhinoException)
		{
			Engine.printRhinoExceptionMessage((RhinoException)result, System.err);
			setIcon("failed");
			status = "failed";
		}
		else
		{
			setIcon("passed");
			status = "passed";
		}

		// The task removes itself after completion whenever get returns a non-null value for
		// "disposeAtExit".
		if(this.get("disposeAtExit") != null)
			dispose();
	}

	public static void jsFunction_stop(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		JsTask.jsFunction_stop(cx, thisObj, args, funObj);
	}
	
	@Override
	public void stop()
	{
		super.stop();
		// Handlers still queued from the context menu are aborted along with the task.
		eventex.abort();
		setIcon("deselected");
	}

	public static void jsFunction_setMessage(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		JsTask.jsFunction_setMessage(cx, thisObj, args, funObj);
		
		Task task = (Task)thisObj;
		
		@SuppressWarnings("unchecked")
		final DefaultListModel<Task> model = (DefaultListModel<Task>)GUIShell.instance.getTasks().getModel();
		// Setting the same element at its index fires a change event, so the JList repaints the
		// entry with its new message. If the index is -1, the task is not listed and nothing is
		// scheduled.
		final int index = model.indexOf(task);
		
		if(index >= 0)
		{
			SwingUtilities.invokeLater(new Runnable() 
			{
				@Override
				public void run() 
				{
					model.set(index, task);
				}
			});
		}
	}

	public static void jsFunction_setIcon(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, "Task", args, 0, 1);

		Task task = (Task)thisObj;
		String iconName = ArgChecker.getString(thisObj, "Task", args, 0, null);
		
		task.setIcon(iconName);
	}

	public void setIcon(String iconName)
	{
		// The property is redefined on each call, so getIcon reads the latest name.
		this.defineProperty("icon", iconName, ScriptableObject.EMPTY);
		
		@SuppressWarnings("unchecked")
		final DefaultListModel<Task> model = (DefaultListModel<Task>)GUIShell.instance.getTasks().getModel();
		final int index = model.indexOf(this);

		if(index >= 0)
		{
			final Task task = this;
			SwingUtilities.invokeLater(new Runnable() 
			{
				@Override
				public void run() 
				{
					model.set(index, task);
				}
			});
		}
	}

	public String getIcon()
	{
		Object o = get("icon", this);
		// A value that is not a string gives null.
		if(o instanceof CharSequence)
			return ((CharSequence)o).toString();
		return null;
	}
	
	public static void jsFunction_setContextMenu(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, "Task", args, 1, 1);

		Task task = (Task)thisObj;

		// Only the array type is checked here; each entry is checked when popup builds the menu.
		if(args[0] instanceof NativeArray)
			task.defineProperty("contextMenu", args[0], ScriptableObject.EMPTY);
		else
			GPError.throwAsGPErrorEx(thisObj, 16, 0, "Argument must be of type string array");
	}

	
	public void popup(MouseEvent e)
	{
		Object o = get("contextMenu", this);
		if(o instanceof NativeArray)
		{
			NativeArray menuList = (NativeArray)o;
			
			// An empty array shows no menu.
			if(menuList.getLength() == 0) {
				return;
			}
			
			JPopupMenu popup = new JPopupMenu();
			for(int i = 0; i < menuList.getLength(); i++)
			{
				o = menuList.get(i, menuList);
				if(!(o instanceof CharSequence)) {
					// One entry that is not a string throws before show, so no menu appears.
					GPError.throwAsGPErrorEx(this, 16, i, "Entry in context menu must be String");
				}
				
				String str = ((CharSequence)o).toString();
				
				// "---" becomes a separator instead of an item.
				if(str.equals("---")) {
					popup.addSeparator();
				} else {
					JMenuItem mi = new JMenuItem(str);
					// Every item shares this listener, and actionPerformed tells items apart by
					// their action command, which is the item text.
					mi.addActionListener(this);
					
					popup.add(mi);
				}
			}

			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object obj = ScriptableObject.getProperty(this, "userObject");
		// The handler is looked up on each click, so scripts can replace actionListener while the
		// task exists.
		Object funObj = getProperty((Scriptable)obj, "actionListener");
		
		if(!(funObj instanceof Function)) {
			GPError.throwAsGPErrorEx(this, 16, 0, "User object must contain a method actionListener in order to receive events from the context menu");
		}
		
		// The handler receives the task and the label of the item clicked, for example "Reset".
		Object[] args = { this, e.getActionCommand() };
		// The request runs with the user object as its this value.
		ExecuteRequest ex =  new ExecuteRequest(scope, (Function)funObj, (Scriptable)obj, args, null);
		ex.setTracer(tracer);
		eventex.addRequest(ex);
	}
	
	public static void jsFunction_setToolTip(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, "Task", args, 0, 1);

		Task task = (Task)thisObj;
		String toolTipText = ArgChecker.getString(thisObj, "Task", args, 0, null);
		
		// With no argument, the tooltip property is set to null.
		task.defineProperty("tooltip", toolTipText, ScriptableObject.EMPTY);
	}

	public static void jsFunction_post(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		JsTask.jsFunction_post(cx, thisObj, args, funObj);
	}
	
	public static Object jsFunction_poll(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		return JsTask.jsFunction_poll(cx, thisObj, args, funObj);
	}

	public Document getTraceDocument()
	{
		return tracer.getDocument();
	}
	
	public static Scriptable jsStaticFunction_getTaskList(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, "Task", args, 0, 0);
		
		JList<Task> tasklist = GUIShell.instance.getTasks();
		
		@SuppressWarnings("unchecked")
		DefaultListModel<Task> model = (DefaultListModel<Task>)tasklist.getModel();
		
		// Copies the model into an array, so the returned array does not change when tasks are
		// later added or removed.
		Object[] tasks = new Object[model.size()];
		for(int i = 0; i < tasks.length; i++)
			tasks[i] = model.elementAt(i);
		
		return cx.newArray(thisObj, tasks);
	}
	
	public static String jsFunction_toString(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, "Task", args, 0, 0);

		return((Task)thisObj).toString();
	}

}
