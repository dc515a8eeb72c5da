/*
 * Tests the shell window through its Swing components. Each test types script lines into the input
 * line and waits for text in the console, or clicks buttons, menus and dialogs on the event
 * dispatch thread. One GUIShell, started once through its launcher, is shared by all tests.
 * Settings are written to .scsh3config in a temporary home and read back by prefs(). edt wraps
 * component access, find, dialog and waitFor poll for up to 10 seconds, and popup sends a
 * right-button press.
 */
package de.zenlarel.scdp.scsh3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zenlarel.scdp.engine.VersionInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import opencard.core.terminal.CardTerminalRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.card.SimulatedCardTerminalFactory;

/**
 * Drives the main window as its user does: the launcher, the input line, menus, dialogs and the
 * views scripts show. One window serves all tests; settings go to a temporary home.
 */
public class GUIShellTest {

	/**
	 * Temporary directory used as user.home while the tests run, and read by prefs().
	 */
	static File home;
	/**
	 * Temporary directory holding startup.js and the files written by the dialog test.
	 */
	static File workspace;
	static GUIShell gui;
	/**
	 * Values saved at class load so quit() can put them back after the tests changed them.
	 */
	static String userHome = System.getProperty("user.home");
	static PrintStream stdout = System.out;
	static PrintStream stderr = System.err;

	/**
	 * user.home is redirected before the GUIShell exists, and Preferences.settings is reset to
	 * null. The launcher choice is stored under the temporary home, not the real one.
	 */
	@BeforeClass
	public static void startWithLauncher() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		workspace = Files.createTempDirectory("ws").toFile();
		File script = new File(workspace, "startup.js");
		Files.writeString(script.toPath(), "var started = 'yes';\nprint('startup ran in ' + started);\n");
		System.setProperty("user.home", home.getPath());
		Preferences.settings = null;

		// Created on the event dispatch thread; the shell keeps itself in GUIShell.instance, read
		// on the next line.
		SwingUtilities.invokeAndWait(() -> new GUIShell().setVisible(true));
		gui = GUIShell.instance;
		// start runs on its own thread while this thread clicks through the launcher. start.get
		// waits up to 30 seconds for it to return and rethrows a failure of start as an
		// ExecutionException.
		FutureTask<Void> start = new FutureTask<Void>(() -> { gui.start(); return null; });
		new Thread(start).start();

		// Waits up to 10 seconds for the launcher to show.
		Launcher launcher = find(Launcher.class, null);
		edt(() -> find(launcher, JComboBox.class, null).setSelectedItem(script.getPath()));
		// Ticking this box is what the first test later finds saved as SHOW_LAUNCHER_AGAIN=false.
		edt(() -> find(launcher, JCheckBox.class, "Use this as the default and do not ask again.").setSelected(true));
		edt(() -> find(launcher, JButton.class, "OK").doClick());
		start.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Typing quit must dispose the window, which isDisplayable checks. Then the streams and
	 * user.home saved in the fields are restored.
	 */
	@AfterClass
	public static void quit() throws Exception {
		type("quit");
		assertFalse(gui.isDisplayable());
		gui.terminalChanged("");
		System.setOut(stdout);
		System.setErr(stderr);
		System.setProperty("user.home", userHome);
	}

	/**
	 * The launcher stores the chosen script and the unticked show-again flag. It sets
	 * scdp.workspace to the script's folder. The variable started, set by the startup script, is
	 * still in scope for lines typed later.
	 */
	@Test
	public void launcherChoiceIsSavedAndItsScriptRunsInTheWorkspace() throws Exception {
		waitForConsole("startup ran in yes\n");
		Properties p = prefs();
		assertEquals(new File(workspace, "startup.js").getPath(), p.getProperty("SELECTED_SCRIPT"));
		assertEquals("false", p.getProperty("SHOW_LAUNCHER_AGAIN"));
		assertEquals(workspace.getPath(), System.getProperty("scdp.workspace"));
		type("print('scope', started)");
		waitForConsole("scope yes\n");
	}

	/**
	 * The console starts with the banner and echoes each typed line with '> '. A script error is
	 * printed with its class, message and position in <input>. help lists the script classes.
	 */
	@Test
	public void inputLineRunsJavaScriptAndPrintsErrors() throws Exception {
		assertTrue(gui.console.getText().startsWith(VersionInfo.getBanner()));
		type("print(6*7)");
		waitForConsole("> print(6*7)\n42\n");
		type("new ByteString('XY', HEX)");
		waitForConsole("GPError: Invalid hexadecimal digit in XY (ByteString/16/0) (<input>#1)");
		type("help");
		waitForConsole("Script classes: AccessTerminal, ");
		assertTrue(gui.console.getText().contains(", Dialog, ") && gui.console.getText().contains(", Observer, "));
	}

	/**
	 * Builds an outline whose root adds its children only when first expanded; the childs.length
	 * check stops later expansions from adding them again. Node a carries ev as its user object,
	 * so the tree's expand, select and context-menu events for a reach ev's listeners. The
	 * Observer c shows the object's properties as child nodes.
	 */
	@Test
	public void outlineTreeSendsEventsToScript() throws Exception {
		type("var ev = { expandListener: function(n) { print('expand ' + n); },"
				+ " selectedListener: function(n) { print('selected ' + n); },"
				+ " actionListener: function(n, cmd) { print('action ' + cmd + ' on ' + n); } };"
				+ "var root = new OutlineNode('root');"
				+ "root.expandListener = function() { if (root.childs.length == 0) {"
				+ "  var a = new OutlineNode('a', true); a.setUserObject(ev); a.setContextMenu(['Open', '---', 'Close']);"
				+ "  root.insert(a); root.insert(new OutlineNode('b')); root.insert(new Observer('c', { a: 'z', b: { x: 'y' }, n: null })); } };"
				+ "root.show(); print('shown')");
		waitForConsole("shown\n");
		JTree tree = (JTree)gui.getOutline("Outline");
		edt(() -> assertEquals("[a, b, c  {Object}]", Arrays.toString(new Object[] {
				tree.getModel().getChild(tree.getModel().getRoot(), 0), tree.getModel().getChild(tree.getModel().getRoot(), 1),
				tree.getModel().getChild(tree.getModel().getRoot(), 2) })));

		// Row 0 is the root, rows 1 to 3 are a, b and c.
		edt(() -> tree.expandRow(1));
		waitForConsole("expand OutlineNode: a\n");
		edt(() -> tree.setSelectionRow(1));
		waitForConsole("selected OutlineNode: a\n");
		popup(tree, tree.getRowBounds(1));
		edt(() -> find(JMenuItem.class, "Close").doClick());
		waitForConsole("action Close on OutlineNode: a\n");

		// a gets no children when expanded, so c is still row 3. Expanding it gives rows 4 to 6:
		// a=z, b {Object}, n=null. Expanding row 5 (b) inserts x=y as row 6 and moves n=null to
		// row 7.
		edt(() -> tree.expandRow(3));
		edt(() -> tree.expandRow(5));
		edt(() -> assertEquals("c  {Object}|a=z|b  {Object}|x=y|n=null", String.join("|", Arrays.asList(tree.getPathForRow(3),
				tree.getPathForRow(4), tree.getPathForRow(5), tree.getPathForRow(6), tree.getPathForRow(7)).stream().map(p -> p.getLastPathComponent().toString()).toList())));
	}

	/**
	 * row() finds the first image row painted in a colour, so green must lie lower than red. After
	 * off() neither colour is found. On the keypad, C drops the digits typed before it, so the
	 * keys give the PIN 34.
	 */
	@Test
	public void accessTerminalShowsLightsAndCollectsPIN() throws Exception {
		type("var term = new AccessTerminal(); term.red(); print('red on')");
		waitForConsole("red on\n");
		TrafficLight light = find(TrafficLight.class, null);
		int red = row(light, Color.RED);
		assertTrue(red >= 0);
		assertEquals(-1, row(light, Color.GREEN));
		type("term.green(); print('green on')");
		waitForConsole("green on\n");
		assertEquals(-1, row(light, Color.RED));
		assertTrue(row(light, Color.GREEN) > red);
		type("term.off(); print('lights off')");
		waitForConsole("lights off\n");
		assertEquals(-1, row(light, Color.GREEN));

		for (String key : new String[] { "1", "2", "C", "3", "4", "<-'" }) {
			edt(() -> find(JButton.class, key).doClick());
		}
		type("print('PIN ' + term.getPIN()); term.clearPIN(); print('cleared [' + term.getPIN() + ']')");
		waitForConsole("PIN 34\ncleared []\n");
	}

	/**
	 * The script asks six prompts one after another on its own thread. The test waits for each
	 * dialog by its title or label, answers it and waits for the printed result. A PIN prompt
	 * returns the typed text as a ByteString: '1234' gives 31323334. Cancelling the file chooser
	 * leaves an empty answer, printed as 'pick []', while Cancel on a dialog returns null.
	 */
	@Test
	public void dialogPromptReturnsInputOrNull() throws Exception {
		File js = new File(workspace, "pick.js");
		Files.writeString(js.toPath(), "");
		type("var r = Dialog.prompt('Name', 'Joe'); print('text ' + r);"
				+ "r = Dialog.prompt('PIN', '**'); print('pin ' + (r instanceof ByteString) + ' ' + r.toString(HEX));"
				+ "r = Dialog.prompt('Choose', 'b', ['a', 'b', 'c']); print('choice ' + r);"
				+ "r = Dialog.prompt('File', '" + workspace.getPath() + "', null, '*.js'); print('file ' + r);"
				+ "r = Dialog.prompt('Pick', undefined, ['a', 'b'], '*.js'); print('pick [' + r + ']');"
				+ "r = Dialog.prompt('Again', 'x'); print('cancel ' + r);");

		JDialog d = dialog("Name");
		edt(() -> find(d, JTextField.class, null).setText("Ann"));
		edt(() -> find(d, JButton.class, "OK").doClick());
		waitForConsole("text Ann\n");

		JDialog p = dialog("PIN");
		edt(() -> find(p, JPasswordField.class, null).setText("1234"));
		edt(() -> find(p, JButton.class, "OK").doClick());
		waitForConsole("pin true 31323334\n");

		JDialog c = dialog("Choose");
		JComboBox<?> combo = find(c, JComboBox.class, null);
		edt(() -> assertEquals("b", combo.getSelectedItem()));
		edt(() -> combo.setSelectedIndex(2));
		edt(() -> find(c, JButton.class, "OK").doClick());
		waitForConsole("choice c\n");

		JDialog f = dialog("File");
		// invokeLater, not edt: Browse... opens a modal file chooser, which would keep
		// invokeAndWait from returning until the chooser closes.
		SwingUtilities.invokeLater(() -> find(f, JButton.class, "Browse...").doClick());
		JFileChooser chooser = find(JFileChooser.class, null);
		edt(() -> {
			// The chooser's filter comes from '*.js': pick.js is accepted and x.txt is not.
			assertTrue(chooser.getFileFilter().accept(js));
			assertFalse(chooser.getFileFilter().accept(new File(workspace, "x.txt")));
			chooser.setSelectedFile(js);
			chooser.approveSelection();
		});
		edt(() -> find(f, JButton.class, "OK").doClick());
		waitForConsole("file " + js.getPath() + "\n");

		JDialog k = dialog("Pick");
		SwingUtilities.invokeLater(() -> find(k, JButton.class, "Browse...").doClick());
		JFileChooser noDefault = find(JFileChooser.class, null);
		edt(() -> noDefault.cancelSelection());
		edt(() -> find(k, JButton.class, "OK").doClick());
		waitForConsole("pick []\n");

		JDialog a = dialog("Again");
		edt(() -> find(a, JButton.class, "Cancel").doClick());
		waitForConsole("cancel null\n");
	}

	/**
	 * t1 runs and passes, t2 throws and is marked failed. The list renders a task's message with a
	 * 16-pixel icon and shows its tool tip. A right-click on a task opens its context menu and
	 * shows a trace, and Report is sent to job's actionListener. dispose removes both tasks from
	 * the list.
	 */
	@Test
	public void taskRunsInListWithIconContextMenuAndTrace() throws Exception {
		type("var job = { run: function(t) { print('job runs'); }, actionListener: function(t, cmd) { print(cmd + ' for ' + t); } };"
				+ "var t1 = new Task(job); t1.setMessage('Good job'); t1.setToolTip('Runs the job'); t1.setContextMenu(['Report']); t1.start();"
				+ "var t2 = new Task({ run: function(t) { throw new Error('job fails'); } }); t2.start();");
		waitForConsole("job fails");
		JList<Task> list = gui.getTasks();
		DefaultListModel<Task> model = (DefaultListModel<Task>)list.getModel();
		waitFor(() -> model.size() == 2 && "passed".equals(model.get(0).getIcon()) && "failed".equals(model.get(1).getIcon()));
		assertEquals("passed", model.get(0).jsGet_status());

		edt(() -> {
			JLabel cell = (JLabel)list.getCellRenderer().getListCellRendererComponent(list, model.get(0), 0, false, false);
			assertEquals("Good job", cell.getText());
			assertEquals(16, cell.getIcon().getIconWidth());
		});
		Rectangle cell = list.getCellBounds(0, 0);
		// The mouse point lies 5 pixels inside the first cell, so the tool tip of task t1 is asked
		// for.
		edt(() -> assertEquals("Runs the job", list.getToolTipText(new MouseEvent(list, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 5, cell.y + 5, 0, false))));
		popup(list, list.getCellBounds(0, 0));
		edt(() -> assertTrue(gui.trace.getText().startsWith("Trace starts at")));
		edt(() -> find(JMenuItem.class, "Report").doClick());
		waitForConsole("Report for Good job\n");

		type("t1.dispose(); t2.dispose(); print('disposed')");
		waitForConsole("disposed\n");
		waitFor(() -> model.size() == 0);
	}

	@Test
	public void preferencesAndReaderConfigurationAreSaved() throws Exception {
		// invokeLater because the menu item opens a modal dialog; PreferencesDialog is then found
		// by polling.
		SwingUtilities.invokeLater(() -> gui.getJMenuBar().getMenu(0).getItem(0).doClick());
		PreferencesDialog pd = find(PreferencesDialog.class, null);
		edt(() -> find(pd, JCheckBox.class, "Start background web client").setSelected(true));
		edt(() -> find(pd, JButton.class, "OK").doClick());
		assertEquals("true", prefs().getProperty("START_WEB_CLIENT"));

		// Registers a simulated reader SimA, so the reader configuration dialog offers a check box
		// for it.
		new SimulatedCardTerminalFactory().createCardTerminals(CardTerminalRegistry.getRegistry(),
				new String[] { "SimA", "404142434445464748494A4B4C4D4E4F" });
		String saved = prefs().getProperty("TERMINAL_SELECTOR");
		// Cancel must leave TERMINAL_SELECTOR as it was. String.valueOf turns a missing property
		// into "null" on both sides, so an absent value also counts as unchanged. OK must add SimA
		// as ignored, written as "!SimA".
		for (String button : new String[] { "Cancel", "OK" }) {
			SwingUtilities.invokeLater(() -> gui.getJMenuBar().getMenu(0).getItem(1).doClick());
			JDialog d = dialog("Reader configuration");
			edt(() -> find(d, JCheckBox.class, "SimA").setSelected(true));
			edt(() -> find(d, JButton.class, button).doClick());
			String selector = prefs().getProperty("TERMINAL_SELECTOR");
			assertTrue(selector, button.equals("OK") ? selector.contains("!SimA") : String.valueOf(saved).equals(String.valueOf(selector)));
		}
		// With SimA now ignored, new Card() is expected to find no reader.
		type("try { new Card(); } catch (e) { print('card: ' + e.message); }");
		waitForConsole("card: No card reader available\n");
	}

	/**
	 * TERMINAL_SELECTOR holds the selected reader, then each ignored reader with a leading '!',
	 * all separated by ';'. discardChanges restores the values last saved, undoing the changes
	 * made after saveSettings.
	 */
	@Test
	public void readerConfigurationModelRoundTrip() throws Exception {
		SCSHReaderConfigurationModel model = new SCSHReaderConfigurationModel(gui);
		model.setSelectedTerminal("Selected");
		model.getIgnored().addAll(Arrays.asList("Ignored1", "Ignored2"));
		model.saveSettings();
		assertEquals("Selected;!Ignored1;!Ignored2", prefs().getProperty("TERMINAL_SELECTOR"));

		model.setSelectedTerminal("Other");
		model.getIgnored().clear();
		model.discardChanges();
		assertEquals("Selected", model.getSelectedTerminal());
		assertEquals(Arrays.asList("Ignored1", "Ignored2"), model.getIgnored());
	}

	/**
	 * Like Runnable, but run may throw checked exceptions, so the lambdas can call code that
	 * throws.
	 */
	interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs a on the event dispatch thread and waits for it. Any Exception or Error it throws,
	 * including an AssertionError from an assert inside, is caught there and rethrown on the test
	 * thread. Without this a failing check would not fail the test.
	 */
	static void edt(Action a) throws Exception {
		Exception[] failure = new Exception[1];
		Error[] error = new Error[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				a.run();
			} catch (Exception e) {
				failure[0] = e;
			} catch (Error e) {
				error[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		if (error[0] != null) {
			throw error[0];
		}
	}

	/**
	 * Posting the action event works like pressing Enter in the input line, so the shell runs the
	 * text as a script.
	 */
	static void type(String line) throws Exception {
		edt(() -> {
			gui.input.setText(line);
			gui.input.postActionEvent();
		});
	}

	/**
	 * Polls the condition from the test thread every 50 ms. After 10 seconds the test fails with
	 * the console text in the message.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("Timeout, console:\n" + gui.console.getText(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void waitForConsole(String text) throws Exception {
		waitFor(() -> gui.console.getText().contains(text));
	}

	/**
	 * Reads the settings file fresh on each call, so it sees the latest save; it throws if the
	 * file does not exist yet.
	 */
	static Properties prefs() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, ".scsh3config"))) {
			p.load(in);
		}
		return p;
	}

	/**
	 * Wait for a showing component of the type whose button text is text (any if null)
	 */
	static <T extends Component> T find(Class<T> type, String text) {
		// An InterruptedException ends the wait early and also leads to the AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				T c = find(w, type, text);
				if (c != null) {
					return c;
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("No " + type.getSimpleName() + " " + text);
	}

	/**
	 * Depth first: c itself is checked before its children, and the first match in component order
	 * wins. With a non-null text only an AbstractButton can match. A component that is not showing
	 * is not returned, but its children are still searched.
	 */
	static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && c.isShowing()
				&& ((text == null) || ((c instanceof AbstractButton) && text.equals(((AbstractButton)c).getText())))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container)c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Wait for a showing dialog that shows the label text
	 */
	static JDialog dialog(String label) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if ((w instanceof JDialog) && w.isShowing()
						&& (label.equals(((JDialog)w).getTitle()) || (find(w, JLabel.class, null) != null
								&& label.equals(find(w, JLabel.class, null).getText())))) {
					return (JDialog)w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog " + label);
	}

	/**
	 * Only a MOUSE_PRESSED event is sent, flagged as popup trigger with BUTTON3, at 5 pixels
	 * inside r. The component's own mouse handling must open the menu on that press.
	 */
	static void popup(JComponent c, Rectangle r) throws Exception {
		edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3)));
	}

	/**
	 * The first row of the traffic light, as far as it is shown, with a pixel of the colour, or -1
	 */
	static int row(TrafficLight light, Color c) throws Exception {
		BufferedImage img = new BufferedImage(light.getWidth(), light.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> light.paint(img.getGraphics()));
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (img.getRGB(x, y) == c.getRGB()) {
					return y;
				}
			}
		}
		return -1;
	}
}
