package de.zenlarel.scdp.scsh3;

import de.zenlarel.opencard.terminal.TerminalSelector;
import de.zenlarel.scdp.engine.Engine;
import de.zenlarel.scdp.engine.ExecuteRequest;
import de.zenlarel.scdp.engine.ScriptCompletionListener;
import de.zenlarel.scdp.engine.ScriptExecutor;
import de.zenlarel.scdp.engine.ScriptRunner;
import de.zenlarel.scdp.engine.Shell;
import de.zenlarel.scdp.engine.VersionInfo;
import de.zenlarel.scdp.gp.Card;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The main window of the Smart Card Shell: a console with an input line for JavaScript, an outline
 * area for the views scripts show, and the task list with the trace of the selected task.
 */
public class GUIShell extends JFrame implements ActionListener, ScriptCompletionListener {

	private static final long serialVersionUID = 6206717498651046211L;

	/**
	 * The main window, set by the constructor before any GUI script class is registered
	 */
	public static GUIShell instance = null;

	JTextArea console = new JTextArea();
	JTextField input = new JTextField();
	JTextArea trace = new JTextArea();

	private JTabbedPane outlineArea = new JTabbedPane();
	private Map<String, Component> outlines = Collections.synchronizedMap(new HashMap<String, Component>());
	private JList<Task> tasks = new JList<Task>(new DefaultListModel<Task>());
	private Map<String, ImageIcon> taskIcons = new HashMap<String, ImageIcon>();

	private JMenuItem preferencesItem = new JMenuItem("Preferences...");
	private JMenuItem readerItem = new JMenuItem("Reader configuration...");
	private JMenuItem exitItem = new JMenuItem("Exit");

	private PrintStream out;
	private PrintStream err;
	private ScriptRunner runner = null;
	private Shell shell = null;
	private ScriptExecutor executor = null;
	private String startupScript = null;
	private boolean exitOnClose = false;

	/**
	 * Create the window. Output and error of the program go to its console from now on.
	 */
	public GUIShell() {
		super("Smart Card Shell");
		instance = this;

		console.setEditable(false);
		console.setFont(new Font("Monospaced", Font.PLAIN, 12));
		console.append(VersionInfo.getBanner());
		out = new PrintStream(new TextPaneOutputStream(console, Color.BLACK), true, StandardCharsets.UTF_8);
		err = new PrintStream(new TextPaneOutputStream(console, Color.RED), true, StandardCharsets.UTF_8);
		System.setOut(out);
		System.setErr(err);

		// Enabled once start() has set up the engine
		input.setEnabled(false);
		input.addActionListener(this);
		JPanel consolePanel = new JPanel(new BorderLayout());
		consolePanel.add(new JScrollPane(console), BorderLayout.CENTER);
		consolePanel.add(input, BorderLayout.SOUTH);

		tasks.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				super.getListCellRendererComponent(list, value, index, sel, focus);
				setIcon(getTaskIcon(((Task)value).getIcon()));
				Object tip = ((Task)value).get("tooltip", (Task)value);
				setToolTipText((tip instanceof CharSequence) ? tip.toString() : null);
				return this;
			}
		});
		tasks.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				taskPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				taskPopup(e);
			}
		});
		tasks.addListSelectionListener(e -> {
			Task task = tasks.getSelectedValue();
			if (task != null) {
				trace.setDocument(task.getTraceDocument());
			}
		});
		trace.setEditable(false);

		JSplitPane taskPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tasks), new JScrollPane(trace));
		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, outlineArea, taskPane);
		left.setDividerLocation(350);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, consolePanel);
		main.setDividerLocation(350);
		setContentPane(main);

		JMenu menu = new JMenu("File");
		for (JMenuItem item : new JMenuItem[] { preferencesItem, readerItem, exitItem }) {
			item.addActionListener(this);
			menu.add(item);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setSize(1000, 700);
		setLocationRelativeTo(null);
	}

	/**
	 * Start the shell in the shown window: ask for the workspace, set up engine and OpenCard as
	 * ScriptRunner does, register the GUI script classes and run the startup script.
	 */
	public void start() {
		Launcher launcher = new Launcher(this, true);
		if (launcher.isShowLauncher()) {
			launcher.setVisible(true);
		} else {
			launcher.dispose();
		}

		// A configuration script makes its directory the workspace
		File script = null;
		if ((startupScript != null) && !startupScript.isEmpty()) {
			File f = new File(startupScript).getAbsoluteFile();
			if (!f.isDirectory()) {
				script = f;
				f = f.getParentFile();
			}
			System.setProperty("scdp.workspace", f.getPath());
		}

		runner = new ScriptRunner();
		runner.initialiseScriptingFramework();
		runner.initialiseOCF();

		Engine engine = runner.getEngine();
		for (Class<?> c : new Class<?>[] { OutlineNode.class, Observer.class, Dialog.class, AccessTerminal.class, Task.class }) {
			engine.defineClass(c);
		}
		shell = (Shell)engine.newDynamicScope("Shell");
		shell.setOutputStream(out);
		engine.initializeModule(shell);

		terminalChanged(Preferences.getPreferences().getStringPreference(SCSHReaderConfigurationModel.TERMINAL_SELECTOR));

		executor = new ScriptExecutor();
		executor.start();
		if (script != null) {
			try {
				String source = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
				executor.addRequest(new ExecuteRequest(shell, source, script.getPath(), this));
			} catch (IOException e) {
				err.println("Can not read startup script " + script + ": " + e);
			}
		}
		SwingUtilities.invokeLater(() -> input.setEnabled(true));
	}

	/**
	 * Close the window, end script execution and OpenCard, and leave the program if started by main
	 */
	public void close() {
		if (executor != null) {
			executor.shutdown();
		}
		if (runner != null) {
			runner.shutdownOCF();
		}
		dispose();
		if (exitOnClose) {
			System.exit(0);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == input) {
			String line = input.getText();
			input.setText("");
			execute(line);
		} else if (source == preferencesItem) {
			new PreferencesDialog(this, true).setVisible(true);
		} else if (source == readerItem) {
			showReaderConfiguration();
		} else if (source == exitItem) {
			close();
		}
	}

	/**
	 * Run a line of the input: the commands help and quit, or JavaScript in the shell's scope
	 */
	private void execute(String line) {
		out.println("> " + line);
		String cmd = line.trim();
		if (cmd.equals("quit")) {
			close();
		} else if (cmd.equals("help")) {
			out.println("help        this overview");
			out.println("quit        close the shell");
			out.println("Anything else runs as JavaScript, e.g. print(6*7)");
			out.println("Script classes: " + String.join(", ", getScriptClasses()));
		} else if (!cmd.isEmpty()) {
			executor.addRequest(new ExecuteRequest(shell, line, "<input>", this));
		}
	}

	/**
	 * @return the names of the host classes registered in the engine's shared scope
	 */
	private List<String> getScriptClasses() {
		List<String> names = new ArrayList<String>();
		ScriptableObject scope = (ScriptableObject)shell.getPrototype();
		Context.enter();
		try {
			for (Object id : scope.getAllIds()) {
				if ((id instanceof String) && Character.isUpperCase(((String)id).charAt(0))
						&& (scope.get((String)id, scope) instanceof FunctionObject)) {
					names.add((String)id);
				}
			}
		} finally {
			Context.exit();
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Print the result of a script from the input line or the GPError message that ended it
	 */
	@Override
	public void scriptCompleted(Object result) {
		if (result instanceof RhinoException) {
			Engine.printRhinoExceptionMessage((RhinoException)result, err);
		} else if ((result != null) && !(result instanceof Undefined)) {
			out.println(Context.toString(result));
		}
	}

	/**
	 * Show the dialog that picks the reader for scripts that name none and the readers to ignore
	 */
	private void showReaderConfiguration() {
		SCSHReaderConfigurationModel model = new SCSHReaderConfigurationModel(this);

		Set<String> names = new LinkedHashSet<String>();
		for (CardTerminal ct : CardTerminalRegistry.getRegistry().getCardTerminals()) {
			names.add(ct.getName());
		}
		if (!model.getSelectedTerminal().isEmpty()) {
			names.add(model.getSelectedTerminal());
		}
		names.addAll(model.getIgnored());

		JComboBox<String> selected = new JComboBox<String>();
		selected.addItem("");
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel("Selected reader"));
		panel.add(selected);
		panel.add(new JLabel("Ignored readers"));
		List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		for (String name : names) {
			selected.addItem(name);
			JCheckBox box = new JCheckBox(name, model.getIgnored().contains(name));
			boxes.add(box);
			panel.add(box);
		}
		selected.setSelectedItem(model.getSelectedTerminal());

		JDialog dialog = new JDialog(this, "Reader configuration", true);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			model.setSelectedTerminal((String)selected.getSelectedItem());
			model.getIgnored().clear();
			for (JCheckBox box : boxes) {
				if (box.isSelected()) {
					model.getIgnored().add(box.getText());
				}
			}
			model.saveSettings();
			dialog.dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			model.discardChanges();
			dialog.dispose();
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		dialog.add(panel, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/**
	 * Use the saved reader selection for cards that scripts create without a reader name
	 * 
	 * @param selector the selection, e.g. "Reader A;!Reader B"
	 */
	public void terminalChanged(String selector) {
		Card.setTerminalSelector(new TerminalSelector(selector));
	}

	/**
	 * Set the workspace directory or configuration script chosen in the launcher
	 * 
	 * @param path the directory or script, null or "" for none
	 */
	public void setStartupScript(String path) {
		startupScript = path;
	}

	/**
	 * Show a component in the outline area, replacing the one shown under the same title
	 */
	public void setOutline(Component c, String title) {
		outlines.put(title, c);
		onEventThread(() -> {
			int index = outlineArea.indexOfTab(title);
			if (index < 0) {
				outlineArea.addTab(title, new JScrollPane(c));
				index = outlineArea.getTabCount() - 1;
			} else {
				outlineArea.setComponentAt(index, new JScrollPane(c));
			}
			outlineArea.setSelectedIndex(index);
		});
	}

	/**
	 * @return the component last shown under the title or null
	 */
	public Component getOutline(String title) {
		return outlines.get(title);
	}

	public JList<Task> getTasks() {
		return tasks;
	}

	public void addTask(Task t) {
		onEventThread(() -> ((DefaultListModel<Task>)tasks.getModel()).addElement(t));
	}

	public void removeTask(Task t) {
		onEventThread(() -> ((DefaultListModel<Task>)tasks.getModel()).removeElement(t));
	}

	/**
	 * Open the context menu of the task under the mouse
	 */
	private void taskPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			int index = tasks.locationToIndex(e.getPoint());
			if (index >= 0) {
				tasks.setSelectedIndex(index);
				tasks.getModel().getElementAt(index).popup(e);
			}
		}
	}

	private ImageIcon getTaskIcon(String name) {
		if ((name != null) && !taskIcons.containsKey(name)) {
			try {
				taskIcons.put(name, loadImageIcon(GUIShell.class, name + ".png"));
			} catch (IOException e) {
				taskIcons.put(name, null);
			}
		}
		return (name == null) ? null : taskIcons.get(name);
	}

	/**
	 * Load a PNG image stored as resource beside a class
	 * 
	 * @param clazz the class
	 * @param name the resource name, e.g. "passed.png"
	 * @return the icon
	 * @throws IOException if the resource is missing or can not be read
	 */
	public static ImageIcon loadImageIcon(Class<?> clazz, String name) throws IOException {
		InputStream in = clazz.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("Image " + name + " not found");
		}
		try (in) {
			return new ImageIcon(in.readAllBytes());
		}
	}

	/**
	 * Run on the event dispatch thread and wait for the end
	 */
	private static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Open the main window and start the shell
	 */
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> new GUIShell().setVisible(true));
		instance.exitOnClose = true;
		instance.start();
	}
}
