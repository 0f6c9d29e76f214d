/*
 * A modal Swing dialog lets the user type an equation as a left and a right side, shows a live
 * result while they type, and on OK writes the accepted equation into the current equation panel.
 * init() fills the two fields from the current graph's equation at index 1 and then shows the
 * dialog. Every edit to either side queues a ComputeThread that joins the sides through
 * getEquationString() and passes the result to FunctionManager.calculate, which fills the result
 * area. In simple mode the right-side field is hidden and the literal 0 is used instead. OK checks
 * each side, then the joined equation, and falls back to the form left-(right)=0 before writing
 * anything.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Util;

public class NewEquationDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Text edits in either side field trigger a silent recalculation, so the result follows the
	 * typing without error popups. changedUpdate is left empty because Swing fires it only for
	 * attribute changes, which do not alter the text of a plain field.
	 */
	final class EqDocumentListener implements DocumentListener {

		public void changedUpdate(DocumentEvent e) {
		}

		public void insertUpdate(DocumentEvent e) {
			calculate(false);
		}

		public void removeUpdate(DocumentEvent e) {
			calculate(false);
		}
	}

	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JTextField leftSideTextField = null;
	private JComboBox<String> equalComboBox = null;
	private JLabel jLabel1 = null;
	private JTextField rightSideTextField = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel3 = null;
	private JRadioButton simpleRadioButton = null;
	private JPanel jPanel = null;
	private JRadioButton flexibleRadioButton = null;
	private JTextArea resultTextArea = null;
	private JScrollPane resultScrollPane = null;
	private EquationSolveRange equationSolveRange = null;
	private JPanel jPanel1 = null;
	private JButton recalculateButton = null;
	private JPanel jPanel2 = null;
	private JButton okButton = null;
	private JButton cancelButton = null;

	/**
	 * This is the default constructor
	 */
	public NewEquationDialog() {
		// The second argument makes the dialog modal, so setVisible(true) in init() blocks until
		// OK or Cancel hides it again.
		super(Util.getDialogOwnerAsJFrame(), true);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(300, 350);
		this.setTitle("Solve Equation");
		this.setContentPane(getJContentPane());
		// Focus is requested in windowOpened because requestFocusInWindow only succeeds once the
		// window is displayable.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowOpened(java.awt.event.WindowEvent e) {
				getLeftSideTextField().requestFocusInWindow();
			}
		});
		Util.centerizeDialog(this);
	}

	/**
	 * updateMode() runs first so the visible fields match the selected mode before the dialog
	 * appears. Any exception, for example from reading the current graph, is printed, and the
	 * dialog is still shown.
	 */
	public void init() {
		try {
			updateMode();

			MathExpression equation = FunctionManager.getInstance()
					.getCurrentGraph().getEquation(1);
			if (equation != null) {
				String equationStr = equation.getEquationStr();
				// The split happens at the first '=' only. "x^2=4" gives left "x^2" and right "4".
				// A string with no '=' leaves both fields as they were. Each setText fires the
				// document listeners, so filling the fields also queues recalculations.
				int indexOf = equationStr.indexOf('=');
				if (indexOf != -1) {
					getLeftSideTextField().setText(
							equationStr.substring(0, indexOf));
					getRightSideTextField().setText(
							equationStr.substring(indexOf + 1,
									equationStr.length()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.setVisible(true);
	}

	/**
	 * Flexible mode shows the right-side label and field in column 2. Simple mode shows the "Right
	 * side" and "0" labels in column 3 instead. This needs the labels and simpleRadioButton to
	 * exist, so it must not run before getJContentPane(). It does not recalculate, so the result
	 * stays stale until the next edit.
	 */
	private void updateMode() {
		boolean simple = simpleRadioButton.isSelected();
		jLabel1.setVisible(!simple);
		rightSideTextField.setVisible(!simple);
		jLabel2.setVisible(simple);
		jLabel3.setVisible(simple);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Grid rows: 0 holds the mode radios, 1 the side labels, 2 the left field, "=" box and
		// right field or "0", 3 the Recalculate button, 4 the result panel, 5 the solve range, and
		// 6 the Cancel/OK row aligned east. Only row 4 has weighty, so it takes all extra height.
		// Columns 0 and 2 share the extra width equally.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.gridwidth = 4;
			gridBagConstraints13.anchor = GridBagConstraints.EAST;
			gridBagConstraints13.gridy = 6;
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.gridwidth = 4;
			gridBagConstraints12.gridy = 3;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.gridx = 0;
			gridBagConstraints9.fill = GridBagConstraints.BOTH;
			gridBagConstraints9.gridwidth = 4;
			gridBagConstraints9.weighty = 1.0D;
			gridBagConstraints9.gridy = 4;
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 0;
			gridBagConstraints8.gridy = 5;
			gridBagConstraints8.gridwidth = 4;
			gridBagConstraints8.fill = GridBagConstraints.BOTH;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridwidth = 4;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.gridy = 0;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 3;
			gridBagConstraints7.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints7.gridy = 2;
			jLabel3 = new JLabel();
			jLabel3.setText("0");
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 3;
			gridBagConstraints6.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints6.gridy = 1;
			jLabel2 = new JLabel();
			jLabel2.setText("Right side");
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridy = 2;
			gridBagConstraints5.weightx = 1.0;
			gridBagConstraints5.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints5.gridx = 2;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 2;
			gridBagConstraints4.gridy = 1;
			jLabel1 = new JLabel();
			jLabel1.setText("Right side");
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints3.gridy = 2;
			gridBagConstraints3.weightx = 0.0;
			gridBagConstraints3.insets = new Insets(0, 3, 0, 3);
			gridBagConstraints3.gridx = 1;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridy = 2;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.insets = new Insets(0, 3, 0, 0);
			gridBagConstraints2.gridx = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 1;
			jLabel = new JLabel();
			jLabel.setText("Left side");
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabel, gridBagConstraints1);
			// The getters create each component once and return the same instance after that, so
			// calling one twice never adds duplicate listeners.
			jContentPane.add(getLeftSideTextField(), gridBagConstraints2);
			jContentPane.add(getEqualComboBox(), gridBagConstraints3);
			jContentPane.add(jLabel1, gridBagConstraints4);
			jContentPane.add(getRightSideTextField(), gridBagConstraints5);
			jContentPane.add(jLabel2, gridBagConstraints6);
			jContentPane.add(jLabel3, gridBagConstraints7);
			jContentPane.add(getJPanel(), gridBagConstraints);
			jContentPane.add(getEquationSolveRange(), gridBagConstraints8);
			jContentPane.add(getJPanel1(), gridBagConstraints9);
			jContentPane.add(getRecalculateButton(), gridBagConstraints12);
			jContentPane.add(getJPanel2(), gridBagConstraints13);
		}
		return jContentPane;
	}

	/**
	 * This method initializes leftSideTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getLeftSideTextField() {
		if (leftSideTextField == null) {
			leftSideTextField = new JTextField();
			// Typing recalculates silently, while pressing Enter below recalculates with error
			// popups enabled.
			leftSideTextField.getDocument().addDocumentListener(
					new EqDocumentListener());
			leftSideTextField.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					calculate(true);
				}
			});
		}
		return leftSideTextField;
	}

	private JComboBox<String> getEqualComboBox() {
		if (equalComboBox == null) {
			equalComboBox = new JComboBox<String>();
			// "=" is the only item, so getSelectedItem() always joins the sides with "=".
			equalComboBox.addItem("=");
		}
		return equalComboBox;
	}

	/**
	 * This method initializes rightSideTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getRightSideTextField() {
		if (rightSideTextField == null) {
			rightSideTextField = new JTextField();
			rightSideTextField.getDocument().addDocumentListener(
					new EqDocumentListener());
			rightSideTextField.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					calculate(true);
				}
			});
		}
		return rightSideTextField;
	}

	/**
	 * This method initializes simpleRadioButton
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getSimpleRadioButton() {
		if (simpleRadioButton == null) {
			simpleRadioButton = new JRadioButton();
			simpleRadioButton.setText("Simple mode");
			// The listener sits only on the simple button. In a ButtonGroup that button fires on
			// both selection and deselection, so each mode switch calls updateMode() once.
			simpleRadioButton.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					updateMode();
				}
			});
		}
		return simpleRadioButton;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setHgap(0);
			flowLayout.setVgap(0);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.add(getSimpleRadioButton(), null);
			jPanel.add(getFlexibleRadioButton(), null);
			// The ButtonGroup makes the two modes exclusive.
			ButtonGroup g = new ButtonGroup();
			g.add(getSimpleRadioButton());
			g.add(getFlexibleRadioButton());
		}
		return jPanel;
	}

	/**
	 * This method initializes flexibleRadioButton
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getFlexibleRadioButton() {
		if (flexibleRadioButton == null) {
			flexibleRadioButton = new JRadioButton();
			flexibleRadioButton.setText("Flexible mode");
			// Flexible mode is the default, so simple starts unselected and the right-side field
			// is visible at first.
			flexibleRadioButton.setSelected(true);
		}
		return flexibleRadioButton;
	}

	/**
	 * This method initializes resultTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getResultTextArea() {
		if (resultTextArea == null) {
			resultTextArea = new JTextArea();
			resultTextArea.setEditable(false);
			// Line wrap makes long results wrap to the viewport width inside the scroll pane.
			resultTextArea.setLineWrap(true);
		}
		return resultTextArea;
	}

	/**
	 * This method initializes resultScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getResultScrollPane() {
		if (resultScrollPane == null) {
			resultScrollPane = new JScrollPane();
			resultScrollPane.setViewportView(getResultTextArea());
		}
		return resultScrollPane;
	}

	/**
	 * This method initializes equationSolveRange
	 * 
	 * @return soltevan.calculator.gui.EquationSolveRange
	 */
	private EquationSolveRange getEquationSolveRange() {
		if (equationSolveRange == null) {
			equationSolveRange = new EquationSolveRange();
		}
		return equationSolveRange;
	}

	/**
	 * This method initializes jPanel1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setBorder(new TitledBorder("Result"));
			jPanel1.setLayout(new BorderLayout());
			jPanel1.add(getResultScrollPane(), BorderLayout.CENTER);
		}
		return jPanel1;
	}

	private void calculate(final boolean popErrorMsg) {
		// The thread is bound to the content pane and the Recalculate button with that label, and
		// addNewThread schedules it. compute() reads the fields when it runs, not when it is
		// queued, so it uses the latest text.
		ComputeThread newThread = new ComputeThread(jContentPane,
				getRecalculateButton(), "Recalculate") {
			protected void compute() {
				// The right field is reset to black, then given whatever foreground and tooltip
				// calculate() left on the left field, so both sides show the same state for the
				// whole equation.
				rightSideTextField.setForeground(Color.BLACK);
				FunctionManager.getInstance().calculate(leftSideTextField,
						null, resultTextArea, popErrorMsg,
						getEquationString(), null, true);
				rightSideTextField.setForeground(leftSideTextField
						.getForeground());
				rightSideTextField.setToolTipText(leftSideTextField
						.getToolTipText());
			}
		};
		ComputeThread.addNewThread(newThread);
	}

	/**
	 * In simple mode, left "x^2" gives "x^2=0", and the hidden right field is ignored. In flexible
	 * mode with right "4" it gives "x^2=4". An empty right side simply yields "x^2=".
	 */
	protected String getEquationString() {
		if (simpleRadioButton.isSelected()) {
			return leftSideTextField.getText() + equalComboBox.getSelectedItem()
					+ "0";
		} else {
			return leftSideTextField.getText() + equalComboBox.getSelectedItem()
					+ rightSideTextField.getText();
		}
	}

	/**
	 * This method initializes recalculateButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRecalculateButton() {
		if (recalculateButton == null) {
			recalculateButton = new JButton();
			recalculateButton.setText("Recalculate");
		}
		return recalculateButton;
	}

	/**
	 * This method initializes jPanel2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			FlowLayout flowLayout = new FlowLayout();
			jPanel2 = new JPanel();
			jPanel2.setLayout(flowLayout);
			// Cancel is added before OK, so OK sits at the right of the east-aligned row.
			jPanel2.add(getCancelButton(), null);
			jPanel2.add(getOkButton(), null);
		}
		return jPanel2;
	}

	/**
	 * This method initializes okButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("OK");
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// first check the syntax of the left & right sides and
					// keep the equation in form of (left side equal right side);
					// in simple mode the right side is the literal 0 and its hidden field is not read
					final String rightSideStr = simpleRadioButton.isSelected() ? "0" : rightSideTextField.getText();
					try {
						// Both sides must be non-blank, and each side must parse on its own
						// before the joined equation is tried.
						if (leftSideTextField.getText().trim().isEmpty())
							throw new RuntimeException(
									"Missing left side of the equation");
						// rightSideStr is "0" in simple mode, so this check can only fail in
						// flexible mode.
						if (rightSideStr.trim().isEmpty())
							throw new RuntimeException(
									"Missing right side of the equation");
						// Each side is parsed alone against the graph's current valid variables,
						// so an error names the faulty side before the joined form is tried. The
						// parsed objects are discarded because only the exception matters.
						new MathExpression(leftSideTextField.getText(),
								FunctionManager.getInstance()
										.getValidVariables(), false, false);
						new MathExpression(rightSideStr,
								FunctionManager.getInstance()
										.getValidVariables(), false, false);
					} catch (Exception e1) {
						showErrorMsg(e1);
						return;
					}
					// The joined equation is tried with the last flag set to true, unlike the
					// single-side parses above.
					String newEquation = getEquationString();
					try {
						new MathExpression(newEquation, FunctionManager
								.getInstance().getValidVariables(), false, true);
					} catch (Exception e1) {
						// don't show error message, fall back to (left-right)=0
						// A numeric right side needs no parentheses: left "x^2", right "4" gives
						// "x^2-4=0"; right "x+1" gives "x^2-(x+1)=0", so the minus applies to the
						// whole side.
						if (Util.isNumeric(rightSideStr)) {
							newEquation = leftSideTextField.getText() + "-"
									+ rightSideStr + "=0";
						} else {
							newEquation = leftSideTextField.getText() + "-("
									+ rightSideStr + ")=0";
						}
						// Only a failure of the fallback form is reported. The first failure is
						// swallowed so the rewritten equation gets its chance.
						try {
							new MathExpression(newEquation, FunctionManager
									.getInstance().getValidVariables(), false,
									true);
						} catch (Exception ex) {
							showErrorMsg(ex);
							return;
						}
					}
					// The accepted text, joined or rewritten, goes into the current equation
					// panel's active field. Hiding the dialog then returns control from the modal
					// setVisible in init().
					FunctionManager.getInstance().getCurrentEqPanel()
							.getEqTextFieldCurrent().setText(newEquation);
					NewEquationDialog.this.setVisible(false);
				}

				// Both failure paths report through Util.reportError and then return, so nothing
				// is written and the dialog stays open for correction.
				protected void showErrorMsg(Exception e) {
					Util.reportError(e);
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancel only hides the dialog. The equation panel is left untouched and the
					// typed text stays in the fields of this instance.
					NewEquationDialog.this.setVisible(false);
				}
			});
		}
		return cancelButton;
	}

}
