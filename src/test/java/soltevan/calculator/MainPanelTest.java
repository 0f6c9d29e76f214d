/*
 * Builds the calculator's main panel and menu bar in a frame once for the whole class, then drives
 * it through the event thread: rows are typed with setText, and their result fields and tool tips
 * are read back. All tests share the MainPanel, FunctionManager and Config singletons, so each
 * test starts from newFile or openFile, and tests that change the solve range, input base or math
 * library set them back. Dialog tests open a pane or click a button with invokeLater and then poll
 * with ErrorLogDialogTest.await, so the test thread is not held while the dialog waits.
 */
package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.ErrorLogDialogTest;
import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.gui.NewEquationDialog;
import soltevan.calculator.gui.SpinnerBigDecimalModel;
import soltevan.calculator.gui.UpDownText;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;
import sun.misc.Unsafe;
import test.VideoAd;

/**
 * The main window put together as MainApplication does, with rows typed into it.
 */
class MainPanelTest {

	private static JFrame frame;

	@BeforeAll
	static void start() throws Exception {
		// Config, LicenseSMC and FunctionManager are initialised before any Swing work, and the
		// root lists asserted below are found within the solve range of -100 to 100.
		Config.init();
		LicenseSMC.init();
		FunctionManager.init();
		Config.getInstance().setSolveFrom("-100");
		Config.getInstance().setSolveTo("100");
		// The formatter, math library, frame and panels are set up on the event thread, and
		// invokeAndWait makes every test see them finished.
		SwingUtilities.invokeAndWait(() -> {
			Util.updateDecimalFormatter();
			Config.getInstance().updateMathLibrary();
			frame = new JFrame();
			Util.setDialogOwner(frame);
			frame.setContentPane(MainPanel.getInstance());
			frame.setJMenuBar(new MenuBar(frame, MainPanel.getInstance()));
		});
	}

	private static EquationPanel row(int i) {
		return FunctionManager.getInstance().getEqPanels().get(i);
	}

	private static void type(int i, String text) throws Exception {
		// Field 1 of a row holds its expression, and the asserts read results straight after this
		// returns, so they count on the row being recalculated within the setText dispatch.
		SwingUtilities.invokeAndWait(() -> row(i).getEqTextField(1).setText(text));
	}

	private static String result(int i) {
		return row(i).getEqResultTextField().getText();
	}

	/**
	 * getDeclaredField searches only the owner's own class, not its superclasses, so the name must
	 * be declared there; setAccessible opens private fields.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The running instance, as main publishes it once its start-up is done. */
	private static MainApplication startedApp() throws Exception {
		// allocateInstance makes a MainApplication without running any constructor, so all its
		// other fields keep their default null, zero or false values.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		MainApplication app = (MainApplication) ((Unsafe) unsafe.get(null)).allocateInstance(MainApplication.class);
		app.mainPanel = MainPanel.getInstance();
		app.jFrame = frame;
		return app;
	}

	@Test
	void rowsShareDefinitionsAndFollowEachOther() throws Exception {
		SwingUtilities.invokeAndWait(() -> MainPanel.getInstance().newFile());
		// With f(x)=x^2 and a=5, row 0 gives f(5)+1 = 26, even though both definitions sit in rows
		// below it.
		type(0, "f(a)+1");
		type(1, "a=5");
		type(2, "f(x)=x^2");
		assertEquals(4, FunctionManager.getInstance().getEqPanels().size()); // an empty row follows
		assertEquals("26", result(0));
		assertEquals("5", result(1));

		// Changing a recalculates row 0: f(6)+1 = 37.
		type(1, "a=6");
		assertEquals("37", result(0));

		// A disabled row no longer defines a, so row 0 shows no result and names the missing
		// variable in its tool tip.
		SwingUtilities.invokeAndWait(() -> row(1).setEqEnabled(false));
		assertEquals("", result(0));
		assertEquals("Unknown variable or function: a", row(0).getEqTextField(1).getToolTipText());

		// Both roots of x^2=4 lie in -100..100; once the range starts at 0, calculateAll drops -2.
		type(3, "x^2=4");
		assertEquals("x = -2; x = 2", result(3));
		Config.getInstance().setSolveFrom("0");
		SwingUtilities.invokeAndWait(() -> FunctionManager.getInstance().calculateAll(true, false, false));
		assertEquals("x = 2", result(3));
		// The solve range is a shared setting, so it is put back for the other tests.
		Config.getInstance().setSolveFrom("-100");
	}

	@Test
	void savedRowsOpenAgain(@TempDir Path dir) throws Exception {
		File file = dir.resolve("t.smc").toFile();
		// An empty row list is saved first so there is a file to open, and saveFile(false) below
		// writes back to it.
		Util.saveObject(new ArrayList<Object[]>(), file);
		MainPanel.getInstance().openFile(file);
		type(0, "a=2");
		type(1, "b=3");
		type(2, "a*b");
		SwingUtilities.invokeAndWait(() -> {
			MainPanel.getInstance().saveFile(false);
			MainPanel.getInstance().newFile();
		});
		assertEquals(1, FunctionManager.getInstance().getEqPanels().size());

		MainPanel.getInstance().openFile(file);
		// Three saved rows plus the trailing empty row make 4, and row 2 recomputes a*b = 2*3 = 6;
		// opening also puts the file first among the recent files.
		assertEquals(4, FunctionManager.getInstance().getEqPanels().size());
		assertEquals("6", result(2));
		assertEquals(file.getAbsolutePath(), Config.getInstance().getFile(0));

		// a file that cannot be written is reported, not taken as saved
		SwingUtilities.invokeLater(() -> Util.saveObject(new ArrayList<Object[]>(), dir.resolve("gone/t.smc").toFile()));
		// invokeLater above lets this thread keep polling while the error pane is open; the pane's
		// window is then disposed to close it.
		ErrorLogDialogTest.await(() -> ErrorLogDialogTest.findOptionPane() != null);
		SwingUtilities.getWindowAncestor(ErrorLogDialogTest.findOptionPane()).dispose();
	}

	@Test
	void enterOnARowWithUndefinedNamesInsertsTheirDefinitions() throws Exception {
		SwingUtilities.invokeAndWait(() -> MainPanel.getInstance().newFile());
		type(0, "p+q");
		// addEquationVariables inserts one empty definition row per unknown name, p then q, above
		// the row that uses them.
		SwingUtilities.invokeAndWait(() -> ((EquationContainer) SwingUtilities.getAncestorOfClass(EquationContainer.class, row(0)))
				.addEquationVariables());
		assertEquals("p=", row(0).getEqTextField(1).getText());
		assertEquals("q=", row(1).getEqTextField(1).getText());
		assertEquals("p+q", row(2).getEqTextField(1).getText());
	}

	@Test
	void simpleSolveTakesZeroForTheHiddenRightSide() throws Exception {
		NewEquationDialog dialog = MainPanel.getInstance().getNewEquationDialog();
		// The dialog's controls are private, so they are fetched by field name through reflection.
		JRadioButton simple = (JRadioButton) field(dialog, "simpleRadioButton");
		JTextField left = (JTextField) field(dialog, "leftSideTextField");
		JButton ok = (JButton) field(dialog, "okButton");
		SwingUtilities.invokeAndWait(() -> {
			MainPanel.getInstance().newFile();
			// The result is expected in row 0, which is made current before the simple mode and
			// left side are set.
			FunctionManager.getInstance().setCurrentEqPanel(row(0));
			simple.doClick();
			left.setText("x^2-4");
		});
		// The OK click runs later on the event thread, and await polls until row 0 holds the
		// equation with the hidden right side 0 and both roots.
		SwingUtilities.invokeLater(ok::doClick);
		ErrorLogDialogTest.await(() -> "x^2-4=0".equals(row(0).getEqTextField(1).getText()) && "x = -2; x = 2".equals(result(0)));
	}

	@Test
	void solveEquationOpensOnTheInsertedRow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			MainPanel.getInstance().newFile();
			row(0).getEqTextField(1).setText("x^2=-1");
			FunctionManager.getInstance().setCurrentEqPanel(row(0));
			try {
				// insertEquation puts a new row at index 0 above the typed one, so afterwards
				// row(0) is the new, current row and the equation has moved down to row 1.
				MainPanel.getInstance().insertEquation("", false, null, true);
			} catch (Exception e) {
				fail(e);
			}
		});
		assertSame(row(0), FunctionManager.getInstance().getCurrentEqPanel());
		assertEquals("x^2=-1", row(1).getEqTextField(1).getText());
	}

	@Test
	void fileHandedOverByRelativeNameOpensFromTheLaunchFolder(@TempDir Path dir) throws Exception {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		rows.add(new Object[] { "7*6", true });
		Util.saveObject(rows, dir.resolve("other.smc").toFile());
		MainApplication app = startedApp();

		// a name looked up in the wrong folder stops at a warning dialog
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> app.newActivation(dir.toFile(), new String[] { "other.smc" }));
		// The relative name is resolved against the handed-over folder, where the saved row 7*6
		// gives 42.
		assertEquals("42", result(0));
		frame.setVisible(false);
	}

	private static class LateLaunch {}

	@Test
	void launchDuringStartUpIsHandedOverOnceStarted(@TempDir Path dir) throws Exception {
		File file = dir.resolve("late.smc").toFile();
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		rows.add(new Object[] { "6*9", true });
		Util.saveObject(rows, file);
		MainApplication.instance = null; // main has not published the instance yet
		// The port file is named after the class, so using a private class keeps it apart from a
		// real launch of the calculator.
		MainApplication.checkSingleInstance(LateLaunch.class, new String[0]);
		// If checkSingleInstance made this process the running instance for LateLaunch, this
		// second register finds the port file, connects over the loopback and waits without a time
		// limit for the listeners' answer, so the thread ends only after the hand-over is handled.
		Thread later = new Thread(() -> OneInstance.getInstance().register(LateLaunch.class, new String[] { file.getAbsolutePath() }));
		later.start();
		// The 500 ms pause lets the hand-over arrive while instance is still null; the instance is
		// published only after it.
		Thread.sleep(500);
		MainApplication.instance = startedApp();
		later.join(10000);
		// Once handled, the row from late.smc shows 6*9 = 54.
		assertEquals("54", result(0));
		frame.setVisible(false);
	}

	@Test
	void rowTypedFromAnotherThreadIsCalculatedOnTheEventThread() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			MainPanel.getInstance().newFile();
			FunctionManager.getInstance().setCurrentEqPanel(row(0));
		});
		Thread typist = new Thread(() -> {
			try {
				VideoAd.typeEquation("6*7");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// the event thread lays out the rows under this lock while the typist holds the document
		synchronized (frame.getTreeLock()) {
			typist.start();
			typist.join(5000);
			// The typist must finish while this thread holds the tree lock, so its typing must not
			// wait on the event thread's layout.
			assertFalse(typist.isAlive());
		}
		// An empty invokeAndWait drains the events the typist queued, so the calculation has run
		// before the result is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("42", result(0));
	}

	@Test
	void aRangeFieldKeepsItsLastValueAfterAPartNumber() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			UpDownText to = new UpDownText();
			to.setValue(new BigDecimal(6));
			JFormattedTextField field = ((UpDownText.NumberEditor) to.getEditor()).getTextField();
			// '2*' is not a complete number, so commitEdit throws and the value stays 6.
			field.setText("2*");
			assertThrows(ParseException.class, field::commitEdit);
			assertEquals(new BigDecimal(6), to.getValue());

			// a value set after none still keeps to the bounds
			to.getModel().setMaximum(new BigDecimal(100));
			// Going through null first checks that a value set after none is still clamped: 250.4
			// becomes the maximum 100.
			to.setValue(null);
			to.setValue(new BigDecimal("250.4"));
			assertEquals(new BigDecimal(100), to.getValue());
			// A model built directly with the same maximum clamps 250.4 the same way.
			SpinnerBigDecimalModel model = new SpinnerBigDecimalModel(null, null, new BigDecimal(100), BigDecimal.ONE);
			model.setValue(new BigDecimal("250.4"));
			assertEquals(new BigDecimal(100), model.getValue());
		});
	}

	@Test
	void customInputBaseStaysWhenItsButtonIsClickedAgain() throws Exception {
		// Input base and custom base are both 5, so a click on the already chosen custom button
		// must leave the base at 5.
		Config.getInstance().setInputBase(5);
		Config.getInstance().setCustomInputBase(5);
		try {
			DecimalPanel[] panel = new DecimalPanel[1];
			SwingUtilities.invokeAndWait(() -> panel[0] = new DecimalPanel());
			JRadioButton custom = (JRadioButton) field(panel[0], "rdbtnCustom");
			SwingUtilities.invokeAndWait(custom::doClick);
			assertEquals(5, Config.getInstance().getInputBase());
		} finally {
			// The shared Config is set back to base 10 and library 1 for the tests that follow.
			Config.getInstance().setInputBase(10);
			Config.getInstance().setMathLibrary(1);
			Config.getInstance().updateMathLibrary();
		}
	}
}
