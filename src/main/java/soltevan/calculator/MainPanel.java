package soltevan.calculator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileNameExtensionFilter;

import soltevan.calculator.gui.CopyPopup;
import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.LibraryPanel;
import soltevan.calculator.gui.LimitedVersionException;
import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.gui.NewEquationDialog;
import soltevan.calculator.gui.SettingPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * The content of the main window: the rows, the result area and the side views (keypad, function
 * library, precision and decimal settings, settings). It calculates the rows whenever one of them
 * or a setting changes, and keeps the files.
 */
public class MainPanel extends JPanel implements DialogListener {

	private static final long serialVersionUID = 1L;

	private static final long SAVE_TEMP_FILE_PERIOD = 5000;

	private static MainPanel instance = null;

	private EquationContainer equationContainer = null;
	private JTextArea resultTextArea = null;
	private JTextField statusTextField = null;
	private JToggleButton onTopToggleButton = null;
	private JSplitPane resultSplitPane = null;
	private JSplitPane dialogSplitPane = null;
	private JPanel dialogPanel = null;
	private Keyboard keyboard = null;
	private LibraryPanel libraryPanel = null;
	private DecimalPanel decimalPanel = null;
	private SettingPanel settingPanel = null;
	private NewEquationDialog newEquationDialog = null;

	private File file = null;
	private volatile boolean fileLoading = false;
	private boolean lastEquationFilled = false;
	private Thread saveTempFileThread = null;

	public static synchronized MainPanel getInstance() {
		if (instance == null) {
			instance = new MainPanel();
		}
		return instance;
	}

	private MainPanel() {
		super(new BorderLayout());
		add(getDialogSplitPane(), BorderLayout.CENTER);
		insertEquationPanel("", true, null);
		getEquationContainer().addDialogListener(this);
		getKeyboard().addDialogListener(this);
		getDecimalPanel().addDialogListener(this);
		showDialog(0);
	}

	// layout

	private EquationContainer getEquationContainer() {
		if (equationContainer == null) {
			equationContainer = new EquationContainer();
		}
		return equationContainer;
	}

	public JTextArea getResultTextArea() {
		if (resultTextArea == null) {
			resultTextArea = new JTextArea(3, 20);
			resultTextArea.setEditable(false);
			resultTextArea.setLineWrap(true);
		}
		return resultTextArea;
	}

	public JTextField getStatusTextField() {
		if (statusTextField == null) {
			statusTextField = new JTextField();
			statusTextField.setEditable(false);
			statusTextField.setFocusable(false);
		}
		return statusTextField;
	}

	public JToggleButton getOnTopToggleButton() {
		if (onTopToggleButton == null) {
			onTopToggleButton = new JToggleButton("On Top");
			onTopToggleButton.setFocusable(false);
			onTopToggleButton.setToolTipText("Keep the window always on top");
			onTopToggleButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Config.getInstance().setAlwaysOnTop(onTopToggleButton.isSelected());
					Util.getDialogOwnerAsJFrame().setAlwaysOnTop(onTopToggleButton.isSelected());
				}
			});
		}
		return onTopToggleButton;
	}

	/**
	 * The rows above, the result area with the status line below.
	 */
	public JSplitPane getResultSplitPane() {
		if (resultSplitPane == null) {
			JPanel resultPanel = new JPanel(new BorderLayout());
			resultPanel.add(new JScrollPane(getResultTextArea()), BorderLayout.CENTER);
			JPanel statusPanel = new JPanel(new BorderLayout());
			statusPanel.add(getStatusTextField(), BorderLayout.CENTER);
			if (License.isSMC()) {
				statusPanel.add(getOnTopToggleButton(), BorderLayout.EAST);
			}
			resultPanel.add(statusPanel, BorderLayout.SOUTH);
			resultSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getEquationContainer(), resultPanel);
			resultSplitPane.setResizeWeight(1);
		}
		return resultSplitPane;
	}

	/**
	 * The rows and results above, the side view below.
	 */
	public JSplitPane getDialogSplitPane() {
		if (dialogSplitPane == null) {
			dialogSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getResultSplitPane(), getDialogPanel());
			dialogSplitPane.setResizeWeight(1);
		}
		return dialogSplitPane;
	}

	private JPanel getDialogPanel() {
		if (dialogPanel == null) {
			dialogPanel = new JPanel(new CardLayout());
			dialogPanel.add(getKeyboard(), "0");
			dialogPanel.add(getLibraryPanel(), "1");
			dialogPanel.add(getDecimalPanel(), "2");
			dialogPanel.add(getSettingPanel(), "3");
		}
		return dialogPanel;
	}

	public Keyboard getKeyboard() {
		if (keyboard == null) {
			keyboard = new Keyboard(false, true);
			keyboard.setResultTextArea(getResultTextArea());
		}
		return keyboard;
	}

	private LibraryPanel getLibraryPanel() {
		if (libraryPanel == null) {
			libraryPanel = new LibraryPanel();
		}
		return libraryPanel;
	}

	public DecimalPanel getDecimalPanel() {
		if (decimalPanel == null) {
			decimalPanel = new DecimalPanel();
		}
		return decimalPanel;
	}

	public SettingPanel getSettingPanel() {
		if (settingPanel == null) {
			settingPanel = new SettingPanel();
		}
		return settingPanel;
	}

	public NewEquationDialog getNewEquationDialog() {
		if (newEquationDialog == null) {
			newEquationDialog = new NewEquationDialog();
		}
		return newEquationDialog;
	}

	/**
	 * Shows side view 0 Keypad, 1 Function Library, 2 Precision & Decimal Settings or 3 Settings.
	 */
	public void showDialog(int index) {
		((CardLayout) getDialogPanel().getLayout()).show(getDialogPanel(), String.valueOf(index));
		if (MenuBar.getInstance() != null) {
			MenuBar.getInstance().updateViewMenuSelection(index);
		}
	}

	public CopyPopup newEqPanelPopup(EquationPanel eqPanel) {
		return CopyPopup.getSimpleInstance();
	}

	// rows

	/**
	 * Inserts a row with txt before or after eqPanel (null: the current row), and gives it the
	 * focus when focus is true.
	 */
	public void insertEquation(String txt, boolean after, EquationPanel eqPanel, boolean focus)
			throws LimitedVersionException {
		EquationPanel newEqPanel = getEquationContainer().insertEquation(txt, after, eqPanel);
		if (focus) {
			FunctionManager.getInstance().setCurrentEqPanel(newEqPanel);
			newEqPanel.getEqTextFieldCurrent().requestFocusInWindow();
		}
		calculate(false);
	}

	/**
	 * Inserts a row after eqPanel; null when the Free Edition refuses it.
	 */
	private EquationPanel insertEquationPanel(String txt, boolean enabled, EquationPanel eqPanel) {
		try {
			EquationPanel newEqPanel = getEquationContainer().insertEquation(txt, true, eqPanel);
			newEqPanel.setEqEnabled(enabled);
			return newEqPanel;
		} catch (LimitedVersionException e) {
			// the rows past the Free Edition's limit are not loaded
			return null;
		}
	}

	/**
	 * Removes the current row; the last one left is emptied instead.
	 */
	public void removeEquation() {
		EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		if (!eqPanels.contains(eqPanel)) {
			return;
		}
		if (eqPanels.size() == 1) {
			eqPanel.getEqTextFieldCurrent().setText("");
		} else {
			FunctionManager.getInstance().setCurrentEqPanel(getEquationContainer().removeEquation(eqPanel));
		}
		calculate(false);
	}

	/**
	 * A row, the keypad or a setting changed: calculates every row, on the event thread. Enter in
	 * a row inserts a definition for each name it uses that nothing defines, or else shows its
	 * error in a dialog.
	 */
	@Override
	public void dialogEventOccurred(final DialogEvent event) {
		if (fileLoading) {
			return;
		}
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialogEventOccurred(event);
				}
			});
			return;
		}
		boolean enter = false;
		if (event != null && event.getSource() instanceof EquationPanel) {
			EquationPanel eqPanel = (EquationPanel) event.getSource();
			if (event.getCommand() == 4) {
				FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
			} else if (event.getCommand() == 1) {
				MathExpression expression = FunctionManager.getInstance().get(eqPanel).getEquation(1);
				if (expression != null && !expression.isEquation() && !expression.getNewExpressionNames().isEmpty()) {
					getEquationContainer().addEquationVariables(eqPanel);
				} else {
					enter = true;
				}
			}
		} else {
			Util.updateDecimalFormatter();
		}
		calculate(enter);
	}

	/**
	 * Calculates every row, and keeps an empty row after the last one that holds text.
	 */
	private void calculate(boolean popErrorMsg) {
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		EquationPanel last = eqPanels.get(eqPanels.size() - 1);
		boolean filled = !last.getEqTextFieldCurrent().getText().isEmpty();
		if (filled && !lastEquationFilled && !fileLoading) {
			lastEquationFilled = true;
			try {
				getEquationContainer().insertEquation("", true, last);
				filled = false;
			} catch (LimitedVersionException e) {
				// the Free Edition asked once to upgrade
			}
		}
		lastEquationFilled = filled;
		FunctionManager.getInstance().calculateAll(true, popErrorMsg, false);
	}

	/**
	 * Shows every result again, as after a change of the number format.
	 */
	public void refresh() {
		calculate(false);
	}

	// files

	public boolean isFileLoading() {
		return fileLoading;
	}

	public void newFile() {
		newFile(true);
	}

	/**
	 * Empties the window to one empty row; with forgetFile the next Save asks for a file.
	 */
	public void newFile(boolean forgetFile) {
		if (forgetFile) {
			file = null;
		}
		setRows(new ArrayList<Object[]>());
	}

	public void openFile() {
		JFileChooser chooser = getFileChooser();
		if (chooser.showOpenDialog(Util.getDialogOwner()) == JFileChooser.APPROVE_OPTION) {
			openFile(chooser.getSelectedFile());
		}
	}

	/**
	 * Opens a file of rows; it goes to the top of the recent files.
	 */
	public void openFile(File file) {
		if (loadRows(file)) {
			this.file = file;
			addRecentFile(file);
		}
	}

	public void saveFile(boolean saveAs) {
		if (saveAs || file == null) {
			JFileChooser chooser = getFileChooser();
			if (chooser.showSaveDialog(Util.getDialogOwner()) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = chooser.getSelectedFile();
			if (!file.getName().endsWith("." + License.fileExtension())) {
				file = new File(file.getPath() + "." + License.fileExtension());
			}
		}
		if (Util.saveObject(getRows(), file)) {
			addRecentFile(file);
		}
	}

	private JFileChooser getFileChooser() {
		JFileChooser chooser = new JFileChooser(Util.getFileChooserDir());
		chooser.setFileFilter(new FileNameExtensionFilter(License.productName() + " (*." + License.fileExtension()
				+ ")", License.fileExtension()));
		return chooser;
	}

	private void addRecentFile(File file) {
		Config.getInstance().addFile(file.getAbsolutePath());
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				MenuBar.getInstance().updateFileMenu();
			}
		});
	}

	/**
	 * Each row as its text and whether it is checked; the last, empty row is left out.
	 */
	private ArrayList<Object[]> getRows() {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (EquationPanel eqPanel : FunctionManager.getInstance().getEqPanels()) {
			rows.add(new Object[] { eqPanel.getEqTextField(1).getText(), eqPanel.getEqCheckBox().isSelected() });
		}
		if (!rows.isEmpty() && ((String) rows.get(rows.size() - 1)[0]).isEmpty()) {
			rows.remove(rows.size() - 1);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	private boolean loadRows(File file) {
		try {
			Util.showCancelDialog("Loading " + file.getName());
			Object rows = Util.loadObject(file);
			Util.closeCancelDialog();
			if (rows == null) {
				Util.reportWarning("Cannot open " + file.getPath() + ": the file does not exist.");
				return false;
			}
			setRows((ArrayList<Object[]>) rows);
			return true;
		} catch (Exception e) {
			Util.reportError(e);
			return false;
		}
	}

	/**
	 * Puts the rows into the window on the event thread; calculate() adds the empty row after them.
	 */
	private void setRows(final ArrayList<Object[]> rows) {
		Runnable setRows = new Runnable() {
			public void run() {
				fileLoading = true;
				try {
					getEquationContainer().removeAllEquations();
					EquationPanel eqPanel = null;
					for (Object[] row : rows) {
						eqPanel = insertEquationPanel((String) row[0], (Boolean) row[1], eqPanel);
						if (eqPanel == null) {
							break;
						}
					}
					if (rows.isEmpty()) {
						insertEquationPanel("", true, null);
					}
					getEquationContainer().revalidate();
					getEquationContainer().repaint();
				} finally {
					fileLoading = false;
				}
				EquationPanel first = FunctionManager.getInstance().getEqPanels().get(0);
				FunctionManager.getInstance().setCurrentEqPanel(first);
				first.getEqTextFieldCurrent().requestFocusInWindow();
				// a full Free Edition window is opened without asking to upgrade
				lastEquationFilled = License.isFreeEdition()
						&& FunctionManager.getInstance().getEqPanels().size() >= License.MAX_FREE_EQ;
				calculate(false);
			}
		};
		if (EventQueue.isDispatchThread()) {
			setRows.run();
		} else {
			try {
				EventQueue.invokeAndWait(setRows);
			} catch (Exception e) {
				Util.reportError(e);
			}
		}
	}

	// session

	private File getTempFile() {
		return new File(Util.getAppDataDir() + "session." + License.fileExtension());
	}

	/**
	 * Restores the rows of the last session.
	 */
	public void openTempFile() {
		if (!getTempFile().exists() || !loadRows(getTempFile())) {
			newFile(true);
		}
	}

	private void saveTempFile() {
		Util.saveObject(getRows(), getTempFile());
	}

	/**
	 * Saves the session every few seconds, so it can be restored after a crash.
	 */
	public synchronized void startSaveTempFileThread() {
		stopSaveTempFileThread();
		saveTempFileThread = new Thread("Save session") {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(SAVE_TEMP_FILE_PERIOD);
						saveTempFile();
					}
				} catch (InterruptedException e) {
					// stopped
				}
			}
		};
		saveTempFileThread.setDaemon(true);
		saveTempFileThread.start();
	}

	public synchronized void stopSaveTempFileThread() {
		if (saveTempFileThread != null) {
			saveTempFileThread.interrupt();
			saveTempFileThread = null;
		}
	}

	/**
	 * Saves the session, marks the run as successful and ends the program.
	 */
	public void exit() {
		stopSaveTempFileThread();
		saveTempFile();
		Config.getInstance().setLastRunSuccessful(true);
		System.exit(0);
	}
}
